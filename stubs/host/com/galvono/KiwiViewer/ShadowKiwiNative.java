// Stand-in for the KiwiNative native library (renderer, scene, log and Midas client), as a Robolectric shadow of
// KiwiNative, registered in robolectric.properties. Only the native methods that the app calls and
// that must do something are written here; Robolectric turns every other native method of the
// class (renderer, cameras, gestures) into a call that does nothing and returns a default value.
// The Midas client talks HTTP to the server set by setHost: the Midas server stand-in
// (stubs/host/midas/MidasServer.java), whose answers are a line per entry, fields split by tabs.
package com.galvono.KiwiViewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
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

    // Midas client
    static String host = "";
    static String apikey = "";
    static String email = "";
    static String downloader = "";
    static String[] folderNames = {}, folderIds = {}, itemNames = {}, itemChecksums = {}, descriptionIds = {},
            descriptionBitstreams = {}, downloadSizes = {}, screenshots = {};
    static int[] itemBytes = {}, descriptionSizes = {}, downloadStatus = {};

    @Implementation
    protected static void initMidasClient(String logPath) {
        apikey = "";
        email = "";
    }

    @Implementation
    protected static void setHost(String url) {
        host = url;
    }

    @Implementation
    protected static void setApikey(String key) {
        apikey = key;
    }

    @Implementation
    protected static String getApikey() {
        return apikey;
    }

    @Implementation
    protected static void setEmail(String mail) {
        email = mail;
    }

    @Implementation
    protected static boolean login(String mail, String password) {
        try {
            apikey = new String(get("/login?email=" + enc(mail) + "&password=" + enc(password)), StandardCharsets.UTF_8);
            email = mail;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean renewToken() {
        try {
            get("/renew?email=" + enc(email));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static void userLogout() {
        apikey = "";
        email = "";
    }

    @Implementation
    protected static boolean listCommunities() {
        return listChildren("/children?");
    }

    @Implementation
    protected static boolean listFoldersWithPossibleDownloads(String folderId) {
        return listChildren("/children?id=" + enc(folderId));
    }

    /** Reads "folder id name" and "item id name size screenshot scene sceneSize checksum" lines. */
    private static boolean listChildren(String request) {
        List<String[]> folders = new ArrayList<>();
        List<String[]> items = new ArrayList<>();
        try {
            for (String[] line : lines(request)) {
                (line[0].equals("folder") ? folders : items).add(line);
            }
        } catch (IOException e) {
            return false;
        }
        folderIds = column(folders, 1);
        folderNames = column(folders, 2);
        descriptionIds = column(items, 1);
        itemNames = column(items, 2);
        downloadSizes = column(items, 3);
        screenshots = column(items, 4);
        descriptionBitstreams = column(items, 5);
        descriptionSizes = numbers(column(items, 6));
        itemChecksums = column(items, 7);
        return true;
    }

    /** Reads an item's "name checksum bytes" lines. */
    @Implementation
    protected static boolean listDownloads(String itemId) {
        try {
            List<String[]> files = lines("/downloads?id=" + enc(itemId));
            itemNames = column(files, 0);
            itemChecksums = column(files, 1);
            itemBytes = numbers(column(files, 2));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation protected static String[] getFolderNames() { return folderNames; }
    @Implementation protected static String[] getFolderIds() { return folderIds; }
    @Implementation protected static String[] getItemNames() { return itemNames; }
    @Implementation protected static String[] getItemChecksums() { return itemChecksums; }
    @Implementation protected static int[] getItemBytes() { return itemBytes; }
    @Implementation protected static String[] getDescriptionIds() { return descriptionIds; }
    @Implementation protected static String[] getDescriptionBitstreams() { return descriptionBitstreams; }
    @Implementation protected static int[] getDescriptionSizes() { return descriptionSizes; }
    @Implementation protected static String[] getDownloadSizes() { return downloadSizes; }
    @Implementation protected static String[] getScreenshots() { return screenshots; }

    @Implementation
    protected static String getDescriptionChecksum(String bitstreamId) {
        try {
            return new String(get("/checksum?id=" + enc(bitstreamId)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    @Implementation
    protected static String itemDownloadUrlFromChecksum(String checksum) {
        return host + "/download?checksum=" + enc(checksum) + "&apikey=" + enc(apikey);
    }

    @Implementation
    protected static String itemDownloadUrlFromBitstream(String bitstream) {
        return host + "/bitstream?id=" + enc(bitstream) + "&apikey=" + enc(apikey);
    }

    @Implementation
    protected static void downloadUrlToFile(String url, String filePath) {
        try (InputStream in = new URL(url).openStream()) {
            new File(filePath).getParentFile().mkdirs();
            Files.copy(in, new File(filePath).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Implementation
    protected static void initVPDownloader(String documentPath) {
        downloader = documentPath;
    }

    /** Each named file of the downloader's folder must have its size and MD5 checksum. */
    @Implementation
    protected static boolean checkDownloadSuccessful(String[] urls, String[] names, int[] bytes,
                                                     String[] checksums, String logPath) {
        downloadStatus = new int[names.length];
        boolean all = true;
        for (int i = 0; i < names.length; i++) {
            File file = new File(downloader, new File(names[i]).getName());
            try {
                boolean ok = file.length() == bytes[i] && md5(Files.readAllBytes(file.toPath())).equals(checksums[i]);
                downloadStatus[i] = ok ? 1 : 0;
            } catch (IOException e) {
                downloadStatus[i] = 0;
            }
            all &= downloadStatus[i] == 1;
        }
        return all;
    }

    @Implementation
    protected static int[] getDownloadStatus() {
        return downloadStatus;
    }

    private static byte[] get(String request) throws IOException {
        URL url = new URL(host + request + (request.endsWith("?") ? "" : "&") + "apikey=" + enc(apikey));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String[]> lines(String request) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : new String(get(request), StandardCharsets.UTF_8).split("\n")) {
            if (!line.isEmpty()) {
                lines.add(line.split("\t", -1));
            }
        }
        return lines;
    }

    private static String[] column(List<String[]> lines, int i) {
        return lines.stream().map(line -> line[i]).toArray(String[]::new);
    }

    private static int[] numbers(String[] column) {
        return Arrays.stream(column).mapToInt(Integer::parseInt).toArray();
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
