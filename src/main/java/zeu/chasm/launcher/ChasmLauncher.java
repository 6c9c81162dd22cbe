package zeu.chasm.launcher;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/**
 * This is the runnable class for the game's launcher. When the launcher is run, it compares the
 * locally installed version of the game with the version on the server, downloads and extracts
 * a newer build if there is one, and then starts the game.
 * With the /p argument it instead creates a patch ZIP from a list of files.
 */
public class ChasmLauncher extends JFrame {
	private static ChasmLauncher frame;
	private JProgressBar progressBar;
	private JProgressBar overallProgressBar;

	/**
	 * Should the game be installed in a folder in the user's home profile?
	 * 
	 * If false, the game install directory is relative to the current working directory.
	 */
	private boolean INSTALL_GAME_HOME = false;
	/**
	 * Specifies the location of where where we are going to install the game on the user's computer. 
	 */
	private String GAME_INSTALL_LOCATION = "Project Chasm/";
	// Where the game executable will be contained relative to the game install directory
	private String GAME_EXE_NAME = "Game.exe";
	/**
	 * Url file is the file at VERSION_ENDPOINT which contains the information about the game version. Datawise,
	 * there will be a line in here starting with "version:" followed by the version.
	 */
	private String VERSION_ENDPOINT = System.getProperty("chasm.versionEndpoint", "https://files.example/game_version.txt");
	// Server url is the folder which contains the DOWNLOAD_FILE_NAME among other full builds of the game.
	private String SERVER_URL = System.getProperty("chasm.serverUrl", "https://files.example/");
	// The file name which will be downloaded and unzipped to take on some version at SERVER_URL
	private String DOWNLOAD_FILE_NAME = "game_install_version.zip";
	private int filesDownloadedCount = 0;
	private List<Thread> threads = new ArrayList<>();

	public static void main(String[] args) {
		frame = new ChasmLauncher();
		
		// Check for patching argument: /p <patch file name> <directory>
		if(args.length > 2 && args[0].equals("/p")) { 
			frame.MainPatch(args[1], args[2]);
		}
		else {
			frame.Main();
		}
		frame.setEnabled(false);
	}

	/**
	 * The main function which will run the launcher automatically for users when they use this.
	 * The launcher will check for local Chasm installation and compare versions or install the game at some version
	 */
	public void Main() {
		setUpFrame();
		frame.setTitle("Starting launcher...");
		// Make sure the folder we install the game files into exists
		createGameInstallDir();
		String localVersionString = getLocalVersionString();
		String serverVersionString = getServerVersionString();

		//Check with local and server versions to see if we should re-up our local version
		boolean downloadGame = false;
		if (localVersionString.isEmpty()) {
			// have not installed yet
			downloadGame = true;
			JOptionPane.showMessageDialog(null,"No local install has been detected. Downloading most up to date version ("+serverVersionString+") into nearby folder \"Project Chasm\".");
		} else {
			// We already have some local version of the game installed
			// we must check with the server to see if we should install a new version
			// For exxample, if 1.0.5.2c is installed locally and 1.0.6.0 is on the server, then replace local with 1.0.6.0
			// If 1.0.3.2a is installed locally and 1.0.2.0 is on the server, then don't replace local.
			if (shouldUpdateFrom(localVersionString, serverVersionString)) {
				int replace = JOptionPane.showInternalConfirmDialog(null, "A new gameversion (" + serverVersionString + ") has been detected. Would you like to download" + " it and replace your current game files?");
				if (replace == JOptionPane.YES_OPTION) {
					System.out.println("Updating to version " + serverVersionString + " from version " + localVersionString);
					downloadGame = true;
				}
			} else {
				System.out.println("Not updating: Both local and server are on: " + localVersionString+","+serverVersionString);
			}
		}

		boolean launchGame = true;
		/**
		 * If the version at serverVersionString should be installed, then download it and extract it at the game's installation location. 
		 * After extracting this version, update our local release_version.txt file to be serverVersionString in order to show
		 * the global state of the installed game at some point in time
		 */
		if (downloadGame) {
			String fileName = DOWNLOAD_FILE_NAME.replaceAll("version", serverVersionString);
			launchGame = downloadAndExtract(fileName);
			rewriteVersionFile(serverVersionString);
		}

		// We we can start the game automatically after the install processes
		if (launchGame) {
			startGame();
		}
		System.exit(0);
	}
	
