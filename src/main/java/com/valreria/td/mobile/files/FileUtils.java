package com.valreria.td.mobile.files;

import java.io.File;

public class FileUtils {

	/**
	 * Creates the folder and its missing parents; true when the folder exists afterwards.
	 */
	public static boolean createDirectory(String path) {
		File folder = new File(path);
		folder.mkdirs();
		return folder.isDirectory();
	}
}
