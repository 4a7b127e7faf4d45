package com.ixdedex.katalksketch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedex.halib.img.ImageSource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: starts the launcher activity, clicks views, drags on the
 * canvas and reads back the layers' pixels.
 */
final class Screen {
	private Screen() {
	}

	static ActivityController<Act_KatalkSketch> controller(Intent intent) {
		ActivityController<Act_KatalkSketch> c = Robolectric.buildActivity(Act_KatalkSketch.class, intent).setup();
		idle();
		return c;
	}

	static Act_KatalkSketch start() {
		return controller(null).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** A one-finger drag through the given view coordinates (x0, y0, x1, y1, ...). */
	static void drag(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			touch(v, action, t + 20 * i, xy[2 * i], xy[2 * i + 1]);
		}
		touch(v, MotionEvent.ACTION_UP, t + 20 * n, xy[2 * n - 2], xy[2 * n - 1]);
	}

	static void touch(View v, int action, long time, float x, float y) {
		MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	/** A copy of the layer's pixels. */
	static Bitmap layer(Act_KatalkSketch a, int index) {
		ImageSource.BitmapRef ref = a.paintView.layers.get(index).getSnapshot(false);
		Bitmap copy = ref.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		ref.release();
		return copy;
	}
}
