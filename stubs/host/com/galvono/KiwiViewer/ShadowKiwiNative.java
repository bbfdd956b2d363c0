// Stand-in for the KiwiNative native library (renderer, scene and log), as a Robolectric shadow of
// KiwiNative, registered in robolectric.properties. Only the native methods that the app calls and
// that must do something are written here; Robolectric turns every other native method of the
// class (renderer, cameras, gestures) into a call that does nothing and returns a default value.
package com.galvono.KiwiViewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(KiwiNative.class)
public class ShadowKiwiNative {

    // log
    static boolean debugMode;
    static String logFilePath;

    // scene: the models of the loaded sceneDescription.xml, in order
    static List<String> models = new ArrayList<>();
    static int[] modelStatus = new int[0];
    static double[] transparencies = new double[0];
    static boolean datasetLoaded;
    static String errorTitle = "";
    static String errorMessage = "";

    @Implementation
    protected static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    @Implementation
    protected static void setLogFilePath(String path) {
        logFilePath = path;
    }

    @Implementation
    protected static void addLogMessage(String message, String path) {
        if (!debugMode) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        write(path, time + " - " + message + "\n", true);
    }

    @Implementation
    protected static void clearLogMessages(String path) {
        write(path, "", false);
    }

    private static void write(String path, String text, boolean append) {
        try (FileWriter writer = new FileWriter(path, append)) {
            writer.write(text);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static int loadScene(String filePath) {
        models = new ArrayList<>();
        datasetLoaded = false;
        try {
            NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(filePath)).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                String name = ((Element) elements.item(i)).getAttribute("name");
                if (!name.isEmpty()) {
                    models.add(name);
                }
            }
            datasetLoaded = true;
            errorTitle = "";
            errorMessage = "";
        } catch (Exception e) {
            errorTitle = "Loading error";
            errorMessage = "Couldn't read " + filePath + ": " + e.getMessage();
        }
        modelStatus = new int[models.size()];
        Arrays.fill(modelStatus, 1);
        transparencies = new double[models.size()];
        Arrays.fill(transparencies, 1.0);
        return models.size();
    }

    @Implementation
    protected static boolean getDatasetIsLoaded() {
        return datasetLoaded;
    }

    @Implementation
    protected static String getLoadDatasetErrorTitle() {
        return errorTitle;
    }

    @Implementation
    protected static String getLoadDatasetErrorMessage() {
        return errorMessage;
    }

    @Implementation
    protected static String[] getOrgansList() {
        return models.toArray(new String[0]);
    }

    @Implementation
    protected static int[] getModelStatus() {
        return modelStatus.clone();
    }

    @Implementation
    protected static void showModel(String name) {
        setStatus(name, 1);
    }

    @Implementation
    protected static void hideModel(String name) {
        setStatus(name, 0);
    }

    private static void setStatus(String name, int status) {
        int i = models.indexOf(name);
        if (i >= 0) {
            modelStatus[i] = status;
        }
    }

    @Implementation
    protected static void resetModels() {
        Arrays.fill(modelStatus, 1);
    }

    @Implementation
    protected static void setOrganTransparency(double transparency, String organ) {
        int i = models.indexOf(organ);
        if (i >= 0) {
            transparencies[i] = transparency;
        }
    }

    @Implementation
    protected static void updateOrgansTransparency(double[] transparency) {
        transparencies = transparency.clone();
    }

    @Implementation
    protected static double[] getOrgansTransparency() {
        return transparencies.clone();
    }
}
