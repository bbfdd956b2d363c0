// Stand-in for the KiwiNative native library as a Robolectric shadow: its log, scene and Midas client (HTTP to
// stubs/host/midas/MidasServer.java). Robolectric makes every other native method (renderer, gestures) do nothing.
package com.galvono.KiwiViewer;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.quarizo.mobile.planning.FileManager;

import midas.MidasServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Robolectric shadow that runs KiwiNative's static methods as Java, with all state kept in static
 * fields shared across calls. loadScene collects each name="..." attribute of the scene file as a
 * model, then sizes parallel status arrays (1 shown, 0 hidden) and transparency arrays (all 1.0)
 * to match. The Midas calls send HTTP GETs to host with the apikey appended and keep the tab-split
 * answer lines as folder and item rows, so the column getters return only what the last listing
 * call stored. An IOException in the login, renew or listing calls makes them return false.
 */
@Implements(KiwiNative.class)
public class ShadowKiwiNative {

	static boolean debugMode, datasetLoaded;
	// the models (name attributes) of the loaded sceneDescription.xml, in order
	static List<String> models = new ArrayList<>();
	static int[] modelStatus = {};
	static double[] transparencies = {};

	@Implementation protected static void setDebugMode(boolean debug) { debugMode = debug; }

	@Implementation protected static void clearLogMessages(String path) { FileManager.writeToFile(path, "", 0); }

	@Implementation
	protected static void addLogMessage(String message, String path) {
		if (debugMode) {
			FileManager.writeToFile(path, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " - " + message + "\n", 1);
		}
	}

