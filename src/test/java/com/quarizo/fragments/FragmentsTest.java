/*
 * Robolectric tests of the local, remote and settings panels of MainActivity, driven through
 * views, dialogs and the paused main looper. Local tests build dataset folders named id@server in
 * the Downloads data folder, with info.txt holding the row title; remote tests run a MidasServer
 * over a temporary directory on port 8765, started before and stopped after each test. Downloads
 * are finished by hand: deliver plays the download manager's part, fetching each queued request
 * through KiwiNative and broadcasting its completion. Helpers such as tap, button and login
 * advance the looper after each action so posted work and server replies land before the
 * assertions.
 */
package com.quarizo.fragments;

import static android.app.DownloadManager.*;
import static com.quarizo.mobile.planning.ActivitiesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.*;
import android.widget.*;

import com.galvono.KiwiViewer.KiwiNative;
import com.quarizo.mobile.planning.*;
import com.sun.net.httpserver.HttpServer;

import midas.MidasServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class FragmentsTest {

	/**
	 * Tests that restart the server reassign this field so stopServer stops the one running.
	 */
	HttpServer server;

	// Robolectric gives each test its own external storage
	public static File local() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuariZo");
	}

	public static File dataset(String folder, String info) {
		File f = new File(local(), folder);
		// With a null info no info.txt is written, which the local panel treats as a folder to
		// remove.
		f.mkdirs();
		if (info != null) {
			FileManager.writeToFile(f + "/info.txt", info, 0);
		}
		return f;
	}

	static MainActivity open(String panel) {
		MainActivity activity = launch();
		activity.showFragment(panel);
		// Two seconds of looper time for the panel's posted loading to complete.
		idle(2000);
		return activity;
	}

	static LocalFragment fragment(MainActivity activity) {
		return (LocalFragment) activity.getFragmentManager().findFragmentByTag("Local");
	}

	public static ListView list(MainActivity activity) {
		return fragment(activity).getListView();
	}

	public static String text(ListView list, int row, int id) {
		// Builds the row view straight from the adapter, so it works whether or not the list has
		// laid out children.
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
	}

	static String footer(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.footer)).getText().toString();
	}

	@Test
	public void listsFinishedDatasetsAndCleansFoldersWithoutInfo() {
		dataset("1@Midas server", "Liver case");
		dataset("2@Midas server", null);
		MainActivity activity = open("Local");
		String log = prefs().getString("log_file_path", "");
		KiwiNative.setDebugMode(true);
		KiwiNative.addLogMessage("old line", log);
		dataset("3@Midas server", null);
		dataset("4@Midas server.tmp", "Unfinished");

		fragment(activity).onStart();

		// Row text is name, space, size; a local name ends in a newline and its size is empty,
		// giving "Liver case\n ".
		assertEquals("[Liver case\n ]", rows(list(activity)));
		assertFalse(new File(local(), "3@Midas server").exists());
		assertEquals(0, new File(log).length());
		assertEquals("Information", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(activity.getString(R.string.info_local_fragment), footer(activity));
	}

	@Test
	public void searchFiltersRowsAndCollapsingClearsIt() {
		dataset("1@Midas server", "Liver case");
		dataset("2@Midas server", "Kidney case");
		MainActivity activity = open("Local");
		activity.getSearchAction().expandActionView();

		// Matching ignores case: LIVER keeps Liver case.
		activity.getEditTextSearch().setText("LIVER");
		assertEquals("[Liver case\n ]", rows(list(activity)));

		activity.getSearchAction().collapseActionView();
		assertEquals("", activity.getEditTextSearch().getText().toString());
		assertEquals(2, list(activity).getAdapter().getCount());
	}

	static void longPress(ListView list, int which) {
		// Long-clicks row 0 and then presses the given button of the dialog it opens.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		button(which);
	}

	@Test
	public void longPressDeletesTheDatasetOnlyOnDelete() {
		File folder = dataset("1@Midas server", "Liver case");
		MainActivity activity = open("Local");

		longPress(list(activity), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Delete Local Dataset", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(folder.exists());

		longPress(list(activity), DialogInterface.BUTTON_POSITIVE);
		assertFalse(folder.exists());
		assertEquals(0, list(activity).getAdapter().getCount());
		assertEquals(activity.getString(R.string.info_welcome_empty), footer(activity));
		assertEquals("Folder successfully deleted.", ShadowToast.getTextOfLatestToast());
		// Row 1 of the drawer counts local datasets and falls to 0 with the deletion.
		assertEquals("0", text((ListView) activity.findViewById(R.id.left_drawer), 1, R.id.item_counter));
	}

	@Test
	public void tappingARowOpensTheViewerOnItsFolder() {
		File folder = dataset("1@Midas server", "Liver case");
		MainActivity activity = open("Local");
		// Nine unfinished folders, one of them 1@Midas server.tmp, must not take row 0 from the
		// finished dataset.
		for (int i = 0; i < 9; i++) {
			dataset(i + "@Midas server.tmp", "Unfinished");
		}
		fragment(activity).onStart();

		shadowOf(list(activity)).performItemClick(0);

		assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("GLACTIVITY_DIRECTORY_PATH"));
	}

	// each community holds Public, Cases/Case 1 and Case 2; Research is private
	static File data(String... communities) throws Exception {
		// The users file holds one name and password line, used by the login test.
		File data = Files.createTempDirectory("midas").toFile();
		FileManager.writeToFile(data + "/users", "ann@example.org secret\n", 0);
		for (String community : communities) {
			new File(data, community + "/Public").mkdirs();
			// Case 1 sits inside a Cases folder while Case 2 is directly in the community, so the
			// community lists a folder row and an item row.
			item(new File(data, community + "/Cases/Case 1"), "liver");
			item(new File(data, community + "/Case 2"), "kidney");
		}
		// Research is a top-level community marked by a .private file; only a logged-in user sees
		// it.
		item(new File(data, "Research/Trial"), "lung");
		FileManager.writeToFile(data + "/Research/.private", "", 0);
		return data;
	}

	static void item(File folder, String organ) {
		folder.mkdirs();
		// Listed sizes equal the .vtk and screenshot.jpg lengths added: kidney gives 17 + 17 = 34
		// Bytes, liver 16 + 16 = 32.
		FileManager.writeToFile(folder + "/sceneDescription.xml", "<scene><model name=\"" + organ + "\"/></scene>", 0);
		FileManager.writeToFile(folder + "/" + organ + ".vtk", organ + " model data", 0);
		FileManager.writeToFile(folder + "/screenshot.jpg", "preview of " + organ, 0);
	}

	@Before
	public void startServer() throws Exception {
		// Port 8765 is the default server_setting that ActivitiesTest asserts after launch.
		server = MidasServer.start(data("Liver"), 8765);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	static OnlineFragment online(MainActivity activity) {
		return (OnlineFragment) activity.getFragmentManager().findFragmentByTag("Remote");
	}

	static String rows(MainActivity activity) {
		return rows(online(activity).getListView());
	}

	static String rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(text(list, i, R.id.name) + " " + text(list, i, R.id.size));
		}
		return rows.toString();
	}

	static void tap(MainActivity activity, int position) {
		shadowOf(online(activity).getListView()).performItemClick(position);
		// Two seconds of looper time for the server's reply to be listed.
		idle(2000);
	}

	static void button(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		idle(1000);
	}

	static void complete(MainActivity activity, long id) {
		// The same broadcast the system sends when a download ends; idle(0) runs the receiver.
		activity.sendBroadcast(new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id));
		idle(0);
	}

	static ShadowDownloadManager downloads(MainActivity activity) {
		return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	// the host's part of DownloadManager: fetches each request; damaged adds a byte to the first file
	static void deliver(MainActivity activity, boolean damaged) {
		for (long id = 0; id < downloads(activity).getRequestCount(); id++) {
			ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(id));
			String file = request.getDestination().getPath();
			// Fetches for real from the test server into the destination the app chose.
			KiwiNative.downloadUrlToFile(request.getUri().toString(), file);
			if (damaged && id == 0) {
				// Appending one byte makes the first file longer than the served one, which the
				// app reports as a download error.
				FileManager.writeToFile(file, "x", 1);
			}
			request.setStatus(STATUS_SUCCESSFUL);
			// Set to the file's real length so the app compares what actually arrived.
			request.setBytesSoFar(new File(file).length());
			complete(activity, id);
		}
	}

	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	// taps Liver, then its item Case 2, with room on the device
	static MainActivity downloadCase2() {
		MainActivity activity = open("Remote");
		tap(activity, 0);
		tap(activity, 1);
		// The first attempt fails because the shadowed storage reports no free space until stats
		// are registered.
		assertTrue(alert().startsWith("Not enough space"));
		// 1000 blocks total, free and available: enough for the 34-byte item.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
		tap(activity, 1);
		return activity;
	}

	@Test
	public void browsesCommunitiesFoldersAndItemsThenWalksBack() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.showFragment("Remote");
		// Checked before idling: the progress dialog shows while the first listing is in flight.
		assertEquals("Loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		idle(2000);
		assertEquals("[Liver ]", rows(activity));

		tap(activity, 0);
		assertEquals("[Cases , Case 2 34 Bytes]", rows(activity));
		// The opened community's listing is cached in a folder named id@Midas server holding one
		// entry.
		assertEquals(1, new File(activity.getCacheDir(), online(activity).listedId.get(0) + "@Midas server").list().length);
		tap(activity, 0);
		assertEquals("[Case 1 32 Bytes]", rows(activity));
		// Reloading inside Cases must keep the same level and rows.
		online(activity).reloadData();
		idle(1000);
		assertEquals("[Case 1 32 Bytes]", rows(activity));

		// Up and back each climb one level; back at the top level returns to Home.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertEquals("[Cases , Case 2 34 Bytes]", rows(activity));
		activity.onBackPressed();
		assertEquals("[Liver ]", rows(activity));
		activity.onBackPressed();
		assertEquals("Home", activity.getTitle());
	}

	@Test
	public void unreachableServerOrNoNetworkToasts() {
		server.stop(0);
		MainActivity activity = open("Remote");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Couldn't reach server"));

		// A null active network means no connection, so the next reload toasts instead of listing.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		online(activity).onBackButtonPressed();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No network"));
		assertEquals("[]", rows(activity));
	}

	@Test
	public void searchFiltersCommunitiesThenFoldersAndItems() throws Exception {
		server.stop(0);
		// Restarted on the same port with two communities; the field now holds the new server for
		// stopServer.
		server = MidasServer.start(data("Liver", "Heart"), 8765);
		MainActivity activity = open("Remote");
		online(activity).filter("HEA");
		assertEquals("[Heart ]", rows(activity));
		online(activity).filter("");
		// Clearing the filter first restores both rows, so row 1 opens the second community.
		tap(activity, 1);
		online(activity).filter("case 2");
		assertEquals("[Case 2 34 Bytes]", rows(activity));
		// cas matches the Cases folder and the Case 2 item; case 2 matched the item alone.
		online(activity).filter("cas");
		assertEquals("[Cases , Case 2 34 Bytes]", rows(activity));
	}

	@Test
	public void downloadsAnItemIntoTheLocalFolderAndOpensIt() throws Exception {
		MainActivity activity = downloadCase2();
		assertEquals("Downloading...", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
		// turned once the first file is in: the retained panel carries on in the new activity
		OnlineFragment online = online(activity);
		activity.recreate();
		deliver(activity, false);
		// The old activity is gone after recreate; the retained fragment points to the new one.
		activity = (MainActivity) online.getActivity();

		File folder = new File(local(), online(activity).descriptionIds.get(0) + "@Midas server");
		// The three served files plus the info.txt the app writes with the item's name.
		assertEquals(4, folder.list().length);
		assertEquals("Case 2", Files.readString(new File(folder, "info.txt").toPath()));
		assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("GLACTIVITY_DIRECTORY_PATH"));
		// A downloaded item shows Cached instead of a size, and tapping it opens the local copy.
		assertEquals("[Cases , Case 2 Cached]", rows(activity));
		tap(activity, 1);
		assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("GLACTIVITY_DIRECTORY_PATH"));

		activity.showFragment("Local");
		longPress(list(activity), DialogInterface.BUTTON_POSITIVE);
		// Deleting the local copy brings back the size.
		assertEquals("[Cases , Case 2 34 Bytes]", rows(activity));
	}

	@Test
	public void failedDownloadsOfferRetryAndCancelDeletesThem() {
		MainActivity activity = downloadCase2();
		deliver(activity, true);
		File tmp = new File(local(), online(activity).descriptionIds.get(0) + "@Midas server.tmp");
		assertEquals("An error occurred during the download operation.", alert());
		// A failed download keeps its .tmp folder until the user chooses.
		assertTrue(tmp.exists());
		// The negative button gives up and deletes the .tmp folder.
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(tmp.exists());

		tap(activity, 1);
		shadowOf(downloads(activity).getRequest(0)).setStatus(STATUS_FAILED);
		complete(activity, 0);
		assertTrue(alert().startsWith("Connection lost"));
		// The positive button retries, so a new progress dialog appears, whose own cancel stops
		// the download.
		button(DialogInterface.BUTTON_POSITIVE);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(1000);
		assertEquals("Download canceled", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
	}

	static SettingsFragment openSettings(MainActivity activity) {
		activity.showFragment("Settings");
		return (SettingsFragment) activity.getFragmentManager().findFragmentByTag("Settings");
	}

	// opens the login dialog, fills its fields when it has them (null leaves them) and presses OK
	static AlertDialog login(SettingsFragment settings, String user, String password) {
		// Position 1 of the preference screen is the login entry; clicking it opens its dialog.
		settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
		AlertDialog dialog = (AlertDialog) ((LoginDialog) settings.findPreference("login_setting")).getDialog();
		if (user != null) {
			((EditText) dialog.findViewById(R.id.login_user_setting)).setText(user);
			((EditText) dialog.findViewById(R.id.login_password_setting)).setText(password);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(1000);
		return dialog;
	}

	@Test
	public void choosingAServerListsItsCommunities() throws Exception {
		// A second server on 8766 serving only Heart, so its rows tell which server is listed.
		HttpServer second = MidasServer.start(data("Heart"), 8766);
		MainActivity activity = open("Remote");
		SettingsFragment settings = openSettings(activity);
		((CheckBoxPreference) settings.findPreference("debug_mode_setting")).setChecked(true);

		((ListPreference) settings.findPreference("server_setting")).setValue("http://localhost:8766");
		idle(2000);
		// Stopped once the switch's listing has arrived.
		second.stop(0);

		// Summary and stored name both take the name the server reports.
		assertEquals("Midas test server", settings.findPreference("server_setting").getSummary());
		assertEquals("Midas test server", prefs().getString("server_name_setting", ""));
		// Logged because debug mode was turned on before the switch.
		assertTrue(Files.readString(new File(settings.logFilePath).toPath()).contains("Server - current server changed"));
		assertEquals("[Heart ]", rows(activity));

		// from inside a community to a server that can't be reached, then a search
		((ListPreference) settings.findPreference("server_setting")).setValue("http://localhost:8765");
		idle(2000);
		tap(activity, 0);
		server.stop(0);
		((ListPreference) settings.findPreference("server_setting")).setValue("http://localhost:8766");
		idle(2000);
		online(activity).filter("c");
		assertEquals("[]", rows(activity));
	}

	@Test
	public void loginShowsPrivateDataAndLogoutHidesIt() {
		MainActivity activity = open("Remote");
		SettingsFragment settings = openSettings(activity);
		Preference user = settings.findPreference("login_setting");

		// A wrong password shows an error and stores no API key.
		login(settings, "ann@example.org", "wrong");
		assertEquals("Login error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals("", prefs().getString("login_apikey", ""));
		// Pressing OK without typing shows the dialog kept the last entries.
		AlertDialog dialog = login(settings, null, null);
		assertEquals("wrong", ((EditText) dialog.findViewById(R.id.login_password_setting)).getText().toString());

		login(settings, "ann@example.org", "secret");
		assertEquals("Login successful", ShadowToast.getTextOfLatestToast());
		assertNotEquals("", prefs().getString("login_apikey", ""));
		assertEquals("ann@example.org", prefs().getString("login_user", ""));
		assertEquals("ann@example.org", user.getTitle());
		assertEquals("Log out", user.getSummary());
		// Logged in, the private Research community is listed too.
		assertEquals("[Liver , Research ]", rows(activity));

		// OK while logged in logs out.
		login(settings, null, null);
		assertEquals("User successfully disconnected", ShadowToast.getTextOfLatestToast());
		// With defaults of x, the result is empty only if both keys are stored as empty strings.
		assertEquals("", prefs().getString("login_apikey", "x") + prefs().getString("login_user", "x"));
		assertEquals("[Liver ]", rows(activity));

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login(settings, "ann@example.org", "secret");
		// Login needs a network and toasts without one.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No network"));
	}

	@Test
	public void debugModeShowsAndClearsTheLogs() {
		SettingsFragment settings = openSettings(launch());
		String log = settings.logFilePath;
		CheckBoxPreference debug = (CheckBoxPreference) settings.findPreference("debug_mode_setting");
		// The log entries exist only while debug mode is on.
		assertNull(settings.findPreference("show_log"));

		debug.setChecked(true);
		FileManager.writeToFile(log, "line\n".repeat(150), 1);
		Preference show = settings.findPreference("show_log"), clear = settings.findPreference("clear_logs");
		show.getOnPreferenceClickListener().onPreferenceClick(show);
		String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.debug_text)).getText().toString();
		assertTrue(shown.contains("SYSTEM - Debug mode is activated\nline\n"));
		// Of the file's lines, starting with the activation line the checkbox wrote, 101 are
		// shown.
		assertEquals(101, shown.split("\n").length);

		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertEquals("Logs successfully cleared.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, new File(log).length());

		debug.setChecked(false);
		assertNull(settings.findPreference("clear_logs"));
	}
}
