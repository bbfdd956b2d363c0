/*
 * Hosts the 3D scene in an OpenGL ES 2.0 surface that is its own renderer, so every KiwiNative
 * scene call (init, reshape, render, loadScene) runs on the GL thread while touch input arrives on
 * the UI thread. Loading and screenshots are posted to the GL thread with queueEvent, and loading
 * reports back to the GlActivity through runOnUiThread after setting dataLoaded. Each touch event
 * first goes to a scale detector and a gesture detector, and then its raw action becomes
 * single-finger down, up and drag calls or two-finger pan and rotation deltas, measured against
 * the centre and angle kept from the previous event.
 */
package com.galvono.KiwiViewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.quarizo.mobile.planning.GlActivity;

import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// GL view of the 3D viewer: the renderer and the scene sit in KiwiNative, driven from the GL thread;
// touch gestures go to KiwiNative's handle* calls.
public class KiwiGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	/**
	 * Assigned from outside; switchHelper dereferences it, so it must be set before that is
	 * called.
	 */
	public ImageView helper;
	public GlActivity activity;
	/**
	 * Volatile so the write made on the UI thread is seen by readers on other threads; it turns
	 * true once a load finishes, whether or not the scene loaded.
	 */
	public volatile boolean dataLoaded;

	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	// last two-finger centre and angle, to turn moves into pans and rotations
	private float lastCx, lastCy, lastAngle;

	public KiwiGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Must come before setRenderer, because GLSurfaceView refuses the version once its
		// renderer thread exists.
		setEGLContextClientVersion(2);
		// From here onSurfaceCreated, onSurfaceChanged and onDrawFrame run on the GL thread that
		// setRenderer starts, redrawing continuously by default.
		setRenderer(this);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				KiwiNative.handleSingleTouchTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				KiwiNative.handleDoubleTap(e.getX(), e.getY());
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				KiwiNative.handleLongPress(e.getX(), e.getY());
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is relative to the previous scale event, not the gesture start:
				// fingers going from 100 to 110 px apart give 1.1.
				KiwiNative.handleTwoTouchPinchGesture(detector.getScaleFactor());
				return true;
			}
		});
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Runs again whenever the EGL context is recreated, so the native side is set up anew each
		// time; onSurfaceChanged always follows with the surface size.
		KiwiNative.init(getWidth(), getHeight());
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		KiwiNative.reshape(width, height);
	}

	public void onDrawFrame(GL10 gl) {
		KiwiNative.render();
	}

	// Loads folder/sceneDescription.xml on the GL thread, then tells the activity on its UI thread.
	public void loadDataset(final String folder, final GlActivity activity) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Reading the results here, still on the GL thread, keeps every KiwiNative call of
				// the load off the UI thread.
				KiwiNative.loadScene(folder + "/sceneDescription.xml");
				final boolean result = KiwiNative.getDatasetIsLoaded();
				final String title = KiwiNative.getLoadDatasetErrorTitle(), message = KiwiNative.getLoadDatasetErrorMessage();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Set before postLoadDataset so the activity already sees it true, even
						// when result is false.
						dataLoaded = true;
						activity.postLoadDataset(folder, result, title, message);
					}
				});
			}
		});
	}

	// Reads the rendered frame on the GL thread (its rows start at the bottom) and adds it to the gallery.
	public void takeScreenshot() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Clamped because createBitmap rejects a zero size, which a view with no layout
				// yet reports; a 0x0 view gives a 1x1 capture.
				int width = Math.max(getWidth(), 1), height = Math.max(getHeight(), 1);
				// Four bytes per RGBA pixel: 1080x1920 needs 8,294,400 bytes.
				ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
				// Only valid on the GL thread with its context current, which is why the whole
				// capture is queued.
				GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
				Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				frame.copyPixelsFromBuffer(pixels);
				Matrix flip = new Matrix();
				// Mirrors the rows vertically when the matrix is applied by createBitmap below.
				flip.preScale(1, -1);
				MediaStore.Images.Media.insertImage(getContext().getContentResolver(),
						Bitmap.createBitmap(frame, 0, 0, width, height, flip, false), "Screenshot", "3D view");
			}
		});
	}

	public void switchHelper() {
		// Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
		helper.setVisibility(helper.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event before the switch, so a two-finger move can yield a pinch
		// together with pan and rotation calls.
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				KiwiNative.handleSingleTouchDown(event.getX(), event.getY());
				break;
			// ACTION_UP arrives only when the last finger lifts.
			case MotionEvent.ACTION_UP:
				KiwiNative.handleSingleTouchUp();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger going down only records the baseline below, so the first two-finger
			// move has something to subtract from.
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1) {
					KiwiNative.handleSingleTouchPanGesture(event.getX(), event.getY());
					break;
				}
				// Midpoint of the first two pointers: (150,150) and (250,150) give (200,150).
				float cx = (event.getX(0) + event.getX(1)) / 2, cy = (event.getY(0) + event.getY(1)) / 2;
				// Radians of the vector from pointer 0 to pointer 1: (100,100) to (300,200) gives
				// atan2(100, 200) ≈ 0.464, so a move from a level pair reports a rotation of about
				// 0.464.
				float angle = (float) Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
				if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
					KiwiNative.handleTwoTouchPanGesture(lastCx, lastCy, cx, cy);
					KiwiNative.handleTwoTouchRotationGesture(angle - lastAngle);
				}
				lastCx = cx;
				lastCy = cy;
				lastAngle = angle;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}
}
