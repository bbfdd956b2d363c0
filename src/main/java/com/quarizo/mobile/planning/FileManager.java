package com.quarizo.mobile.planning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

// File helpers for the local data folder (Downloads/QuariZo/).
public class FileManager {

	public static void deleteRecursive(File fileOrDirectory) {
		File[] children = fileOrDirectory.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			deleteRecursive(children[i]);
		}
		fileOrDirectory.delete();
	}

	public static String getFullName(String id, String serverName) {
		return id + "@" + serverName;
	}

	// Mode 0 writes the file anew, any other mode appends to it.
	public static void writeToFile(String path, String text, int mode) {
		try (FileWriter writer = new FileWriter(path, mode != 0)) {
			writer.write(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
