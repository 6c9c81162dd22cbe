/*
 * Builds a ZIP archive from the files under one or more source directories that a caller's
 * predicate selects, and resolves entries of an archive being extracted to files inside a
 * destination directory. createZipFromFiles walks each directory through addDirRecursively, which
 * writes every accepted file as one entry with its timestamps. The static filesZipped counter is
 * reset per archive and drives the progress bar.
 */
package zeu.chasm.launcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class ZipOperations {
	/**
	 * Resolves the file for a ZIP entry inside destinationDir and refuses entries
	 * that would end up outside of it.
	 * @throws IOException if the entry points outside of destinationDir
	 */
	public static File newFileFromZIP(File destinationDir, ZipEntry zipEntry) throws IOException {
		File destFile = new File(destinationDir, zipEntry.getName());

		// Canonical paths resolve ".." parts and links, so an entry such as "../x" ends up outside
		// destinationDir and is refused.
		String destDirPath = destinationDir.getCanonicalPath();
		String destFilePath = destFile.getCanonicalPath();

		// The added separator keeps a sibling folder like "game2" from passing as inside "game";
		// an entry resolving to destinationDir itself also fails.
		if (!destFilePath.startsWith(destDirPath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
		}

		return destFile;
	}

	/**
	 * Public and static, so all calls share it; progress is filesZipped * 100 / totalFileCount,
	 * e.g. 3 of 12 files gives 25.
	 */
	public static int filesZipped = 0;

	public static void createZipFromFiles(File destination, Predicate<File> filePredicate, String[] sourceDirs, JProgressBar progressBar, int totalFileCount) throws IOException {
		if (sourceDirs == null) {
			throw new RuntimeException("Source dirs are null");

		}
		try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));) {
			filesZipped = 0;
			for (String sourceDir : sourceDirs) {
				File sourceDirFile = new File(sourceDir);
				// A missing source directory is only reported, so the archive may end up with no
				// entries.
				if (!sourceDirFile.exists()) {
					System.out.println("Source dir doesn't exists " + sourceDirFile);
				} else {
					JOptionPane.showMessageDialog(null, "Checking for files to Zip up in " + sourceDirFile.getAbsolutePath());
					addDirRecursively(sourceDirFile.getName(), sourceDirFile.getAbsolutePath(), sourceDirFile, out, filePredicate, progressBar, totalFileCount);
				}
			}
		}
	}

	private static String fileToRelativePath(File file, String baseDir) {
		// Drops baseDir and the separator after it, e.g. "/a/b" and "/a/b/c/d.txt" give "c/d.txt".
		return file.getAbsolutePath().substring(baseDir.length() + 1);
	}

	private static void addDirRecursively(String baseDirName, String baseDir, File dirFile, ZipOutputStream out, Predicate<File> filePredicate, JProgressBar progressBar, int totalFileCount) throws IOException {
		File[] files = dirFile.listFiles();

		// listFiles gives null when dirFile is not a readable directory.
		if (files == null) {
			return;
		}

		for (File file : files) {
			if (file.isDirectory()) {
				addDirRecursively(baseDirName, baseDir, file, out, filePredicate, progressBar, totalFileCount);
			} else if (filePredicate.test(file)) {
				filesZipped++;
				progressBar.setValue( (int) (filesZipped * 100f / totalFileCount));
				// For example, base name "build" and relative path "data\x.bin" give the entry
				// "build/data/x.bin".
				ZipEntry zipEntry = new ZipEntry(baseDirName + '/' + fileToRelativePath(file, baseDir).replace(File.separatorChar, '/'));
				BasicFileAttributes attr = Files.readAttributes(file.toPath(), BasicFileAttributes.class);

				zipEntry.setLastModifiedTime(attr.lastModifiedTime());
				zipEntry.setCreationTime(attr.creationTime());
				zipEntry.setLastAccessTime(attr.lastAccessTime());
				zipEntry.setTime(attr.lastModifiedTime().toMillis());

				out.putNextEntry(zipEntry);

				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
					byte[] b = new byte[1024];
					int count;

					while ((count = in.read(b)) > 0) {
						out.write(b, 0, count);
					}

					out.closeEntry();
				}
			}
		}
	}
}
