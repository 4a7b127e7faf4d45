/*
 * Checks, under Robolectric, what the sketch screen shows right after it starts and how it reacts
 * to the settings.json it reads at start. Each test writes that file into the app's files
 * directory before calling Screen.start, so the content must be in place before the activity is
 * created. Later starts in the same test reuse the last file written. Drawing is proven by
 * assertDraws, which drags across the canvas and then looks for any painted pixel in layer 1.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives Bitmaps real pixel data, so the getPixel checks read what was
 * actually drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startsWithWhiteBackgroundEmptyLayerAndLastDrawingBrush() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		assertTrue(pv.isSizeInitialized());
		assertEquals(pv.getWidth(), PaintView.canvasWidth);
		// Two layers at start: index 0 is the background and index 1, the selected one, takes the
		// strokes.
		assertEquals(2, pv.getLayerCount());
		assertEquals(1, pv.getCurrentLayerIdx());

		Bitmap bg = Screen.layer(a, 0);
		assertEquals(Color.WHITE, bg.getPixel(bg.getWidth() / 2, bg.getHeight() / 2));
		Bitmap paint = Screen.layer(a, 1);
		assertEquals(PaintView.canvasWidth, paint.getWidth());
		assertEquals(PaintView.canvasHeight, paint.getHeight());
		// Samples every 7th column and row; 0 is fully transparent ARGB, so the drawing layer must
		// start empty at full canvas size.
		for (int x = 0; x < paint.getWidth(); x += 7)
			for (int y = 0; y < paint.getHeight(); y += 7)
				assertEquals(0, paint.getPixel(x, y));

		// The brush at index 3 is the one selected at start, and the brushes button shows as
		// selected with it.
		assertSame(a.brushAt(3), a.currentBrush);
		assertTrue(a.brushesButton.isSelected());
	}

	/** The settings server's answer, as the settings stand-in reads it at the start. */
	private static void settings(String json) throws Exception {
		// Overwrites any earlier file, so each call replaces what the next Screen.start will read.
		Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "settings.json").toPath(), json.getBytes("UTF-8"));
	}

	private static void assertDraws(Act_KatalkSketch a) {
		// A horizontal stroke at view y 40, from x 40 through x 120 to x 200.
		Screen.drag(a.paintView, 40, 40, 120, 40, 200, 40);
		Bitmap b = Screen.layer(a, 1);
		int painted = 0;
		// Scans every column and every other row; a single non-zero pixel is enough to prove the
		// stroke reached layer 1.
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y += 2)
				painted += b.getPixel(x, y) != 0 ? 1 : 0;
		assertTrue(painted > 0);
	}

	@Test
	public void newerVersionShowsTheUpdateNoticeWithStoreAndCancel_requiredOnlyEnds() throws Exception {
		// No "required" key, so the notice offers both a store button and a cancel button.
		settings("{\"version\": 9.0, \"title\": \"New version\"}");
		Act_KatalkSketch a = Screen.start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(d).getTitle().toString());
		Screen.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), Screen.started(a, Intent.ACTION_VIEW).getData());

		// The same file again, so the notice reappears; cancelling must close it and leave the
		// screen open and drawable.
		a = Screen.start();
		d = ShadowAlertDialog.getLatestAlertDialog();
		Screen.click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
		assertFalse(d.isShowing());
		assertFalse(a.isFinishing());
		assertDraws(a);

		// With "required" true, the negative button is not visible, and the positive button ends
		// the activity.
		settings("{\"version\": 9.0, \"required\": true, \"title\": \"Required\"}");
		a = Screen.start();
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Required", shadowOf(d).getTitle().toString());
		assertNotEquals(View.VISIBLE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		Screen.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(a.isFinishing());
	}

	@Test
	public void malformedSettingsAreLogged_theAppsOwnVersionIsNoUpdate() throws Exception {
		// Not JSON: no notice is shown, and the first log entry under tag ServerSetting has ERROR
		// level, yet drawing still works.
		settings("version 9.0");
		Act_KatalkSketch a = Screen.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("ServerSetting").get(0).type);
		assertDraws(a);

		// Well-formed, but no notice appears, so version 2.32 does not count as newer.
		settings("{\"version\": 2.32, \"title\": \"New version\"}");
		Screen.start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
