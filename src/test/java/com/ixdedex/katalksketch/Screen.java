package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedex.halib.img.ImageSource;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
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

	/** Presses a button of the dialog on show. */
	static void press(int which) {
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(which));
	}

	static void key(Act_KatalkSketch a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	static void back(Act_KatalkSketch a) {
		key(a, KeyEvent.KEYCODE_BACK);
	}

	/** Runs what threads post to the main looper until done holds. */
	static void until(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			idle();
		}
	}

	/** The next activity started with the given action (the start's permission request is passed over). */
	static Intent started(Act_KatalkSketch a, final String action) throws Exception {
		final ShadowActivity sa = shadowOf(a);
		final Intent[] r = new Intent[1];
		until(() -> (r[0] = sa.getNextStartedActivity()) != null && action.equals(r[0].getAction()));
		return r[0];
	}

	/** Opens item which of the background menu (clear, colour, album, camera); the dialog then on show. */
	static AlertDialog backgroundItem(Act_KatalkSketch a, int which) {
		click(a.addButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static ColorSwitchPanelSet paletteOf(AlertDialog d) {
		return (ColorSwitchPanelSet) shadowOf(d).getView();
	}

	/** A tap on the middle of the palette strip's block i. */
	static void pickBlock(ColorSwitchPanelSet set, int i) {
		int bw = set.colorPanel.getColorBlockWidth();
		long t = SystemClock.uptimeMillis();
		touch(set.colorPanel, MotionEvent.ACTION_DOWN, t, i * bw + bw / 2, bw / 2);
		touch(set.colorPanel, MotionEvent.ACTION_UP, t + 50, i * bw + bw / 2, bw / 2);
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

	/**
	 * Two fingers on v, level through (cx, cy) and spans[k] either side of it, moved by shifts[k]:
	 * they go down with the first and move through the rest.
	 */
	static void pinch(View v, float cx, float cy, float[] spans, float[] shifts) {
		long t = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			pc[i].pressure = 1;
		}
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int s = 0; s <= spans.length; s++) {
			int k = Math.min(s, spans.length - 1);
			pc[0].x = cx - spans[k] + shifts[k];
			pc[1].x = cx + spans[k] + shifts[k];
			pc[0].y = pc[1].y = cy;
			if (s == 0)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
			int action = s == 0 ? MotionEvent.ACTION_POINTER_DOWN | second
					: s == spans.length ? MotionEvent.ACTION_POINTER_UP | second : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * s, action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * spans.length + 20, MotionEvent.ACTION_UP, 1, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		for (int i = 0; i < 20; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	static Bitmap render(View v) {
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	/** The host's media scanner: answers the scan of a path with a content Uri numbered in scan order. */
	public static class MediaScanner extends ContentProvider {
		static final List<String> scanned = new ArrayList<String>();
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + scanned.size()));
			return b;
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Mounted storage and the host's media scanner. */
	static void mediaHost() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MediaScanner.scanned.clear();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	/** A copy of the layer's pixels. */
	static Bitmap layer(Act_KatalkSketch a, int index) {
		ImageSource.BitmapRef ref = a.paintView.layers.get(index).getSnapshot(false);
		Bitmap copy = ref.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		ref.release();
		return copy;
	}
}
