/*
 * Static file utilities. copy streams one file into another through StreamHelper, move is copy
 * followed by delete, and the directory methods recurse through copy and delete. It also checks
 * whether a file opens as a zip archive and splits a name around its extension.
 */
package pl.com.norveno.android.libs.commons.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class FileHelper {

	public static void copy(File sourceFile, File destinationFile) throws IOException {
		if (!sourceFile.exists()) {
			throw new IllegalArgumentException("Source file does not exist. (" + sourceFile.getAbsolutePath() + ")");
		}
		// A destination that does not exist yet is allowed; only an existing one that cannot be
		// written is rejected.
		if (destinationFile.exists() && !destinationFile.canWrite()) {
			throw new IllegalArgumentException("Destination file cannot be written. (" + destinationFile.getAbsolutePath() + ")");
		}
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(sourceFile);
		} catch (FileNotFoundException e) {
			throw new IllegalStateException("copy() - FileNotFoundException: " + e.getMessage(), e);
		}
		try {
			// Missing parent directories are created so that opening the output stream does not
			// fail on them.
			if (!destinationFile.getParentFile().exists()) {
				destinationFile.getParentFile().mkdirs();
			}
			// Append is false, so an existing destination is truncated.
			FileOutputStream outputStream = new FileOutputStream(destinationFile, false);
			try {
				// The nested finally blocks close both streams even if the copy throws.
				StreamHelper.copyStream(inputStream, outputStream);
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	public static void move(File sourceFile, File destinationFile) throws IOException {
		// Without this check, copying a file onto itself and then deleting the source would lose
		// the file.
		if (sourceFile.getAbsolutePath().equals(destinationFile.getAbsolutePath())) {
			return;
		}
		copy(sourceFile, destinationFile);
		// The source is deleted only after copy returns; if copy throws, the source remains.
		sourceFile.delete();
	}

	public static boolean isValidZipFile(File zipFile) {
		ZipFile archive = null;
		try {
			// Opening the archive reads its structure, so any IOException, including a
			// ZipException, counts as not valid.
			archive = new ZipFile(zipFile);
			archive.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Deletes the given file and it's content (if the file is a directory).
	 * @param file file to delete
	 * @return true if the file was deleted
	 */
	public static boolean deleteDirectoryWithContent(File file) {
		if(file.exists()) {
			if (file.isDirectory()) {
				// listFiles returns null when the directory cannot be read, and then the loop is
				// skipped.
				File[] files = file.listFiles();
				if (files != null) {
					for(int i = 0; i < files.length; i++) {
						if (files[i].isDirectory()) {
							deleteDirectoryWithContent(files[i]);
						} else {
							files[i].delete();
						}
					}
				}
			}
		}
		// A directory is removed only if it was emptied first; a missing file gives false.
		return file.delete();
	}

	public static void copyDirectoryWithContent(File sourceLocation , File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists()) {
				// mkdir creates one level only, so the target's parent must already exist.
				targetLocation.mkdir();
			}
			String[] children = sourceLocation.list();
			for (String element : children) {
				copyDirectoryWithContent(new File(sourceLocation, element), new File(targetLocation, element));
			}
		} else {
			copy(sourceLocation, targetLocation);
		}
	}

	public static File getFileWithoutExtension(File file) {
		if(file == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		// Only a dot in the name counts. "a/b.txt" becomes "a/b", "dir.v1/file" is returned
		// unchanged, and so is ".hidden" (dot at the name's first char).
		int i = file.getPath().lastIndexOf(".");
		// For "a/b.txt" the dot is at 3, which is greater than 7 - 5 = 2. For "a/.hidden" the dot
		// is at 2, which is not greater than 9 - 7 = 2.
		if(i > file.getPath().length() - file.getName().length()) {
			return new File(file.getPath().substring(0, i));
		}
		return file;
	}

	public static String getExtensionOfFile(File file) {
		if(file == null) {
			throw new IllegalArgumentException("Can not process null pointer");
		}
		// Only the name is searched. "a/b.txt" gives "txt"; "a/b.", "a/b" and "dir.v1/file" give "".
		int i = file.getName().lastIndexOf(".");
		if(i == -1 || i == file.getName().length() -1 ) {
			return "";
		}
		return file.getName().substring(i + 1);
	}

}