	public void MainPatch(String patchFileName, String directoryPath) { 
		setUpFrame();
		frame.setTitle("Creating patch...");
		String directory = directoryPath.length() == 0 ? System.getProperty("user.dir") : directoryPath;
		try {
			String patchInfoPath = directory + File.separator + patchFileName;
			JOptionPane.showMessageDialog(null, "Attempting to create patch from file " + patchInfoPath);
			List<String> lines = Files.readAllLines(Paths.get(patchInfoPath));
			Function<String, String> addDirectory = new Function<String, String>() {
			    @Override
			    public String apply(String line) {
			        return (directory + File.separator + line).replace("/", File.separator);
			    }
			};
			final List<String> finalLines = directory.length() > 0 ? lines.stream().map(addDirectory).toList() : lines;
			
			File zipoutput = new File("created_patch.zip");
			
			// Use this predicate to check if the paths are equal. 
			// It will be used to check if the file should be included in the zip
			Predicate<File> includeInPatch = new Predicate<File>() {
			    @Override
			    public boolean test(File f) {
			        return finalLines.contains(f.getPath());
			    }
			};
			JOptionPane.showMessageDialog(null, "Loaded list of files to include in the patch.");
			// Create ZIP from files using the above predicate
			ZipOperations.createZipFromFiles(zipoutput, includeInPatch, new String[] { directory }, progressBar, finalLines.size());
			JOptionPane.showMessageDialog(null, "Patch created.");
		}
		catch(Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getStackTrace());
		}

