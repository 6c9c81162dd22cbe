package zeu.chasm.launcher;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Plays the user of the launcher in a child JVM: answers every dialog with "Yes"
 * while ChasmLauncher.main runs with the given arguments.
 */
public class LauncherUser {
	public static void main(String[] args) {
		Thread answerer = new Thread(() -> {
			while (true) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						for (Component component : ((JDialog) window).getContentPane().getComponents()) {
							if (component instanceof JOptionPane) {
								SwingUtilities.invokeLater(() -> ((JOptionPane) component).setValue(JOptionPane.YES_OPTION));
							}
						}
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		answerer.setDaemon(true);
		answerer.start();
		ChasmLauncher.main(args);
	}

	/**
	 * Runs the launcher in a child JVM working in workDir and waits for it to exit.
	 * @return what the launcher printed
	 */
	static String run(File workDir, List<String> properties, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
		command.addAll(properties);
		command.add(LauncherUser.class.getName());
		command.addAll(List.of(args));
		File log = new File(workDir, "launcher.log");
		Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			process.destroyForcibly();
			throw new AssertionError("The launcher did not exit:\n" + Files.readString(log.toPath()));
		}
		return Files.readString(log.toPath());
	}
}
