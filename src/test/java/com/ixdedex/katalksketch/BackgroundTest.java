/*
 * Robolectric tests of the background menu: clearing to white, choosing a palette colour, and
 * bringing a gallery picture or a camera photo through Act_CropPicture into layer 0. The setup
 * plays the host: mounted storage with write permission, gallery and camera activities the
 * PackageManager can resolve, and a HostMedia provider serving a 200x100 PNG, red on the left and
 * blue on the right. The helpers chain the flow: album or camera opens a menu item and answers it,
 * start builds the crop screen, confirm clicks and waits for its save thread, and written or
 * firstByte read the file the crop intent named as output.
 */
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
import android.provider.MediaStore;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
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
	/**
	 * PALETTE is the preset list that both the colour dialog and the crop screen's panel index
	 * into.
	 */
	static final int RED = Color.RED, BLUE = Color.BLUE, PALETTE[] = ColorPalettes.presetColors;
	Act_KatalkSketch a;

	/** The host's media store: the picture's bytes, and the row a query answers (if any). */
	public static class HostMedia extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric builds sees what each test sets; a null row
		 * makes every query return an empty cursor.
		 */
		static File file;
		static Object[] row;

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] cols, String s, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			if (row != null) c.addRow(row);
			return c;
		}
		/**
		 * Every uri opens the same file, so once file points at a missing path this throws
		 * FileNotFoundException.
		 */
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
		// Reset here because the field is static and one test fills it.
		HostMedia.row = null;
		// The authority is the host part of CONTENT.
		Robolectric.setupContentProvider(HostMedia.class, "host.media");
	}

	@Test
	public void clearBackgroundYesTurnsWhiteAndNoKeepsIt() {
		a.paintView.fillLayerZero(RED, null);
		// Negative goes first, so red is still there to be kept; the positive answer then clears
		// it to white.
		for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
			Screen.click(Screen.backgroundItem(a, 0).getButton(button));
			assertEquals(button == AlertDialog.BUTTON_POSITIVE ? Color.WHITE : RED, background(0.5f));
		}
	}

	@Test
	public void colourDialogPreviewsAppliesRemembersAndCancelPutsTheOldBack() {
		AlertDialog d = Screen.backgroundItem(a, 1);
		// The dialog previews at once: palette colour 1 is the background as soon as it opens.
		assertEquals(PALETTE[1], background(0.5f));
		Screen.pickBlock(Screen.paletteOf(d), 4);
		assertEquals(PALETTE[4], background(0.5f));
		Screen.click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(PALETTE[4], background(0.5f));

		d = Screen.backgroundItem(a, 1);
		// The reopened dialog starts on the colour last applied.
		assertEquals(4, Screen.paletteOf(d).getCSColorIndex());
		Screen.pickBlock(Screen.paletteOf(d), 7);
		assertEquals(PALETTE[7], background(0.5f));
		Screen.click(d.getButton(AlertDialog.BUTTON_NEGATIVE));
		// Cancel puts back the colour applied before, not the one previewed.
		assertEquals(PALETTE[4], background(0.5f));
	}

	@Test
	public void albumPictureGoesThroughTheCropScreenIntoTheBackground() throws Exception {
		Intent crop = album();
		assertEquals(Act_CropPicture.class.getName(), crop.getComponent().getClassName());
		assertEquals(CONTENT, crop.getData());
		// The crop screen is asked for exactly the canvas size.
		assertEquals(PaintView.canvasWidth, crop.getIntExtra("outputX", 0));
		assertEquals(PaintView.canvasHeight, crop.getIntExtra("outputY", 0));
		// The crop screen's own result code is handed back to the main activity, which then reads
		// the output into layer 0.
		shadowOf(a).receiveResult(crop, shadowOf(confirm(start(crop))).getResultCode(), null);
		assertEquals(PaintView.canvasWidth, Screen.layer(a, 0).getWidth());
		// Red at 0.3 and blue at 0.7 of the width show the picture's halves kept their sides.
		assertEquals(RED, background(0.3f));
		assertEquals(BLUE, background(0.7f));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cameraPhotoInTheTempFolderOpensTheCropScreen() throws Exception {
		Intent capture = camera();
		File photo = outputOf(capture, MediaStore.EXTRA_OUTPUT);
		// The camera is told to write into KatalkSketch/Temp on external storage.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "KatalkSketch/Temp"), photo.getParentFile());
		write(photo);
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
		// The photo's file uri becomes the data of the next crop screen.
		assertEquals(Uri.fromFile(photo), shadowOf(a).getNextStartedActivityForResult().intent.getData());
	}

	@Test
	public void cropScreenFitsZoomsMovesAndFillsWithThePaletteColour() throws Exception {
		Intent crop = album();
		Act_CropPicture c = start(crop);
		Act_CropPicture.CropView v = c.cropView;
		// shown is the picture's own 200x100 rectangle, which the view's matrix maps into view
		// coordinates below.
		RectF box = v.cropRect, shown = new RectF(0, 0, 200, 100);
		int w = crop.getIntExtra("outputX", 0), h = crop.getIntExtra("outputY", 0);
		// The crop box has the output's aspect ratio.
		assertEquals((float) w / h, box.width() / box.height(), 0.01f);
		v.getCurrentMatrix().mapRect(shown);
		// At start the picture spans the box's width and is centred on it vertically.
		assertEquals(box.width(), shown.width(), 1f);
		assertEquals(box.centerY(), shown.centerY(), 1f);

		// The chosen palette colour becomes the crop view's background, which fills output outside
		// the picture.
		Screen.pickBlock(c.colorPanels, 2);
		assertEquals(PALETTE[2], ((ColorDrawable) v.getBackground()).getColor());
		float scale = v.getScale();
		Screen.pinch(v, box.centerX(), box.centerY(), new float[]{65, 75, 85, 95, 105, 115}, new float[6]);
		// The pinch around the box centre must grow the scale by more than 30 percent.
		assertTrue(v.getScale() > scale * 1.3f);
		// A drag of 60 pixels to the right in steps of 20.
		Screen.drag(v, 160, 160, 180, 160, 200, 160, 220, 160);

		Bitmap out = BitmapFactory.decodeFile(written(crop, confirm(c)).getPath());
		assertEquals(w, out.getWidth());
		assertEquals(h, out.getHeight());
		// The top middle of the output lies outside the picture, so it holds the fill colour.
		assertEquals(PALETTE[2], out.getPixel(w / 2, 1));
		// zoomed: the picture reaches a fifth of the height; moved: its red half passes the middle
		assertEquals(BLUE, out.getPixel(w - 5, h / 5));
		assertEquals(RED, out.getPixel(w / 2 + 20, h / 2));

		c = start(crop);
		// The next crop screen starts on the palette index chosen last.
		assertEquals(2, c.colorPanels.getCSColorIndex());
		assertEquals(PALETTE[2], ((ColorDrawable) c.cropView.getBackground()).getColor());
	}

	@Test
	public void mediaStoreRowGivesFileAndOrientationAndAMissingFileFallsBackToTheUri() throws Exception {
		// A row of file path and orientation 90 makes the crop intent point at the file itself.
		HostMedia.row = new Object[]{HostMedia.file.getPath(), 90};
		Intent crop = album();
		assertEquals(Uri.fromFile(HostMedia.file), crop.getData());
		Bitmap out = BitmapFactory.decodeFile(written(crop, confirm(start(crop))).getPath());
		int w = out.getWidth(), h = out.getHeight();
		// Turned by 90, the red left half comes out on top and the blue half at the bottom.
		assertEquals(RED, out.getPixel(w / 2, h / 4));
		assertEquals(BLUE, out.getPixel(w / 2, h * 3 / 4));

		// A row whose path doesn't exist leaves the content uri in place and rotate at 0.
		HostMedia.row = new Object[]{"/gone/picture.png", 90};
		crop = album();
		assertEquals(CONTENT, crop.getData());
		assertEquals(0, crop.getIntExtra("rotate", -1));
	}

	@Test
	public void failedOrCancelledPickOrCropKeepsTheBackground() throws Exception {
		a.paintView.fillLayerZero(RED, null);
		// An OK pick with no data starts no crop screen and toasts the gallery failure.
		assertNull(albumPick(Activity.RESULT_OK, new Intent()));
		assertEquals(a.getString(R.string.msg_failed_load_from_gallery), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		// A cancelled pick is silent.
		assertNull(albumPick(Activity.RESULT_CANCELED, null));
		assertNull(ShadowToast.getTextOfLatestToast());

		Intent crop = album();
		Act_CropPicture c = start(crop);
		Screen.click(c.findViewById(R.id.btn_cancel));
		// The crop screen's cancel button ends it with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
		shadowOf(a).receiveResult(crop, Activity.RESULT_CANCELED, null);
		assertNull(ShadowToast.getTextOfLatestToast());
		// OK from a crop screen that wrote nothing
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.msg_failed_load_image), ShadowToast.getTextOfLatestToast());
		// Neither outcome touched the red background.
		assertEquals(RED, background(0.5f));
		// a picture that cannot be read: confirm saves nothing and the screen still closes
		HostMedia.file = new File(a.getCacheDir(), "gone.png");
		// new Intent(crop) keeps the extras but points the data at a uri the provider can't open,
		// since file now names a missing file.
		c = confirm(start(new Intent(crop).setData(Uri.parse(CONTENT + "/gone"))));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(c).getResultCode());
	}

	@Test
	public void cancelledPhotoIsDeletedAndTheCameraNeedsMountedStorage() throws Exception {
		Intent capture = camera();
		File photo = outputOf(capture, MediaStore.EXTRA_OUTPUT);
		write(photo);
		shadowOf(a).receiveResult(capture, Activity.RESULT_CANCELED, null);
		// A cancelled capture deletes the photo and starts no crop screen.
		assertFalse(photo.exists());
		assertNull(shadowOf(a).getNextStartedActivityForResult());

		// With storage removed the camera item starts nothing and toasts instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Screen.backgroundItem(a, 3);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(a.getString(R.string.msg_sdcard_is_not_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void cropOutputIsPngOnlyForAPngName() throws Exception {
		Intent crop = album();
		// 0x89 opens a PNG signature and 0xFF a JPEG one; a name ending in .jpg gets JPEG even
		// though it also contains .png.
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
		// Item 2 of the background menu is the gallery.
		Screen.backgroundItem(a, 2);
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf(a).receiveResult(pick, resultCode, data);
		ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
		// null when the answer started no crop screen.
		return crop == null ? null : crop.intent;
	}

	private Intent camera() {
		// Item 3 of the background menu is the camera.
		Screen.backgroundItem(a, 3);
		Intent capture = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		return capture;
	}

	private static File outputOf(Intent intent, String extra) {
		// The extra holds a file uri, whose path names the file.
		return new File(((Uri) intent.getParcelableExtra(extra)).getPath());
	}

	private static File written(Intent crop, Act_CropPicture c) {
		// A crop that saved ends with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
		return outputOf(crop, "output");
	}

	private static int firstByte(Intent crop, Act_CropPicture c) throws Exception {
		try (FileInputStream in = new FileInputStream(written(crop, c))) {
			return in.read();
		}
	}

	/** The background's pixel at that fraction of its width, half way down. */
	private int background(float fx) {
		Bitmap bg = Screen.layer(a, 0);
		// Scaling by width minus one keeps the column inside: fx 1.0 gives the last column, and
		// for a 480-wide layer fx 0.5 gives column 239.
		return bg.getPixel((int) (fx * (bg.getWidth() - 1)), (bg.getHeight() - 1) / 2);
	}

	private static Act_CropPicture start(Intent crop) {
		// setup carries the activity through create, start and resume.
		Act_CropPicture c = Robolectric.buildActivity(Act_CropPicture.class, crop).setup().get();
		Screen.idle();
		return c;
	}

	/** Confirms and waits for the save, which runs on its own thread. */
	private static Act_CropPicture confirm(Act_CropPicture c) throws Exception {
		Screen.click(c.findViewById(R.id.btn_confirm));
		// The save thread finishes the activity when done, so the test waits for that.
		Screen.until(c::isFinishing);
		return c;
	}

	private void hostApp(IntentFilter filter, String type) throws Exception {
		// Each action gives its own package name, keeping the two fake apps apart.
		ComponentName app = new ComponentName("host." + filter.getAction(0), "host.App");
		// Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so a filter without it
		// would not match.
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
		// The clip keeps the red fill to the left 100 columns.
		cv.clipRect(0, 0, 100, 100);
		cv.drawColor(RED);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
	}
}
