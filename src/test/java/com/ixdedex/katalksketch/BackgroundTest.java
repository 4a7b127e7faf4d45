package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background button and the crop screen; the test plays the host's storage, gallery, camera and media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundTest {
	static final int RED = Color.RED, BLUE = Color.BLUE, PALETTE[] = ColorPalettes.presetColors;
	Act_KatalkSketch a;

	/** The host's media store: the picture's bytes, and the row a query answers (if any). */
	public static class HostMedia extends ContentProvider {
		static File file;
		static Object[] row;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (row != null) c.addRow(row);
			return c;
		}
		public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] args) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] args) { return 0; }
	}

	@Before
	public void hostWithStorageGalleryAndCamera() throws Throwable {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
		a = Screen.start();
		hostApp(new IntentFilter(Intent.ACTION_PICK), "image/*");
		hostApp(new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE), null);
		write(HostMedia.file = new File(a.getCacheDir(), "picture.png"));
		HostMedia.row = null;
		Robolectric.setupContentProvider(HostMedia.class, "host.media");
	}

	@Test
	public void clearBackgroundYesTurnsWhiteAndNoKeepsIt() {
		a.paintView.fillLayerZero(RED, null);
		for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			click(backgroundItem(0), button);
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? Color.WHITE : RED, background(0.5f));
		}
	}

	@Test
	public void colourDialogPreviewsAppliesRemembersAndCancelPutsTheOldBack() {
		AlertDialog d = backgroundItem(1);
		assertEquals(PALETTE[1], background(0.5f));
		pickBlock(paletteOf(d), 4);
		assertEquals(PALETTE[4], background(0.5f));
		click(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals(PALETTE[4], background(0.5f));

		d = backgroundItem(1);
		assertEquals(4, paletteOf(d).getCSColorIndex());
		pickBlock(paletteOf(d), 7);
		assertEquals(PALETTE[7], background(0.5f));
		click(d, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(PALETTE[4], background(0.5f));
	}

	@Test
	public void albumPictureGoesThroughTheCropScreenIntoTheBackground() throws Exception {
		Intent crop = album();
		assertEquals(Act_CropPicture.class.getName(), crop.getComponent().getClassName());
		assertEquals(CONTENT, crop.getData());
		assertEquals(PaintView.canvasWidth, crop.getIntExtra("outputX", 0));
		assertEquals(PaintView.canvasHeight, crop.getIntExtra("outputY", 0));
		shadowOf(a).receiveResult(crop, shadowOf(confirm(start(crop))).getResultCode(), null);
		assertEquals(PaintView.canvasWidth, Screen.layer(a, 0).getWidth());
		assertEquals(RED, background(0.3f));
		assertEquals(BLUE, background(0.7f));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoInTheTempFolderOpensTheCropScreen() throws Exception {
		Intent capture = camera();
		File photo = outputOf(capture, MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "KatalkSketch/Temp"), photo.getParentFile());
		write(photo);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(Uri.fromFile(photo), shadowOf(a).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void cropScreenFitsZoomsMovesAndFillsWithThePaletteColour() throws Exception {
		Intent crop = album();
		Act_CropPicture c = start(crop);
		Act_CropPicture.CropView v = c.cropView;
		RectF box = v.cropRect, shown = new RectF(0, 0, 200, 100);
		int w = crop.getIntExtra("outputX", 0), h = crop.getIntExtra("outputY", 0);
		assertEquals((float) w / h, box.width() / box.height(), 0.01f);
		v.getCurrentMatrix().mapRect(shown);
		assertEquals(box.width(), shown.width(), 1f);
		assertEquals(box.centerY(), shown.centerY(), 1f);

		pickBlock(c.colorPanels, 2);
		assertEquals(PALETTE[2], ((ColorDrawable) v.getBackground()).getColor());
		float scale = v.getScale();
		pinch(v, box.centerX(), box.centerY(), 130, 230);
		assertTrue(v.getScale() > scale * 1.3f);
		Screen.drag(v, 160, 160, 180, 160, 200, 160, 220, 160);

		Bitmap out = BitmapFactory.decodeFile(written(crop, confirm(c)).getPath());
		assertEquals(w, out.getWidth());
		assertEquals(h, out.getHeight());
		assertEquals(PALETTE[2], out.getPixel(w / 2, 1));
		// zoomed: the picture reaches a fifth of the height; moved: its red half passes the middle
		assertEquals(BLUE, out.getPixel(w - 5, h / 5));
		assertEquals(RED, out.getPixel(w / 2 + 20, h / 2));

		c = start(crop);
		assertEquals(2, c.colorPanels.getCSColorIndex());
		assertEquals(PALETTE[2], ((ColorDrawable) c.cropView.getBackground()).getColor());
	}

	@Test
	public void mediaStoreRowGivesFileAndOrientationAndAMissingFileFallsBackToTheUri() throws Exception {
		HostMedia.row = new Object[]{HostMedia.file.getPath(), 90};
		Intent crop = album();
		assertEquals(Uri.fromFile(HostMedia.file), crop.getData());
		Bitmap out = BitmapFactory.decodeFile(written(crop, confirm(start(crop))).getPath());
		int w = out.getWidth(), h = out.getHeight();
		assertEquals(RED, out.getPixel(w / 2, h / 4));
		assertEquals(BLUE, out.getPixel(w / 2, h * 3 / 4));

		HostMedia.row = new Object[]{"/gone/picture.png", 90};
		crop = album();
		assertEquals(CONTENT, crop.getData());
		assertEquals(0, crop.getIntExtra("rotate", -1));
	}

	@Test
	public void failedOrCancelledPickOrCropKeepsTheBackground() throws Exception {
		a.paintView.fillLayerZero(RED, null);
		assertNull(albumPick(Activity.RESULT_OK, new Intent()));
		assertEquals(a.getString(R.string.msg_failed_load_from_gallery), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		assertNull(albumPick(Activity.RESULT_CANCELED, null));
		assertNull(ShadowToast.getTextOfLatestToast());

		Intent crop = album();
		Act_CropPicture c = start(crop);
		Screen.click(c.findViewById(R.id.btn_cancel));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		shadowOf(a).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getTextOfLatestToast());
		// OK from a crop screen that wrote nothing
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.msg_failed_load_image), ShadowToast.getTextOfLatestToast());
		assertEquals(RED, background(0.5f));
	}

	@Test
	public void cancelledPhotoIsDeletedAndTheCameraNeedsMountedStorage() throws Exception {
		Intent capture = camera();
		File photo = outputOf(capture, MediaStore.EXTRA_OUTPUT);
		write(photo);
		shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
		assertFalse(photo.exists());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		backgroundItem(3);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.msg_sdcard_is_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropOutputIsPngOnlyForAPngName() throws Exception {
		Intent crop = album();
		assertEquals(0x89, firstByte(crop, confirm(start(crop))));
		crop.putExtra("output", Uri.fromFile(new File(a.getCacheDir(), "out.png.jpg")));
		assertEquals(0xFF, firstByte(crop, confirm(start(crop))));
	}

	static final Uri CONTENT = Uri.parse("content://host.media/images/1");

	private Intent album() {
		return albumPick(Activity.RESULT_OK, new Intent().setData(CONTENT));
	}

	/** Answers the gallery; the crop screen then started, if any. */
	private Intent albumPick(int resultCode, Intent data) {
		backgroundItem(2);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(a).receiveResult(pick, resultCode, data);
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		return crop == null ? null : crop.intent;
	}

	private Intent camera() {
		backgroundItem(3);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		return capture;
	}

	private static File outputOf(Intent intent, String extra) {
		return new File(((Uri) intent.getParcelableExtra(extra)).getPath());
	}

	private static File written(Intent crop, Act_CropPicture c) {
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		return outputOf(crop, "output");
	}

	private static int firstByte(Intent crop, Act_CropPicture c) throws Exception {
		try (FileInputStream in = new FileInputStream(written(crop, c))) {
			return in.read();
		}
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		Screen.idle();
	}

	private static void pinch(View v, float cx, float cy, float fromSpan, float toSpan) {
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		fingers(v, MotionEvent.ACTION_DOWN, cx, cy, 1, fromSpan);
		fingers(v, MotionEvent.ACTION_POINTER_DOWN | second, cx, cy, 2, fromSpan);
		for (int i = 1; i <= 10; i++)
			fingers(v, MotionEvent.ACTION_MOVE, cx, cy, 2, fromSpan + (toSpan - fromSpan) * i / 10);
		fingers(v, MotionEvent.ACTION_POINTER_UP | second, cx, cy, 2, toSpan);
		fingers(v, MotionEvent.ACTION_UP, cx, cy, 1, toSpan);
	}

	/** A touch event of n fingers, span apart on a level line through (cx, cy). */
	private static void fingers(View v, int action, float cx, float cy, int n, float span) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = cx + (i == 0 ? -span : span) / 2;
			coords[i].y = cy;
			coords[i].pressure = 1;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, new int[]{0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		Screen.idle();
	}

	private AlertDialog backgroundItem(int which) {
		Screen.click(a.addButton);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		Screen.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static ColorSwitchPanelSet paletteOf(AlertDialog d) {
		return (ColorSwitchPanelSet) shadowOf(d).getView();
	}

	private static void pickBlock(ColorSwitchPanelSet set, int index) {
		float x = (index + 0.5f) * set.colorPanel.getColorBlockWidth();
		Screen.touch(set.colorPanel, MotionEvent.ACTION_DOWN, 0, x, 10);
		Screen.touch(set.colorPanel, MotionEvent.ACTION_UP, 10, x, 10);
	}

	/** The background's pixel at that fraction of its width, half way down. */
	private int background(float fx) {
		Bitmap bg = Screen.layer(a, 0);
		return bg.getPixel((int) (fx * (bg.getWidth() - 1)), (bg.getHeight() - 1) / 2);
	}

	private static Act_CropPicture start(Intent crop) {
		Act_CropPicture c = Robolectric.buildActivity(Act_CropPicture.class, crop).setup().get();
		Screen.idle();
		return c;
	}

	/** Confirms and waits for the save, which runs on its own thread. */
	private static Act_CropPicture confirm(Act_CropPicture c) throws InterruptedException {
		Screen.click(c.findViewById(R.id.btn_confirm));
		for (int i = 0; i < 500 && !c.isFinishing(); i++) {
			Thread.sleep(20);
			Screen.idle();
		}
		assertTrue(c.isFinishing());
		return c;
	}

	private void hostApp(IntentFilter filter, String type) throws Exception {
		ComponentName app = new ComponentName("host." + filter.getAction(0), "host.App");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		if (type != null)
			filter.addDataType(type);
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
	}

	/** A 200x100 picture: left half red, right half blue. */
	private static void write(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		b.eraseColor(BLUE);
		Canvas cv = new Canvas(b);
		cv.clipRect(0, 0, 100, 100);
		cv.drawColor(RED);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
