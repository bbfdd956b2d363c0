package com.quarizo.mobile.planning;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * File helpers for the local data folder (Downloads/QuariZo/).
 */
public class FileManager {

    /**
     * Deletes a file, or a folder with everything below it.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Name of the local folder of a dataset: its id on the server, then the server's name.
     */
    public static String getFullName(String id, String serverName) {
        return id + "@" + serverName;
    }

    /**
     * Writes text to a file: mode 0 writes the file anew, any other mode appends to it.
     */
    public static void writeToFile(String path, String text, int mode) {
        try {
            FileWriter writer = new FileWriter(path, mode != 0);
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
