package com.quarizo.mobile.planning;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvono.KiwiViewer.KiwiNative;
import com.galvono.KiwiViewer.ShadowKiwiNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlActivityTest {

    static final String SCENE = "<scene><model name=\"Liver\" file=\"liver.vtk\"/><model name=\"Kidney\" file=\"kidney.vtk\"/></scene>";

    static File dataset(String scene) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "QuariZo/7@Midas server");
        folder.mkdirs();
        FileManager.writeToFile(folder + "/info.txt", "Liver case", 0);
        if (scene != null) {
            FileManager.writeToFile(folder + "/sceneDescription.xml", scene, 0);
        }
        return folder;
    }

    static GlActivity start(File folder) {
        Intent intent = new Intent().putExtra("GLACTIVITY_DIRECTORY_PATH", folder.getPath());
        return Robolectric.buildActivity(GlActivity.class, intent).setup().get();
    }

    /** Lets the GL thread work and the main looper take what it hands back. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static GlActivity loaded() throws InterruptedException {
        GlActivity activity = start(dataset(SCENE));
        waitFor(activity.phf::isDataLoaded);
        return activity;
    }

    static void click(View root, String text) {
        if (root instanceof Button && ((Button) root).getText().toString().equals(text)) {
            root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                click(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    @Test
    public void loadsTheDatasetAndIgnoresBackUntilLoaded() throws Exception {
        GlActivity activity;
        // KiwiNative's calls share its class lock: holding it keeps the GL thread from loading
        synchronized (KiwiNative.class) {
            activity = start(dataset(SCENE));
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
        }
        assertEquals("Liver case\n", ((TextView) activity.findViewById(R.id.patient_id)).getText().toString());
        assertNotEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        waitFor(activity.phf::isDataLoaded);
        assertArrayEquals(new String[]{"Liver", "Kidney"}, KiwiNative.getOrgansList());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingSceneStillEndsTheLoading() throws Exception {
        GlActivity activity = start(dataset(null));
        waitFor(activity.phf::isDataLoaded);
        assertFalse(KiwiNative.getDatasetIsLoaded());
        assertEquals(0, KiwiNative.getOrgansList().length);
    }

    @Test
    public void panelsToggleOnlyOnceLoadedAndControlsWork() throws Exception {
        GlActivity activity;
        View root, camera;
        synchronized (KiwiNative.class) {
            activity = start(dataset(SCENE));
            root = activity.findViewById(R.id.glSurfaceView).getRootView();
            camera = activity.findViewById(R.id.layout_camera_settings);
            click(root, "Camera");
            assertEquals(View.GONE, camera.getVisibility());
        }

        waitFor(activity.phf::isDataLoaded);
        click(root, "Camera");
        assertEquals(View.VISIBLE, camera.getVisibility());
        click(root, "Camera");
        assertEquals(View.GONE, camera.getVisibility());
        click(root, "Scene");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_scene_settings).getVisibility());
        click(root, "Help");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.help_gl_activity).getVisibility());
        click(root, "Help");
        assertEquals(View.GONE, activity.findViewById(R.id.help_gl_activity).getVisibility());

        KiwiNative.hideModel("Liver");
        click(root, "Restore");
        assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());
        KiwiNative.hideModel("Kidney");
        click(root, "Reset");
        assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());

        click(root, "Screenshot");
        assertEquals("Screenshot added in gallery", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(activity.getContentResolver()).getInsertStatements().stream()
                .anyMatch(s -> s.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())));
    }

    /** Records the gestures that reach KiwiNative. */
    @Implements(KiwiNative.class)
    public static class RecordingKiwiNative extends ShadowKiwiNative {
        static final List<String> calls = new ArrayList<>();

        @Implementation protected static void handleSingleTouchTap(float x, float y) { calls.add("tap"); }
        @Implementation protected static void handleDoubleTap(float x, float y) { calls.add("double"); }
        @Implementation protected static void handleLongPress(float x, float y) { calls.add("long"); }
        @Implementation protected static void handleSingleTouchPanGesture(float x, float y) { calls.add("drag"); }
        @Implementation protected static void handleTwoTouchPanGesture(float x1, float y1, float x2, float y2) { calls.add("pan"); }
        @Implementation protected static void handleTwoTouchRotationGesture(float r) { if (r != 0) calls.add("rotate"); }
        @Implementation protected static void handleTwoTouchPinchGesture(float p) { calls.add("pinch"); }
    }

    static long time;

    static void touch(View view, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        time = Math.max(time + 50, android.os.SystemClock.uptimeMillis());
        view.onTouchEvent(MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @Config(shadows = RecordingKiwiNative.class)
    public void gesturesReachKiwiNative() throws Exception {
        View gl = loaded().findViewById(R.id.glSurfaceView);
        List<String> calls = RecordingKiwiNative.calls;
        calls.clear();

        touch(gl, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[tap]", calls.toString());

        calls.clear();
        touch(gl, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, MotionEvent.ACTION_UP, 50, 50);
        touch(gl, MotionEvent.ACTION_DOWN, 52, 52);
        touch(gl, MotionEvent.ACTION_UP, 52, 52);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[double]", calls.toString());

        calls.clear();
        touch(gl, MotionEvent.ACTION_DOWN, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[long]", calls.toString());
        touch(gl, MotionEvent.ACTION_UP, 50, 50);

        calls.clear();
        touch(gl, MotionEvent.ACTION_DOWN, 50, 50);
        touch(gl, MotionEvent.ACTION_MOVE, 150, 150);
        touch(gl, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 250, 150);
        touch(gl, MotionEvent.ACTION_MOVE, 100, 100, 300, 200);
        assertTrue(calls.containsAll(java.util.Arrays.asList("drag", "pan", "rotate", "pinch")));
    }

    @Test
    public void organsManagerShowsHidesAndCyclesTransparency() throws Exception {
        GlActivity activity = loaded();
        activity.onOrganManagerButtonPressed(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        android.graphics.Point size = new android.graphics.Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        assertEquals(2 * size.x / 3, lp.width);
        assertEquals(2 * size.y / 3, lp.height);

        ListView list = (ListView) dialog.findViewById(R.id.organ_manager);
        View liver = list.getAdapter().getView(0, null, list);
        assertEquals("Liver", ((TextView) liver.findViewById(R.id.organ_name)).getText().toString());
        assertEquals(View.VISIBLE, liver.findViewById(R.id.organ_check).getVisibility());
        liver.performClick();
        assertArrayEquals(new int[]{0, 1}, KiwiNative.getModelStatus());
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.organ_check).getVisibility());

        dialog.findViewById(R.id.hide_all_button).performClick();
        assertArrayEquals(new int[]{0, 0}, KiwiNative.getModelStatus());
        dialog.findViewById(R.id.show_all_button).performClick();
        assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());

        KiwiNative.hideModel("Kidney");
        double[] cycle = {0.5, 0.2, 0.1, 0.05, 1.0, 0.5};
        for (double expected : cycle) {
            list.getAdapter().getView(1, null, list).findViewById(R.id.button_transparency).performClick();
            assertEquals(expected, KiwiNative.getOrgansTransparency()[1], 0);
        }
        assertArrayEquals(new int[]{1, 1}, KiwiNative.getModelStatus());
        ImageView button = (ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.button_transparency);
        assertEquals(R.drawable.transparency_075, shadowOf(button.getBackground()).getCreatedFromResId());

        dialog.findViewById(R.id.close_organ_manager_button).performClick();
        assertFalse(dialog.isShowing());
        activity.onOrganManagerButtonPressed(null);
        assertEquals(0.5, KiwiNative.getOrgansTransparency()[1], 0);
        assertTrue(dialog.isShowing());

        activity.onConfigurationChanged(new Configuration(activity.getResources().getConfiguration()));
        assertTrue(dialog.isShowing());
    }
}
