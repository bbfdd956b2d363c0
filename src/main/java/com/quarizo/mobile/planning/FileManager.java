/*
 * Static file helpers for the dataset folders: recursive delete, listing, the id@server folder
 * name, and text writes whose failures are printed rather than thrown.
 */
package com.quarizo.mobile.planning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

// File helpers for the local data folder (Downloads/QuariZo/).
public class FileManager {

	/**
	 * Children go first since a directory must be empty to delete; listFiles is null for a plain
	 * file, which ends the recursion, and delete results are ignored.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteRecursive(children[i]);
		}
		fileOrDirectory.delete();
	}

	// The names in a folder; none when it can't be listed.
	public static ArrayList<String> listNames(File directory) {
		String[] names = directory.list();
		return new ArrayList<String>(Arrays.asList(names != null ? names : new String[0]));
	}

	public static String getFullName(String id, String serverName) {
		// Id 1 and server Midas server give 1@Midas server.
		return id + "@" + serverName;
	}

	// Mode 0 writes the file anew, any other mode appends to it.
	public static void writeToFile(String path, String text, int mode) {
		// An IOException is printed and swallowed, so callers can't tell a write failed.
		try (FileWriter writer = new FileWriter(path, mode != 0)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
