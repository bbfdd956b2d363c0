/*
 * Robolectric tests of MainActivity's launch, drawer, shortcuts and crash handler and of
 * GlActivity with its KiwiGLSurfaceView, plus helpers FragmentsTest shares. Scene work runs on a
 * real GL thread outside the paused main looper, so waitFor alternates sleeping with idling the
 * looper until a condition holds. Gestures are checked through RecordingKiwiNative, a shadow that
 * records which handle call each synthetic MotionEvent reaches. The shared static time keeps each
 * synthetic event at least 50 ms after the one before.
 */
package com.quarizo.mobile.planning;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.*;
import android.widget.*;

import com.galvono.KiwiViewer.*;
import com.quarizo.fragments.FragmentsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	public static MainActivity launch() {
		// setup drives the activity through create, start and resume, so it is visible when
		// returned.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	public static void idle(int millis) {
		// Advances the paused looper's clock and runs every task due within it; idle(0) runs only
		// what is due now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static boolean shown(MainActivity activity, String tag) {
		// Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
		return activity.getFragmentManager().findFragmentByTag(tag).getView().getVisibility() == View.VISIBLE;
	}

	// Robolectric draws no frames: this draws the drawer's slide
	static void slide(DrawerLayout drawer) {
		// 60 steps of 16 ms, about 960 ms, roughly a second of frames at 60 per second.
		for (int i = 0; i < 60; i++) {
			drawer.computeScroll();
			idle(16);
		}
	}

	@Test
	public void launchSetsUpTheAppAndShowsHome() throws Exception {
		// Set before launch so the launch itself is logged.
		prefs().edit().putBoolean("debug_mode_setting", true).commit();
		// A leftover unfinished folder, which launch must clear.
		File tmp = FragmentsTest.dataset("1@Midas server.tmp", "Unfinished");

		MainActivity activity = launch();

		assertEquals(1, activity.getTracker(MainActivity.TrackerName.APP_TRACKER).hits.size());
		assertEquals("QuariZo Planning", activity.getTitle());
		String log = prefs().getString("log_file_path", "");
		assertEquals("http://localhost:8765", prefs().getString("server_setting", ""));
		assertTrue(Files.readString(new File(log).toPath()).contains("SYSTEM - Launching App"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtException);
		assertEquals(0, tmp.getParentFile().list().length);
		assertTrue(shown(activity, "Home"));

		// a local folder that can't be listed
		FileManager.deleteRecursive(tmp.getParentFile());
		// A plain file with the folder's name makes its listing fail; launch must still reach
		// Home.
		FileManager.writeToFile(tmp.getParent(), "", 0);
		assertTrue(shown(launch(), "Home"));
	}

	@Test
	public void drawerRowShowsItsPanelAndBackGoesHome() {
		MainActivity activity = launch();
		DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		ListView rows = (ListView) activity.findViewById(R.id.left_drawer);
		assertEquals("0", FragmentsTest.text(rows, 1, R.id.item_counter));
		// Added after launch, so the drawer counter reads 0 until the Local panel rescans.
		FragmentsTest.dataset("3@Midas server", "Added later");

		drawer.openDrawer(GravityCompat.START, false);
		idle(1000);
		shadowOf(rows).performItemClick(1);
		// Runs the drawer's closing slide, which the row click starts.
		slide(drawer);
		assertTrue(shown(activity, "Local") && !shown(activity, "Home"));
		assertEquals("Added later\n", FragmentsTest.text(FragmentsTest.list(activity), 0, R.id.name));
		assertEquals("Local data", activity.getTitle());
		assertFalse(drawer.isDrawerOpen(rows));
		assertTrue(activity.getSearchAction().isVisible());

		activity.onBackPressed();
		idle(0);
		assertTrue(shown(activity, "Home"));
		assertFalse(activity.getSearchAction().isVisible());
		drawer.openDrawer(GravityCompat.START, false);
		idle(1000);
		// With the drawer open, back only closes it; the next back finishes the activity.
		activity.onBackPressed();
		slide(drawer);
		assertFalse(drawer.isDrawerOpen(rows) || activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeShortcutOpensLocalData() {
		MainActivity activity = launch();
		activity.findViewById(R.id.browse_local).performClick();
		assertTrue(shown(activity, "Local"));
		assertEquals("Local data", activity.getTitle());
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
		Throwable[] handed = new Throwable[1];
		// Captures what UncaughtException passes on; the one-element array lets the lambda store
		// it.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed[0] = e);
		UncaughtException handler = new UncaughtException();
		handler.initLogs(log.getPath());
		KiwiNative.setDebugMode(true);
		IllegalStateException crash = new IllegalStateException("boom", new RuntimeException("root"));

		handler.uncaughtException(Thread.currentThread(), crash);

		String text = Files.readString(log.toPath());
		assertTrue(text.contains("Stack - java.lang.IllegalStateException: boom"));
		// The log names the cause and the class of the thrown exception.
		assertTrue(text.contains("Cause:java.lang.RuntimeException: root Class:class java.lang.IllegalStateException"));
		assertSame(crash, handed[0]);
	}

	static GlActivity start() {
		File folder = FragmentsTest.dataset("7@Midas server", "Liver case");
		// Two models, so the organ lists and statuses below hold two entries.
		FileManager.writeToFile(folder + "/sceneDescription.xml", "<scene><model name=\"Liver\"/><model name=\"Kidney\"/></scene>", 0);
		Intent intent = new Intent().putExtra("GLACTIVITY_DIRECTORY_PATH", folder.getPath());
		return Robolectric.buildActivity(GlActivity.class, intent).setup().get();
	}

	// lets the GL thread work and the main looper take what it hands back
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 200 waits of 10 ms, about two seconds; idle(0) runs what the GL thread posted
		// back with runOnUiThread.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle(0);
		}
		assertTrue(done.getAsBoolean());
	}

	static GlActivity loaded() throws InterruptedException {
		GlActivity activity = start();
		waitFor(activity.phf::isDataLoaded);
		return activity;
	}

	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	static void click(View root, String text) {
		// Depth-first: every Button in the tree with exactly this text is clicked.
		if (root instanceof Button && ((Button) root).getText().equals(text)) {
			root.performClick();
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			click(((ViewGroup) root).getChildAt(i), text);
		}
	}

	@Test
	public void loadsTheDatasetAndIgnoresBackUntilLoaded() throws Exception {
		GlActivity activity;
		View root;
		// KiwiNative's calls share its class lock: holding it keeps the GL thread from loading
		synchronized (KiwiNative.class) {
			activity = start();
			root = activity.findViewById(R.id.glSurfaceView).getRootView();
			// Neither back nor Camera may act while the scene loads.
			activity.onBackPressed();
			click(root, "Camera");
			assertFalse(activity.isFinishing());
			assertEquals(View.GONE, visibility(activity, R.id.layout_camera_settings));
		}
		assertEquals("Liver case\n", ((TextView) activity.findViewById(R.id.patient_id)).getText().toString());
		// The viewer requests a fixed orientation.
		assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

		waitFor(activity.phf::isDataLoaded);
		assertArrayEquals(new String[]{"Liver", "Kidney"}, KiwiNative.getOrgansList());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());

		// recreated from saved state, it loads again and then lets back through
		GlActivity again = Robolectric.buildActivity(GlActivity.class, activity.getIntent()).setup().recreate().get();
		waitFor(again.phf::isDataLoaded);
		again.onBackPressed();
		assertTrue(again.isFinishing());
	}

	@Test
	public void controlsWorkOnceLoaded() throws Exception {
		GlActivity activity = loaded();
		View root = activity.findViewById(R.id.glSurfaceView).getRootView();
		click(root, "Camera");
		assertEquals(View.VISIBLE, visibility(activity, R.id.layout_camera_settings));
		click(root, "Scene");
		assertEquals(View.VISIBLE, visibility(activity, R.id.layout_scene_settings));
		click(root, "Help");
		assertEquals(View.VISIBLE, visibility(activity, R.id.help_gl_activity));
		click(root, "Help");
		assertEquals(View.GONE, visibility(activity, R.id.help_gl_activity));

		KiwiNative.hideModel("Liver");
		click(root, "Restore");
		// Status 1 means shown; Restore and Reset both show every model again.
		assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());
		KiwiNative.hideModel("Kidney");
		click(root, "Reset");
		assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());

		click(root, "Screenshot");
		assertEquals("Screenshot added in gallery", ShadowToast.getTextOfLatestToast());
		// The capture runs on the GL thread, so the gallery insert comes after the toast.
		waitFor(() -> !shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
	}

	// records the gestures that reach KiwiNative
	@Implements(KiwiNative.class)
	public static class RecordingKiwiNative extends ShadowKiwiNative {
		/**
		 * Static and shared across tests, hence the clear before recording.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void handleSingleTouchTap(float x, float y) { calls.add("tap"); }
		@Implementation protected static void handleDoubleTap(float x, float y) { calls.add("double"); }
		@Implementation protected static void handleLongPress(float x, float y) { calls.add("long"); }
		@Implementation protected static void handleSingleTouchPanGesture(float x, float y) { calls.add("drag"); }
		@Implementation protected static void handleTwoTouchPanGesture(float x1, float y1, float x2, float y2) { calls.add("pan"); }
		@Implementation protected static void handleTwoTouchRotationGesture(float r) { calls.add("rotate"); }
		@Implementation protected static void handleTwoTouchPinchGesture(float p) { calls.add("pinch"); }
	}

	static long time;

	// an event of one or two fingers at x, y pairs, then waits the milliseconds
	static List<String> touch(View view, int action, int wait, float... xy) {
		PointerProperties[] props = new PointerProperties[xy.length / 2];
		PointerCoords[] coords = new PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new PointerProperties();
			// Ids 0 and 1 make getX(0) and getX(1) read the first and second xy pairs.
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].setAxisValue(AXIS_X, xy[2 * i]);
			coords[i].setAxisValue(AXIS_Y, xy[2 * i + 1]);
		}
		// Each event is at least 50 ms after the last and never behind the looper clock that idle
		// advances: after an up with no wait the next down is 50 ms later, inside the double-tap
		// window.
		time = Math.max(time + 50, android.os.SystemClock.uptimeMillis());
		view.onTouchEvent(obtain(time, time, action, props.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		idle(wait);
		return RecordingKiwiNative.calls;
	}

	@Test
	@Config(shadows = RecordingKiwiNative.class)
	public void gesturesReachKiwiNative() throws Exception {
		View gl = loaded().findViewById(R.id.glSurfaceView);
		RecordingKiwiNative.calls.clear();
		touch(gl, ACTION_DOWN, 0, 50, 50);
		// A 1000 ms wait after the first tap lets it be confirmed as a single tap.
		touch(gl, ACTION_UP, 1000, 50, 50);
		touch(gl, ACTION_DOWN, 0, 50, 50);
		touch(gl, ACTION_UP, 0, 50, 50);
		touch(gl, ACTION_DOWN, 0, 52, 52);
		touch(gl, ACTION_UP, 1000, 52, 52);
		// Held 2000 ms, long enough to become a long press.
		touch(gl, ACTION_DOWN, 2000, 50, 50);
		assertEquals("[tap, double, long]", touch(gl, ACTION_UP, 0, 50, 50).toString());

		touch(gl, ACTION_DOWN, 0, 50, 50);
		touch(gl, ACTION_MOVE, 0, 150, 150);
		// The second finger's index is packed into the action bits; this event only records the
		// baseline.
		touch(gl, ACTION_POINTER_DOWN | 1 << ACTION_POINTER_INDEX_SHIFT, 0, 150, 150, 250, 150);
		// The span grows from 100 to √(200² + 100²) ≈ 223.6, giving a pinch, while the angle
		// change gives a rotation.
		assertTrue(touch(gl, ACTION_MOVE, 0, 100, 100, 300, 200).containsAll(List.of("drag", "pan", "rotate", "pinch")));
	}

	@Test
	public void organsManagerShowsHidesAndCyclesTransparency() throws Exception {
		GlActivity activity = loaded();
		activity.onOrganManagerButtonPressed(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		// Two thirds of the screen height with integer division: 1920 gives 1280.
		assertEquals(2 * size.y / 3, dialog.getWindow().getAttributes().height);

		ListView list = (ListView) dialog.findViewById(R.id.organ_manager);
		assertEquals("Liver", FragmentsTest.text(list, 0, R.id.organ_name));
		list.getAdapter().getView(0, null, list).performClick();
		assertArrayEquals(new int[]{0, 1}, KiwiNative.getModelStatus());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.organ_check).getVisibility());
		dialog.findViewById(R.id.hide_all_button).performClick();
		assertArrayEquals(new int[]{0, 0}, KiwiNative.getModelStatus());
		dialog.findViewById(R.id.show_all_button).performClick();
		assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());

		KiwiNative.hideModel("Kidney");
		// Clicks give 0.5, 0.2, 0.1, 0.05, then wrap to 1.0; clicking also shows the hidden Kidney
		// again.
		for (double expected : new double[]{0.5, 0.2, 0.1, 0.05, 1.0, 0.5}) {
			list.getAdapter().getView(1, null, list).findViewById(R.id.button_transparency).performClick();
			assertEquals(expected, KiwiNative.getOrgansTransparency()[1], 0);
		}
		assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());

		dialog.findViewById(R.id.close_organ_manager_button).performClick();
		assertFalse(dialog.isShowing());
		activity.onOrganManagerButtonPressed(null);
		// The transparency survives closing and reopening the manager.
		assertEquals(0.5, KiwiNative.getOrgansTransparency()[1], 0);
		activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
		// The reopened manager is the same dialog object, and a configuration change leaves it
		// showing.
		assertTrue(dialog.isShowing());
	}
}
