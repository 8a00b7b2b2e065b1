package com.valreria.td.mobile.zip;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	private static final String TAG = "ZipUtil";
	/**
	 * Read buffer size used for both zipping and unzipping.
	 */
	private static int BUFFER_SIZE = 8192;
	
	/**
	 * Get a list of files and sub files of a folder
	 * 
	 * @param dir
	 *            A File type representing the directory
	 * @return A list of files
	 */
	private static List<File> getDirFiles(File dir) {
		// Depth-first walk. Each directory is listed before its contents, so its entry is written
		// ahead of its files.
		List<File> result = new ArrayList<File>();
		File[] files = dir.listFiles();
		for (File file : files) {
			if (file.isDirectory()) {
				result.add(file);
				result.addAll(getDirFiles(file));
			} else if (file.isFile()) {
				result.add(file);
			}
		}
		return result;
	}

	/**
	 * Compress all the files and subfolder files in a directory
	 * 
	 * @param src
	 *            The directory to compress
	 * @param zipFile
	 *            Path to the compressed file
	 * @param includeParentFolder
	 *            Whether entry paths start with the name of the source folder
	 * @return If the operation is successful
	 */
	public static Boolean zip(File src, File zipFile,
			Boolean includeParentFolder) {
		Boolean success;
		// Only a directory can be zipped. A file or missing path returns false without touching
		// zipFile.
		if (!src.isDirectory()) {
			return false;
		}

		ZipOutputStream zipOutputStream = null;

		try {
			// File set. A folder that cannot be listed makes the result false.
			List<File> fileList = getDirFiles(src);

			// Make sure the folder exists
			File zipParent = zipFile.getParentFile();
			if (zipParent != null && !zipParent.isDirectory()) {
				zipParent.mkdirs();
			}

			if (!zipFile.exists()) {
				zipFile.createNewFile();
			}

			// FileOutputStream truncates an existing file, so the archive is always rebuilt from
			// scratch.
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(
					new FileOutputStream(zipFile)));

			byte[] buf = new byte[BUFFER_SIZE];
			for (int i = 0; i < fileList.size(); i++) {
				File file = fileList.get(i);

				// For a directory, File.toURI ends with '/', and ZipEntry treats such a name as a
				// directory entry. E.g. src /a/b and file /a/b/c/d.txt give "c/d.txt", or
				// "b/c/d.txt" with the parent folder included.
				String relativePath = src.toURI().relativize(file.toURI())
						.getPath();
				if (includeParentFolder == true) {
					relativePath = src.getName() + "/" + relativePath;
				}

				ZipEntry zipEntry = new ZipEntry(relativePath);

				// Set zip timestamp to match original file timestamp
				zipEntry.setTime(file.lastModified());
				zipOutputStream.putNextEntry(zipEntry);
				if (!file.isDirectory()) {
					InputStream inputStream = new BufferedInputStream(
							new FileInputStream(file));
					try {
						int readLength = 0;
						while ((readLength = inputStream.read(buf, 0, BUFFER_SIZE)) != -1) {
							zipOutputStream.write(buf, 0, readLength);
						}
					} finally {
						inputStream.close();
					}
				}
			}
			// Reached only when every file was written. Any exception, or a failed close, makes the
			// result false.
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		} finally {
			if (zipOutputStream != null) {
				try {
					// Closing writes the archive's central directory. Without it the zip cannot be
					// read.
					zipOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
					success = false;
				}
			}
		}

		return success;
	}

	/**
	 * Uncompress the file
	 * 
	 * @param zipFile
	 *            Compressed file
	 * @param unzipDestFolder
	 *            Folder to uncompress into
	 * @return If the operation is successful
	 */
	public static Boolean unzip(File zipFile, File unzipDestFolder) {
		Boolean success = false;
		try {
			// The stream is closed when the InputStream overload closes its ZipInputStream
			// wrapper.
			InputStream inputStream = new FileInputStream(zipFile);
			success = unzip(inputStream, unzipDestFolder);
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			success = false;
		}
		return success;
	}

	public static Boolean unzip(InputStream inputStream, File unzipDestFolder) {
		ZipInputStream zipInputStream = null;
		Boolean success = false;

		try {
			if (!unzipDestFolder.isDirectory()) {
				unzipDestFolder.mkdirs();
			}

			zipInputStream = new ZipInputStream(
					new BufferedInputStream(inputStream));
			ZipEntry zipEntry = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			String destCanonicalPath = unzipDestFolder.getCanonicalPath();

			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				// Backslash separators are normalised, so those entries still map to subfolders
				// here.
				String fileName = zipEntry.getName().replace("\\", "/");

				File fileFullPath = new File(unzipDestFolder.getPath(),
						fileName);

				// Reject entries that would be written outside the destination folder
				String entryCanonicalPath = fileFullPath.getCanonicalPath();
				// Appending the separator stops a sibling such as /dest-other from passing as
				// inside /dest. One outside entry aborts the whole extraction and leaves earlier
				// files in place.
				if (!entryCanonicalPath.equals(destCanonicalPath)
						&& !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
					Log.d(TAG, "Invalid path: " + entryCanonicalPath);
					return false;
				}

				if (zipEntry.isDirectory()) {
					if (!fileFullPath.isDirectory()) {
						fileFullPath.mkdirs();
					}
				} else {
					// Check if the parent folder exists
					File fileParent = fileFullPath.getParentFile();
					// mkdirs fails, for example, when a regular file already occupies the parent
					// path.
					if (!fileParent.isDirectory() && !fileParent.mkdirs()) {
						String errMessage = "Invalid path: "
								+ fileParent.getAbsolutePath();
						Log.d(TAG, errMessage);
						return false; // The path cannot be generated
					}

					FileOutputStream fileOutputStream = new FileOutputStream(
							fileFullPath);
					try {
						int readLength = 0;
						// read returns -1 at the end of the current entry, not the end of the
						// archive.
						while ((readLength = zipInputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, readLength);
						}
					} finally {
						fileOutputStream.close();
						fileOutputStream = null;
					}
				}
			}

			// Reached only after every entry has been extracted.
			success = true;
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
			success = false;
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
					zipInputStream = null;
				} catch (IOException e) {
				}
			}
		}

		return success;
	}
}
