package com.quarizo.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarizo.adapters.OnlineAdapter;
import com.quarizo.mobile.planning.FileManager;
import com.quarizo.mobile.planning.GlActivity;
import com.quarizo.mobile.planning.MainActivity;
import com.quarizo.mobile.planning.R;
import com.sun.net.httpserver.HttpServer;

import midas.MidasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineFragmentTest {

    HttpServer server;

    /** A Midas data folder: Liver (Public, Cases/Case 1, Case 2) and the private Research (Trial). */
    static File data(String... communities) throws Exception {
        File data = Files.createTempDirectory("midas").toFile();
        FileManager.writeToFile(data + "/users", "ann@example.org secret\n", 0);
        for (String community : communities) {
            new File(data, community + "/Public").mkdirs();
            item(new File(data, community + "/Cases/Case 1"), "liver");
            item(new File(data, community + "/Case 2"), "kidney");
        }
        item(new File(data, "Research/Trial"), "lung");
        FileManager.writeToFile(data + "/Research/.private", "", 0);
        return data;
    }

    static void item(File folder, String organ) {
        folder.mkdirs();
        FileManager.writeToFile(folder + "/sceneDescription.xml", "<scene><model name=\"" + organ + "\"/></scene>", 0);
        FileManager.writeToFile(folder + "/" + organ + ".vtk", organ + " model data", 0);
        FileManager.writeToFile(folder + "/screenshot.jpg", "preview of " + organ, 0);
    }

    @Before
    public void startServer() throws Exception {
        server = MidasServer.start(data("Liver"), 8765);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static MainActivity openOnline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment("Remote");
        idle(2);
        return activity;
    }

    static OnlineFragment online(MainActivity activity) {
        return (OnlineFragment) activity.getFragmentManager().findFragmentByTag("Remote");
    }

    static List<String> rows(MainActivity activity) {
        ListView list = online(activity).getListView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String size = ((TextView) row.findViewById(R.id.size)).getText().toString();
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + (size.isEmpty() ? "" : " (" + size + ")"));
        }
        return rows;
    }

    static void tap(MainActivity activity, int position) {
        shadowOf(online(activity).getListView()).performItemClick(position);
        idle(2);
    }

    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(1);
    }

    /** The host's part of DownloadManager: fetches each request; damaged flips a byte of one file. */
    static void deliver(MainActivity activity, boolean damaged) throws Exception {
        ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id < manager.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
            File file = new File(request.getDestination().getPath());
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            if (damaged && id == 0) {
                byte[] bytes = Files.readAllBytes(file.toPath());
                bytes[0] ^= 1;
                Files.write(file.toPath(), bytes);
            }
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            request.setBytesSoFar(file.length());
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle(0);
        }
    }

    /** With room on the device, taps Liver, then its item Case 2. */
    static MainActivity downloadCase2() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        MainActivity activity = openOnline();
        tap(activity, 0);
        tap(activity, 1);
        return activity;
    }

    static File localFolder(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuariZo/" + name);
    }

    @Test
    public void browsesCommunitiesFoldersAndItemsThenWalksBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFragment("Remote");
        assertEquals("Loading...", shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        idle(2);
        assertEquals("[Liver]", rows(activity).toString());

        tap(activity, 0);
        assertEquals("[Cases, Case 2 (34 Bytes)]", rows(activity).toString());
        assertFalse(online(activity).isRootPosition());
        File previews = new File(activity.getCacheDir(), online(activity).listedId.get(0) + "@Midas server");
        assertEquals(1, previews.list().length);

        tap(activity, 0);
        assertEquals("[Case 1 (32 Bytes)]", rows(activity).toString());
        online(activity).reloadData();
        idle(1);
        assertEquals("[Case 1 (32 Bytes)]", rows(activity).toString());
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertEquals("[Cases, Case 2 (34 Bytes)]", rows(activity).toString());
        activity.onBackPressed();
        assertEquals("[Liver]", rows(activity).toString());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.getFragmentManager().findFragmentByTag("Home").getView().getVisibility());
    }

    @Test
    public void unreachableServerOrNoNetworkToasts() {
        server.stop(0);
        MainActivity activity = openOnline();
        assertEquals("Couldn't reach server. Please try again later.", ShadowToast.getTextOfLatestToast());

        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        online(activity).onBackButtonPressed();
        assertEquals("No network available. Please turn on a data connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows(activity).isEmpty());
    }

    @Test
    public void searchFiltersCommunitiesThenFoldersAndItems() throws Exception {
        server.stop(0);
        server = MidasServer.start(data("Liver", "Heart"), 8765);
        MainActivity activity = openOnline();
        online(activity).filter("HEA");
        assertEquals("[Heart]", rows(activity).toString());
        online(activity).filter("");
        assertEquals("[Heart, Liver]", rows(activity).toString());

        tap(activity, 1);
        online(activity).filter("case 2");
        assertEquals("[Case 2 (34 Bytes)]", rows(activity).toString());
        online(activity).filter("cas");
        assertEquals("[Cases, Case 2 (34 Bytes)]", rows(activity).toString());
    }

    @Test
    public void downloadsAnItemIntoTheLocalFolderAndOpensIt() throws Exception {
        MainActivity activity = downloadCase2();
        assertEquals("Downloading...", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());

        deliver(activity, false);

        File folder = localFolder(online(activity).descriptionIds.get(0) + "@Midas server");
        assertEquals("[info.txt, kidney.vtk, sceneDescription.xml, screenshot.jpg]", new java.util.TreeSet<>(java.util.Arrays.asList(folder.list())).toString());
        assertEquals("Case 2", new String(Files.readAllBytes(new File(folder, "info.txt").toPath())));
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(GlActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(folder.getPath(), viewer.getStringExtra("GLACTIVITY_DIRECTORY_PATH"));
        assertEquals("[Cases, Case 2 (Cached)]", rows(activity).toString());

        tap(activity, 1);
        assertEquals(folder.getPath(), shadowOf(activity).getNextStartedActivity().getStringExtra("GLACTIVITY_DIRECTORY_PATH"));

        activity.showFragment("Local");
        ListView local = ((LocalFragment) activity.getFragmentManager().findFragmentByTag("Local")).getListView();
        local.getOnItemLongClickListener().onItemLongClick(local, null, 0, 0);
        button(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Cases, Case 2 (34 Bytes)]", rows(activity).toString());
    }

    @Test
    public void failedDownloadsOfferRetryAndCancelDeletesThem() throws Exception {
        MainActivity activity = downloadCase2();
        deliver(activity, true);
        File tmp = localFolder(online(activity).descriptionIds.get(0) + "@Midas server.tmp");
        assertTrue(tmp.exists());
        assertEquals("An error occurred during the download operation.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        button(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(tmp.exists());

        tap(activity, 1);
        ShadowDownloadManager.ShadowRequest first = shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
        first.setStatus(DownloadManager.STATUS_FAILED);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle(0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Connection lost"));
        button(DialogInterface.BUTTON_POSITIVE);
        android.app.ProgressDialog progress = (android.app.ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading...", shadowOf(progress).getTitle().toString());
        progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(1);
        assertEquals("Download canceled", ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
    }

    @Test
    public void notEnoughSpaceStopsTheDownload() {
        MainActivity activity = openOnline();
        tap(activity, 0);
        tap(activity, 1);
        assertEquals("Not enough space left on your device. Please remove unnecessary data.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void sizesTakeTheLargestUnitTheyExceed() {
        OnlineAdapter adapter = new OnlineAdapter(RuntimeEnvironment.getApplication(), R.layout.list_images, new ArrayList<String>());
        assertEquals("1024 Bytes", adapter.convertSize(1024));
        assertEquals("1.50 kB", adapter.convertSize(1536));
        assertEquals("5.00 MB", adapter.convertSize(5242880));
        assertEquals("1.50 GB", adapter.convertSize(1610612736));
    }
}
