/*
 * Robolectric tests of the sketch activity when another app starts it to get an image back, either
 * through a content pick or an image-capture request. Each test builds the activity through Screen
 * with such an intent, draws a stroke by a drag, then presses send or back. It then checks the
 * result code and result data, and where the merged image went: gallery storage answered by the
 * fake media-scanner provider, a stream the caller's Uri resolves to, or an inline bitmap extra.
 * Other tests check that picker layers are saved under their own preference keys, apart from
 * normal use, and that failed saves finish canceled with a toast.
 */
package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes bitmaps hold real pixels, so the decoded-image checks compare actual
 * colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest {
	/** A capture intent whose "output" Uri the caller's provider answers with the given stream. */
	private static Intent captureInto(String name, ByteArrayOutputStream out) {
		// The shadow content resolver hands out the registered stream for this Uri, so whatever
		// the activity writes to the output Uri ends up in out.
		Uri uri = Uri.parse("content://caller.files/" + name);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(uri, out);
		return new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri);
	}

	private static void drawLine(Act_KatalkSketch a) {
		// Screen.drag turns three points into a down at (60, 60), moves through (120, 120) and
		// (180, 180), and an up at the last point, so the stroke passes through the view point
		// that assertDrawing probes.
		Screen.drag(a.paintView, 60, 60, 120, 120, 180, 180);
	}

	/** Checks the saved image holds the canvas: white background, the drawn line at view point (120, 120). */
	private static void assertDrawing(Act_KatalkSketch a, byte[] image) {
		float[] p = new float[2];
		// The saved image is in canvas pixels, not view pixels, so the probe uses the point that
		// paintView maps view point (120, 120) to.
		a.paintView.mapPoints(p, new float[]{120, 120});
		Bitmap b = BitmapFactory.decodeByteArray(image, 0, image.length);
		assertEquals(a.paintView.canvasWidth, b.getWidth());
		// A pixel near the corner, away from the stroke, must be opaque white, so the saved image
		// carries a white background rather than transparency.
		assertEquals(Color.WHITE, b.getPixel(2, 2));
		assertNotEquals(Color.WHITE, b.getPixel((int) p[0], (int) p[1]));
	}

	@Test
	public void pickSendSavesPngToGalleryAndReturnsItsUri() throws Exception {
		// Mounts external storage and registers the fake scanner under the MediaStore authority
		// with an emptied list, so the first scan answers media/1.
		Screen.mediaHost();
		ActivityController<Act_KatalkSketch> c = Screen.controller(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
		Act_KatalkSketch a = c.get();
		drawLine(a);
		// Saving instance state writes layer 1 to a file; its path is kept to check that a
		// successful send deletes it.
		c.saveInstanceState(new Bundle());
		File layerFile = new File(a.paintView.layers.get(1).filePath);
		assertTrue(layerFile.exists());

		Screen.click(a.sendButton);
		// The send completes through posts to the main looper, so the test keeps idling until the
		// activity finishes.
		Screen.until(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// media/1 is what the fake scanner answers for its first scan, so the activity must return
		// the scanner's Uri unchanged.
		assertEquals(Uri.parse("content://media/external/images/media/1"), shadowOf(a).getResultIntent().getData());
		File saved = new File(Screen.MediaScanner.scanned.get(0));
		assertTrue(saved.getParent().startsWith(Environment.getExternalStorageDirectory().getPath()));
		assertTrue(saved.getName().endsWith(".png"));
		assertDrawing(a, Files.readAllBytes(saved.toPath()));
		assertFalse(layerFile.exists());
	}

	@Test
	public void captureSendWritesPngToOutputUri() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// An upper-case ".PNG" name still selects PNG output, as the signature bytes below show.
		Act_KatalkSketch a = Screen.controller(captureInto("shot.PNG", out)).get();
		drawLine(a);
		Screen.click(a.sendButton);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		byte[] bytes = out.toByteArray();
		// 0x89 followed by 'P' is how the PNG file signature begins.
		assertEquals((byte) 0x89, bytes[0]);
		assertEquals('P', bytes[1]);
		assertDrawing(a, bytes);
	}

	@Test
	public void captureWritesJpegUnlessPngAndInlineWithoutOutput() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A ".jpg" output name gives JPEG; the canvas is left blank because only the format is
		// checked.
		Act_KatalkSketch a = Screen.controller(captureInto("shot.jpg", out)).get();
		Screen.click(a.sendButton);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		byte[] bytes = out.toByteArray();
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, bytes[0]);
		assertEquals((byte) 0xD8, bytes[1]);

		// Without EXTRA_OUTPUT the image comes back as a "data" Bitmap extra the size of the whole
		// canvas.
		a = Screen.controller(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).get();
		drawLine(a);
		Screen.click(a.sendButton);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		Bitmap data = shadowOf(a).getResultIntent().getParcelableExtra("data");
		assertEquals(a.paintView.canvasWidth, data.getWidth());
		assertEquals(a.paintView.canvasHeight, data.getHeight());
	}

	@Test
	public void pickerKeepsOwnLayerStateAndBackCancels() throws Exception {
		// A normal start (null intent) draws and saves first, leaving its layer file under
		// "layer_001_filepath"; its bytes are kept to prove the picker session leaves them alone.
		ActivityController<Act_KatalkSketch> c = Screen.controller(null);
		drawLine(c.get());
		c.saveInstanceState(new Bundle());
		SharedPreferences prefs = ImageUtils.getPrefs(c.get());
		String normalPath = prefs.getString("layer_001_filepath", null);
		byte[] normalBytes = Files.readAllBytes(new File(normalPath).toPath());

		c = Screen.controller(new Intent(Intent.ACTION_PICK).setType("image/*"));
		Act_KatalkSketch a = c.get();
		// The picker session starts blank: layer 1 is fully transparent at the spot the normal
		// session drew on.
		assertEquals(0, Screen.layer(a, 1).getPixel(120, 120));
		drawLine(a);
		c.saveInstanceState(new Bundle());
		// Picker state is stored under the same keys with a leading "_", so it never overwrites
		// the normal session's entries checked below.
		String pickerPath = prefs.getString("_layer_001_filepath", null);
		assertEquals(a.paintView.layers.get(1).filePath, pickerPath);
		assertNotEquals(normalPath, pickerPath);
		assertTrue(new File(pickerPath).exists());
		assertEquals(2, prefs.getInt("_layercount", 0));
		assertEquals(normalPath, prefs.getString("layer_001_filepath", null));
		assertTrue(java.util.Arrays.equals(normalBytes, Files.readAllBytes(new File(normalPath).toPath())));
		// After recreation the picker activity reloads its own layer file, not the normal
		// session's one.
		c.recreate();
		Screen.idle();
		a = c.get();
		assertEquals(pickerPath, a.paintView.layers.get(1).filePath);

		// In picker mode, back asks to cancel and quit, and the dialog's neutral button finishes
		// with RESULT_CANCELED.
		Screen.back(a);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_confirm_cancel_and_quit), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Screen.until(a::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void failedSavesFinishCanceled() throws Exception {
		// With storage removed, the picker's gallery save fails: it finishes canceled with the
		// storage toast and still deletes the layer file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ActivityController<Act_KatalkSketch> c = Screen.controller(new Intent(Intent.ACTION_PICK).setType("image/*"));
		Act_KatalkSketch a = c.get();
		drawLine(a);
		c.saveInstanceState(new Bundle());
		File layerFile = new File(a.paintView.layers.get(1).filePath);
		Screen.click(a.sendButton);
		Screen.until(a::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.msg_sdcard_is_not_available), ShadowToast.getTextOfLatestToast());
		assertFalse(layerFile.exists());

		a = Screen.controller(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("content://nobody/shot.png"))).get();
		Screen.click(a.sendButton);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals(a.getString(R.string.msg_failed_by_unknown_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickerIntentRules() {
		// The action matches even when written in lower case, and a null intent counts as no
		// picker.
		assertTrue(ImageUtils.isPickerIntent(new Intent("android.intent.action.get_content")));
		assertFalse(ImageUtils.isPickerIntent(new Intent(Intent.ACTION_MAIN)));
		assertFalse(ImageUtils.isPickerIntent(null));
		assertTrue(ImageUtils.isImageCaptureIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)));
		assertFalse(ImageUtils.isImageCaptureIntent(new Intent(Intent.ACTION_PICK)));
	}
}
