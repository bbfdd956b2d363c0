package com.quarizo.mobile.planning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    static boolean shown(MainActivity activity, String tag) {
        return activity.getFragmentManager().findFragmentByTag(tag).getView().getVisibility() == View.VISIBLE;
    }

    /** Draws frames until the drawer's slide ends: Robolectric draws none by itself. */
    static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void launchSetsUpTheAppAndShowsHome() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("debug_mode_setting", true).commit();
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuariZo");
        new File(local, "1@Midas server.tmp/sub").mkdirs();

        MainActivity activity = launch();

        assertEquals(1, activity.getTracker(MainActivity.TrackerName.APP_TRACKER).hits.size());
        assertEquals("QuariZo Planning", activity.getTitle().toString());
        String log = PreferenceManager.getDefaultSharedPreferences(activity).getString("log_file_path", "");
        assertEquals("http://localhost:8765", PreferenceManager.getDefaultSharedPreferences(activity).getString("server_setting", ""));
        assertTrue(read(log).contains("SYSTEM - Launching App"));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtException);
        assertTrue(local.isDirectory());
        assertEquals(0, local.list().length);
        assertTrue(shown(activity, "Home"));
        assertFalse(shown(activity, "Local") || shown(activity, "Remote") || shown(activity, "Settings") || shown(activity, "About"));
    }

    @Test
    public void drawerRowShowsItsPanelAndBackGoesHome() {
        MainActivity activity = launch();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        ListView rows = (ListView) activity.findViewById(R.id.left_drawer);
        assertEquals(5, rows.getAdapter().getCount());
        View local = rows.getAdapter().getView(1, null, rows);
        assertEquals("Local data", ((TextView) local.findViewById(R.id.name)).getText().toString());
        assertEquals("0", ((TextView) local.findViewById(R.id.item_counter)).getText().toString());

        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(rows).performItemClick(1);
        slide(drawer);
        assertTrue(shown(activity, "Local"));
        assertFalse(shown(activity, "Home"));
        assertEquals("Local data", activity.getTitle().toString());
        assertFalse(drawer.isDrawerOpen(rows));
        assertTrue(activity.getSearchAction().isVisible());

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, "Home"));
        assertFalse(activity.getSearchAction().isVisible());
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(rows));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeShortcutOpensLocalData() {
        MainActivity activity = launch();
        View home = activity.getFragmentManager().findFragmentByTag("Home").getView();
        home.findViewById(R.id.browse_local).performClick();
        assertTrue(shown(activity, "Local"));
        assertEquals("Local data", activity.getTitle().toString());
    }

    @Test
    public void aboutShowsOnlyTheAboutText() {
        MainActivity activity = launch();
        activity.showFragment("About");
        View about = activity.getFragmentManager().findFragmentByTag("About").getView();
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_panel).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.warning_message).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.browse_panel).getVisibility());
    }

    @Test
    public void crashIsLoggedThenHandedOn() throws Exception {
        File log = File.createTempFile("crash", ".log");
        final Throwable[] handed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
        UncaughtException handler = new UncaughtException();
        handler.initLogs(log.getPath());
        KiwiNative.setDebugMode(true);
        IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("root"));

        handler.uncaughtException(Thread.currentThread(), crash);

        String text = read(log.getPath());
        assertTrue(text.contains("EXCEPTION - Stack - java.lang.IllegalStateException: boom"));
        assertTrue(text.contains("Cause:java.lang.RuntimeException: root Class:class java.lang.IllegalStateException"));
        assertSame(crash, handed[0]);
    }
}