	@Implementation
	protected static int loadScene(String filePath) {
		models = new ArrayList<>();
		datasetLoaded = false;
		try {
			Matcher name = Pattern.compile("name=\"([^\"]+)\"").matcher(Files.readString(Path.of(filePath)));
			while (name.find()) {
				models.add(name.group(1));
			}
			datasetLoaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		modelStatus = new int[models.size()];
		transparencies = new double[models.size()];
		resetModels();
		Arrays.fill(transparencies, 1.0);
		return models.size();
	}

	@Implementation protected static boolean getDatasetIsLoaded() { return datasetLoaded; }
	@Implementation protected static String[] getOrgansList() { return models.toArray(new String[0]); }
	@Implementation protected static int[] getModelStatus() { return modelStatus.clone(); }
	@Implementation protected static void resetModels() { Arrays.fill(modelStatus, 1); }
	@Implementation protected static double[] getOrgansTransparency() { return transparencies.clone(); }
	@Implementation protected static void updateOrgansTransparency(double[] values) { transparencies = values.clone(); }

	@Implementation
	protected static void showModel(String name) {
		if (models.contains(name)) modelStatus[models.indexOf(name)] = 1;
	}

	@Implementation
	protected static void hideModel(String name) {
		if (models.contains(name)) modelStatus[models.indexOf(name)] = 0;
	}

	@Implementation
	protected static void setOrganTransparency(double transparency, String organ) {
		if (models.contains(organ)) transparencies[models.indexOf(organ)] = transparency;
	}

	// Midas client: the rows of the last listing, "folder id name" and "item id name size screenshot scene sceneSize
	// checksum", or an item's downloads as "file id name size - - - checksum"
	static String host = "", apikey = "", email = "", downloader = "";
	static List<String[]> folders = List.of(), items = List.of();
	static int[] downloadStatus = {};

	@Implementation protected static void initMidasClient(String logPath) { apikey = email = ""; }
	@Implementation protected static void setHost(String url) { host = url; }
	@Implementation protected static void setApikey(String key) { apikey = key; }
	@Implementation protected static String getApikey() { return apikey; }
	@Implementation protected static void setEmail(String mail) { email = mail; }
	@Implementation protected static void userLogout() { apikey = email = ""; }
	@Implementation protected static void initVPDownloader(String documentPath) { downloader = documentPath; }
	@Implementation protected static int[] getDownloadStatus() { return downloadStatus; }

	@Implementation
	protected static boolean login(String mail, String password) {
		return ok(() -> {
			apikey = get("/login?email=" + enc(mail) + "&password=" + enc(password));
			email = mail;
		});
	}

	@Implementation
	protected static boolean renewToken() {
		return ok(() -> get("/renew?email=" + enc(email)));
	}

	@Implementation
	protected static boolean listCommunities() {
		return listFoldersWithPossibleDownloads("");
	}

	@Implementation
	protected static boolean listFoldersWithPossibleDownloads(String folderId) {
		return ok(() -> {
			List<String[]> rows = lines("/children?id=" + enc(folderId));
			folders = rows.stream().filter(row -> row[0].equals("folder")).toList();
			items = rows.stream().filter(row -> row[0].equals("item")).toList();
		});
	}

	@Implementation
	protected static boolean listDownloads(String itemId) {
		return ok(() -> items = lines("/downloads?id=" + enc(itemId)));
	}

	@Implementation protected static String[] getFolderIds() { return column(folders, 1); }
	@Implementation protected static String[] getFolderNames() { return column(folders, 2); }
	@Implementation protected static String[] getDescriptionIds() { return column(items, 1); }
	@Implementation protected static String[] getItemNames() { return column(items, 2); }
	@Implementation protected static String[] getDownloadSizes() { return column(items, 3); }
	@Implementation protected static int[] getItemBytes() { return numbers(column(items, 3)); }
	@Implementation protected static String[] getScreenshots() { return column(items, 4); }
	@Implementation protected static String[] getDescriptionBitstreams() { return column(items, 5); }
	@Implementation protected static int[] getDescriptionSizes() { return numbers(column(items, 6)); }
	@Implementation protected static String[] getItemChecksums() { return column(items, 7); }

	@Implementation
	protected static String getDescriptionChecksum(String bitstreamId) {
		try {
			return get("/checksum?id=" + enc(bitstreamId));
		} catch (IOException e) {
			return "";
		}
	}

	@Implementation
	protected static String itemDownloadUrlFromChecksum(String checksum) {
		return url("/download?checksum=" + enc(checksum));
	}

	@Implementation
	protected static String itemDownloadUrlFromBitstream(String bitstream) {
		return url("/bitstream?id=" + enc(bitstream));
	}

	@Implementation
	protected static void downloadUrlToFile(String url, String filePath) {
		try (InputStream in = new URL(url).openStream()) {
			new File(filePath).getParentFile().mkdirs();
			Files.copy(in, new File(filePath).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// each named file of the downloader's folder must have its size and MD5 checksum
	@Implementation
	protected static boolean checkDownloadSuccessful(String[] urls, String[] names, int[] bytes, String[] checksums,
			String logPath) {
		downloadStatus = new int[names.length];
		for (int i = 0; i < names.length; i++) {
			File file = new File(downloader, new File(names[i]).getName());
			downloadStatus[i] = file.length() == bytes[i] && MidasServer.md5(file.toPath()).equals(checksums[i]) ? 1 : 0;
		}
		return Arrays.stream(downloadStatus).allMatch(ok -> ok == 1);
	}

	interface Call {
		void run() throws IOException;
	}

	private static boolean ok(Call call) {
		try {
			call.run();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// a request to the server, with the client's key
	private static String url(String request) {
		return host + request + "&apikey=" + enc(apikey);
	}

	private static String get(String request) throws IOException {
		try (InputStream in = new URL(url(request)).openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	private static List<String[]> lines(String request) throws IOException {
		return get(request).lines().map(line -> line.split("\t", -1)).toList();
	}

	private static String[] column(List<String[]> lines, int i) {
		return lines.stream().map(line -> line[i]).toArray(String[]::new);
	}

	private static int[] numbers(String[] column) {
		return Arrays.stream(column).mapToInt(Integer::parseInt).toArray();
	}

	private static String enc(String value) {
		return URLEncoder.encode(value, UTF_8);
	}
}