		System.exit(0);
	}
	
	private void setUpFrame() {
		// Create the launcher
		frame = this;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int width = (int) screenSize.getWidth();
		int height = (int) screenSize.getHeight();
		frame.setBounds((width /2 ) -200 , height/2 -50, 400, 100);
		frame.setVisible(true);
		
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		overallProgressBar = new JProgressBar(JProgressBar.HORIZONTAL);

		progressBar.setBounds(0, 0, 400, 50);
		overallProgressBar.setBounds(0, 50, 400, 50);
		
		frame.add(progressBar);
		frame.add(overallProgressBar);
		progressBar.setValue(0);
		overallProgressBar.setValue(0);

		Image icon = Toolkit.getDefaultToolkit().getImage("wip2.png");
		frame.setIconImage(icon);
		
	}

	/**
	 * Method that returns the directory to where the game is located. 
	 * 
	 * @see GAME_INSTALL_LOCATION
	 * @see INSTALL_GAME_HOME
	 * @return Chasm game install dir
	 */
	private String gameInstallFolder() {
		String gameInstallDirFullPath = GAME_INSTALL_LOCATION;

		if (INSTALL_GAME_HOME) {
			gameInstallDirFullPath = System.getProperty("user.home") + File.separator + gameInstallDirFullPath;
		}

		return gameInstallDirFullPath;
	}

	/**
	 * Attempts to create the directory where we will be installing the Chasm game to. 
	 * If it exists already, then don't attempt to create
	 */
	private void createGameInstallDir() {

		File gameInstallDirectory = new File(gameInstallFolder());
		if (!gameInstallDirectory.exists()) {
			JOptionPane.showMessageDialog(null,"Attempting to create local folder \"Project Chasm\" to download the game into.");
			if (gameInstallDirectory.mkdir()) {
				JOptionPane.showMessageDialog(null,"Folder created successfully.");
				System.out.println("Created game install dir at " + gameInstallDirectory);
			} else {
				System.out.println("Unable to create game install dir!");
				System.exit(1);
			}
		} else {
			System.out.println("Windows game install already exists at " + gameInstallDirectory);
		}
	}
	
	/**
	 * Runs the game to be installed at the given install location.
	 */
	private void startGame() {
		File dir = new File("settings");
		if( ! dir.exists()) {
			dir.mkdirs();
		}
		String exec = gameInstallFolder()+GAME_EXE_NAME;
        ProcessBuilder pb;
		try {
			pb = new ProcessBuilder(exec);
			System.out.println(pb.command());
			pb.start();
			System.out.println("Running "+ exec);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	
	public String getLocalVersionString() {
		String version = "";
		// Get local version
		String localVersionFileLoc = gameInstallFolder() + "release_version.txt";
		File localVersionFile = new File(localVersionFileLoc);
		System.out.println("Checking for local version at " + localVersionFileLoc);
		if(!localVersionFile.exists()){
			return "";
		}
		try {
			
			List<String> lines = Files.readAllLines(Paths.get(localVersionFile.getAbsolutePath()), StandardCharsets.UTF_8);
			for (String line : lines) {
	            version = line;
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return version;
	}
	
	public String getServerVersionString() {

		URL versionEndpointUrl;
		String inputLine;
		String newVersionString = "";
		try  {
			
			versionEndpointUrl = new URL(VERSION_ENDPOINT);
			URLConnection versionEndpointConnection = versionEndpointUrl.openConnection();
			BufferedReader versionEndpointRead = new BufferedReader(new InputStreamReader(versionEndpointConnection.getInputStream()));

			while ((inputLine = versionEndpointRead .readLine()) != null) {
				if (inputLine.contains("version:")) {
					newVersionString = inputLine.substring("version:".length());
				}
			}
			versionEndpointRead.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return newVersionString;
	}

	private void rewriteVersionFile(String newVersionString) {
		try {
			File versionFile = new File(gameInstallFolder() + "/release_version.txt"); 
			if (versionFile.exists()) { versionFile.delete(); }
			versionFile.createNewFile();
			PrintWriter writer = new PrintWriter(versionFile.getAbsoluteFile(), "UTF-8");
			writer.println(newVersionString);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private boolean downloadAndExtract(String fileName) {
		boolean shouldLaunch = true;
		try {
			String downloadURLString = SERVER_URL + fileName;
			URL url = new URL(downloadURLString);
			String downloadLocFullPath = gameInstallFolder() + fileName;
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("HEAD");
			// Download the game file and extract from zip to target location then delete zip file
			download(downloadURLString, downloadLocFullPath, conn.getContentLength());
			shouldLaunch = extractZIP(fileName);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return shouldLaunch;
	}

	void download(String source, String destination, int size) throws IOException {
		System.out.println("Downloading " + size + " items from source " + source + " to destination " + destination);
		File ofile = new File(destination);
		try {
			if(ofile.exists()) { ofile.delete(); }
			ofile.createNewFile();
			URL url;
			int inChar = 0;
			url = new URL(source);
			InputStream input = url.openStream();
			FileOutputStream fos = new FileOutputStream(ofile);
			for (int i = 0; (size < 0 || i < size) && inChar != -1; i++) {
				if(System.nanoTime() > lastTime + 2000000000l) {
					lastTime = System.nanoTime();
					updateDownloadProgress(size, ofile, i);
				}
				inChar = input.read();
				if (inChar != -1) {
					fos.write(inChar);
				}
			}
			filesDownloadedCount++;
			int threadCount = threads.size();
			overallProgressBar.setValue( (int) (filesDownloadedCount *100f/ threadCount));
			input.close();
			fos.close();
			System.out.println("Downloaded "+filesDownloadedCount+" files with "+threadCount+" threads to " + ofile.getAbsolutePath());
		} catch (EOFException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	private long lastTime = 0;
	/**
	 * Extracts the downloaded archive into the game install folder, deletes the archive
	 * and asks the user whether the game should be launched.
	 * @param fileName
	 *            name of the archive inside the game install folder
	 * @return true if the game should be launched
	 */
	private boolean extractZIP(String fileName) {
		String downloadLocFullPath = gameInstallFolder() + fileName;
		System.out.println("Extracing game archive at " + downloadLocFullPath);
		try {
			File destDir = new File(gameInstallFolder());

			byte[] buffer = new byte[1024];
			ZipInputStream zis = new ZipInputStream(new FileInputStream(downloadLocFullPath));
			ZipEntry zipEntry = zis.getNextEntry();
			frame.setTitle("Extracting ZIP file: "+ fileName);
			while (zipEntry != null) {
				File newFile = ZipOperations.newFileFromZIP(destDir, zipEntry);
				if(System.nanoTime() > lastTime + 200000000l) {
					lastTime = System.nanoTime();

					frame.setTitle("Extracting files from ZIP: "+ newFile.getName());
				}
				if (!zipEntry.isDirectory()) {
					File parent = newFile.getParentFile();
					if (!parent.isDirectory() && !parent.mkdirs()) {
						throw new IOException("Failed to create directory " + parent);
					}
					// write file content
					FileOutputStream fos = new FileOutputStream(newFile);
					int len;
					while ((len = zis.read(buffer)) > 0) {
						fos.write(buffer, 0, len);
					}
					fos.close();
				} else {
					if (!newFile.isDirectory() && !newFile.mkdirs()) {
						throw new IOException("Failed to create directory " + newFile);
					}
				}

				zipEntry = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();
			// Remove the compressed file after we've unzipped it to the FULLPATH.
			System.out.println("Deleting game archive at " + downloadLocFullPath);
			File zipFile = new File(downloadLocFullPath);
			if (!zipFile.delete()) {
				throw new IOException("Unable to delete archive at " + downloadLocFullPath);
			}
			System.out.println("Unzipping complete!");
			int launch = JOptionPane.showInternalConfirmDialog(null, "The update has been"
					+ "downloaded and install successfully!"
					+ "Would you like to launch the game?");
			
			if(launch == JOptionPane.YES_OPTION){
				return true;
			}
			else {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		return true;
	}
	private void updateDownloadProgress(int size, File ofile, int i) {
		int percentage = (int) (i *100f/size);
		int progressBarVal =  (int) (percentage*100f/100);
		progressBar.setValue(progressBarVal);
		frame.setTitle("Downloading " + ofile.getName() + "(" + progressBarVal + "%)");
	}
	
	public static ArrayList<String> readTextFile(String fileName) {

		ArrayList<String> values = new ArrayList<String>();
		FileReader file = null;

		try {
			file = new FileReader(fileName);
			BufferedReader reader = new BufferedReader(file);

			String line = "";
			while ((line = reader.readLine()) != null) {
				values.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
		return values;
	}
	/**
	 * Compares two dotted version strings. Letters in a version part are encoded
	 * as two-digit decimals after its number (2a = 2.01, 2b = 2.02, ...).
	 * 
	 * @param currentVersion
	 *            - the version of the installed game
	 * @param possibleVersion
	 *            - the version we want to compare against currentVersion
	 * @return True if the current version should be overwritten with the possible version
	 */
	public static boolean shouldUpdateFrom(String currentVersion, String possibleVersion) {

		if(possibleVersion.length() == 0) {
			return false;
		}
		if(currentVersion.length() == 0) {
			return true;
		}
		//align the two version strings. By this, I mean match the dots in the version identifiers.
		int old_dot_count = 0;
		for (int i = 0; i < currentVersion.length(); i++) {
			if (currentVersion.charAt(i) == '.') {
				old_dot_count++;
			}
		}

		int new_dot_count = 0;
		for (int i = 0; i < possibleVersion.length(); i++) {
			if (possibleVersion.charAt(i) == '.') {
				new_dot_count++;
			}
		}
		
		// Alignment procedure
		if (old_dot_count != new_dot_count) {
			int count = Math.abs(old_dot_count - new_dot_count);
			if (old_dot_count > new_dot_count) {
				for (int i = 1; i <= count; i++) {
					possibleVersion = possibleVersion + ".0";
				}
			} else {
				for (int i = 1; i <= count; i++) {
					currentVersion = currentVersion + ".0";
				}
			}
		}
		
		if(currentVersion.equals(possibleVersion)) {
			return false;
		}
		String[] local_version_numbers = currentVersion.split("\\.");
		String[] possible_version_numbers = possibleVersion.split("\\.");
		//only break if previous numbers don't equate D:
		for (int i = 0; i < local_version_numbers.length; i++) {
			String a_encoded = "";
			String b_encoded = "";
			for (char ch : local_version_numbers[i].toCharArray()) {
				if (Character.isLetter(ch)) {
					int t = (ch - 97) + 1;
					if (!a_encoded.contains(".")) {
						a_encoded += ".";
					}
					if (t < 10) {
						a_encoded += "0" + t;
					} else {
						a_encoded += t;
					}
				} else {
					a_encoded += ch;
				}
			}
			for (char ch : possible_version_numbers[i].toCharArray()) {
				if (Character.isLetter(ch)) {
					int t = (ch - 97) + 1;
					if (!b_encoded.contains(".")) {
						b_encoded += ".";
					}
					if (t < 10) {
						b_encoded += "0" + t;
					} else {
						b_encoded += t;
					}
				} else {
					b_encoded += ch;
				}
			}
			local_version_numbers[i] = "1" + a_encoded;
			possible_version_numbers[i] = "1" + b_encoded;
			double num1 = Double.parseDouble(local_version_numbers[i]);
			double num2 = Double.parseDouble(possible_version_numbers[i]);
			if (num1 != num2) {
				if(num1 > num2) {
					return false;
				}
				else {
					return true;
				}
			}
		}
		return false;	
	}
}
