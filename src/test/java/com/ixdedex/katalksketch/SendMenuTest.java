/*
 * Robolectric tests of the send menu and of the state the activity keeps across starts. Fake apps
 * that accept images through ACTION_SEND are installed via the shadow package manager. Each test
 * opens the menu with the send button, clicks items by position, and checks the resulting toasts,
 * dialogs, started intents, saved files and calls to the fake media scanner. Other tests check
 * that temp save and recreation restore layers, brush, colour and size; the order in which back
 * closes things; and the start-up permission request together with the cpm counters.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode gives real pixels for the image comparisons.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SendMenuTest {
	/** An installed app whose activity takes images by ACTION_SEND. */
	private static void shareApp(Act_KatalkSketch a, String pkg, String label) throws Exception {
		ShadowPackageManager pm = shadowOf(a.getPackageManager());
		// The app's own package is already installed, so only its activity and filter are added;
		// this lets a test check that the menu leaves the app itself out.
		if (!pkg.equals(a.getPackageName())) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = pkg;
			pi.applicationInfo = new ApplicationInfo();
			pi.applicationInfo.packageName = pkg;
			pi.applicationInfo.nonLocalizedLabel = label;
			pm.installPackage(pi);
		}
		ComponentName cn = new ComponentName(pkg, pkg + ".Share");
		pm.addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addDataType("image/*");
		pm.addIntentFilterForActivity(cn, f);
	}

	private static AlertDialog sendMenu(Act_KatalkSketch a) {
		Screen.click(a.sendButton);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Clicks a list item of the dialog by position, then idles so the handler's posts run.
	 */
	private static void pick(AlertDialog d, int item) {
		shadowOf(d).clickOnItem(item);
		Screen.idle();
	}

	private static List<String> items(AlertDialog d) {
		ListAdapter l = d.getListView().getAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++)
			r.add(l.getItem(i).toString());
		return r;
	}

	/** The same picture, each channel within 2 (a PNG round trip may round partly clear pixels). */
	private static boolean near(Bitmap x, Bitmap y) {
		// Pictures of different sizes fail at once; otherwise each pixel is compared byte by byte
		// at shifts 0, 8, 16 and 24. For example, 0x80FF0000 and 0x81FE0000 pass with every
		// difference at most 1, while 0x80FF0000 and 0x80FC0000 fail because one channel differs
		// by 3.
		if (x.getWidth() != y.getWidth() || x.getHeight() != y.getHeight())
			return false;
		for (int i = 0; i < x.getWidth(); i++)
			for (int j = 0; j < x.getHeight(); j++)
				for (int sh = 0; sh < 32; sh += 8)
					if (Math.abs((x.getPixel(i, j) >>> sh & 255) - (y.getPixel(i, j) >>> sh & 255)) > 2)
						return false;
		return true;
	}

	private static Bitmap png(File f) throws Exception {
		byte[] b = Files.readAllBytes(f.toPath());
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	@Test
	public void saveToGalleryWritesDatedPngScansItAndSaysSo() throws Exception {
		Screen.mediaHost();
		Act_KatalkSketch a = Screen.start();
		// A diagonal stroke from (50, 50) to (150, 150) on layer 1; menu item 0 is the gallery
		// save.
		Screen.drag(a.paintView, 50, 50, 150, 150);
		pick(sendMenu(a), 0);
		Screen.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.msg_success_saved_gallery), ShadowToast.getTextOfLatestToast());
		// The gallery save goes to KatalkSketch/KatalkSketch under external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "KatalkSketch/KatalkSketch");
		String[] files = dir.list();
		assertEquals(1, files.length);
		// Fourteen digits beginning with 20, then ".png".
		assertTrue(files[0], files[0].matches("20\\d{12}\\.png"));
		File f = new File(dir, files[0]);
		// Exactly one scan is expected, and it must be of the saved file's absolute path.
		assertEquals(Arrays.asList(f.getAbsolutePath()), Screen.MediaScanner.scanned);
		Bitmap merged = png(f), drawn = Screen.layer(a, 1);
		assertEquals(PaintView.canvasWidth, merged.getWidth());
		assertEquals(0xffffffff, merged.getPixel(10, 10));
		// Walks the diagonal to the first fully opaque stroke pixel, because partly clear edge
		// pixels blend with the white background and would differ; an opaque pixel must come
		// through unchanged.
		int x = 50;
		while (x < 150 && drawn.getPixel(x, x) >>> 24 != 255)
			x++;
		assertEquals(drawn.getPixel(x, x), merged.getPixel(x, x));
		// One gallery save shows the interstitial exactly once.
		assertEquals(1, a.cpmShowCount);
	}

	@Test
	public void withoutMountedStorageSavingAndSendingFail() throws Exception {
		Act_KatalkSketch a = Screen.start();
		final AlertDialog menu = sendMenu(a);
		pick(menu, 0);
		// The failure dialog appears after the menu, so the test waits until the latest dialog is
		// no longer the menu.
		Screen.until(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		assertEquals(a.getString(R.string.msg_sdcard_is_not_available), ShadowToast.getTextOfLatestToast());
		assertEquals(a.getString(R.string.msg_failed_saved_gallery), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		ShadowToast.reset();
		// One chat package installed puts its entry at item 2; sending through it must fail the
		// same way.
		shareApp(a, "jp.naver.line.android", "LINE");
		pick(sendMenu(a), 2);
		final String failed = a.getString(R.string.msg_failed_sending);
		Screen.until(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		Intent i;
		// Drains every started activity and requires that none of them is an ACTION_SEND.
		while ((i = shadowOf(a).getNextStartedActivity()) != null)
			assertNotEquals(Intent.ACTION_SEND, i.getAction());
	}

	@Test
	public void tempSaveShowsTheSameLayersAndChoicesOnTheNextStart() throws Exception {
		Act_KatalkSketch a = Screen.start();
		// Stroke on layer 1, new layer 2 with its own stroke, then layer 1 hidden, layer 2 at
		// opacity 100, palette block 5, brush 1 and a size set by dragging the seek bar to half
		// its width.
		Screen.drag(a.paintView, 40, 40, 120, 40);
		a.paintView.addLayer(1);
		Screen.drag(a.paintView, 40, 100, 120, 100);
		a.paintView.layers.get(1).visible = false;
		a.paintView.layers.get(2).opacity = 100;
		Screen.pickBlock(a.colorPanel, 5);
		Screen.click(a.brushesButton);
		Screen.click(a.brushItemViews[1]);
		Screen.click(a.brushSizeButton);
		Screen.drag(a.brushSizeSeekBar, 10, 10, a.brushSizeSeekBar.getWidth() / 2, 10);
		// The size is read after the drag, so the restore check needs no fixed value.
		int size = a.currentBrushSize.progressIndex;
		assertTrue(size > 30);

		pick(sendMenu(a), 1);
		Screen.until(() -> ShadowToast.getLatestToast() != null);
		assertEquals(a.getString(R.string.msg_success_saved_temp), ShadowToast.getTextOfLatestToast());
		assertEquals(1, a.cpmShowCount);

		// A fresh normal start must reload what temp save stored: three layers with index 2
		// current, the visibility and opacity, the brush, colour, palette index and size.
		Act_KatalkSketch b = Screen.start();
		assertEquals(3, b.paintView.getLayerCount());
		assertEquals(2, b.paintView.getCurrentLayerIdx());
		assertFalse(b.paintView.layers.get(1).visible);
		assertTrue(b.paintView.layers.get(2).visible);
		assertEquals(100, b.paintView.layers.get(2).opacity);
		assertSame(b.brushAt(1), b.currentBrush);
		assertEquals(a.currentColor, b.currentColor);
		assertEquals(5, b.colorPanel.getCSColorIndex());
		assertEquals(size, b.currentBrushSize.progressIndex);
		assertEquals(size, b.brushSizeSeekBar.getProgress());
		// The layers are compared with tolerance because they pass through a PNG round trip.
		for (int i = 0; i < 3; i++)
			assertTrue("layer " + i, near(Screen.layer(a, i), Screen.layer(b, i)));
	}

	@Test
	public void recreatedInstanceShowsTheLayers() throws Exception {
		ActivityController<Act_KatalkSketch> c = Screen.controller(null);
		Act_KatalkSketch a = c.get();
		Screen.drag(a.paintView, 40, 40, 120, 40);
		a.paintView.layers.get(1).opacity = 77;
		Bitmap drawn = Screen.layer(a, 1);
		// Recreation must bring back layer 1's opacity and its pixels.
		c.recreate();
		Screen.idle();
		Act_KatalkSketch b = c.get();
		assertNotSame(a, b);
		assertEquals(77, b.paintView.layers.get(1).opacity);
		assertTrue(near(drawn, Screen.layer(b, 1)));
	}

	@Test
	public void lineAndKakaoTalkOnlyWhenInstalledAndSentStraightToThem() throws Exception {
		Screen.mediaHost();
		Act_KatalkSketch a = Screen.start();
		List<String> items = items(sendMenu(a));
		assertEquals(Arrays.asList(a.getString(R.string.send_to_gallery), a.getString(R.string.send_to_savetemp),
				a.getString(R.string.send_to_otherapps)), items);

		shareApp(a, "jp.naver.line.android", "LINE");
		shareApp(a, "com.example.other", "Other");
		AlertDialog d = sendMenu(a);
		assertEquals(a.getString(R.string.send_to_line), items(d).get(2));
		assertEquals(4, items(d).size());
		pick(d, 2);
		Intent sent = Screen.started(a, Intent.ACTION_SEND);
		assertEquals(new ComponentName("jp.naver.line.android", "jp.naver.line.android.Share"), sent.getComponent());
		assertEquals(Uri.parse("content://media/external/images/media/1"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(Screen.MediaScanner.scanned.get(0).endsWith("/KatalkSketch/KatalkSketch/temp.png"));

		// A second chat package adds its own entry at position 3, and picking it targets that
		// package directly.
		shareApp(a, "com.kakao.talk", "KakaoTalk");
		d = sendMenu(a);
		assertEquals(a.getString(R.string.send_to_kakaotalk), items(d).get(3));
		pick(d, 3);
		assertEquals("com.kakao.talk", Screen.started(a, Intent.ACTION_SEND).getComponent().getPackageName());
	}

	@Test
	public void otherAppsListsSendTargetsInRegistryOrderAndSendsTheChosenOne() throws Exception {
		Screen.mediaHost();
		Act_KatalkSketch a = Screen.start();
		shareApp(a, "com.example.other", "Other");
		shareApp(a, "com.twitter.android", "Twitter");
		shareApp(a, "jp.naver.line.android", "LINE");
		shareApp(a, "com.kakao.talk", "KakaoTalk");
		shareApp(a, "com.kakao.story", "Story");
		shareApp(a, a.getPackageName(), "Self");
		pick(sendMenu(a), 4);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList("Story", "Twitter", "Other"), items(chooser));
		pick(chooser, 1);
		Intent sent = Screen.started(a, Intent.ACTION_SEND);
		assertEquals("com.twitter.android", sent.getComponent().getPackageName());
		assertEquals(Uri.parse("content://media/external/images/media/1"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void backClosesBrushPanelThenToolThenAsksToQuit() throws Exception {
		final Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushesButton);
		assertEquals(View.VISIBLE, a.brushTypeLayout.getVisibility());
		Screen.back(a);
		assertEquals(View.INVISIBLE, a.brushTypeLayout.getVisibility());
		Screen.click(a.brushesButton);
		Screen.click(a.brushItemViews[9]);
		assertSame(a.brushAt(9), a.currentBrush);
		Screen.back(a);
		assertSame(a.brushAt(3), a.currentBrush);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Screen.back(a);
		AlertDialog q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.msg_confirm_quit), shadowOf(q).getMessage());
		assertEquals(a.getString(R.string.btn_give_a_rating), q.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		Screen.click(q.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent store = Screen.started(a, Intent.ACTION_VIEW);
		assertEquals(Uri.parse("market://details?id=" + a.getPackageName()), store.getData());

		// The second quit prompt shows "yes" and hides its neutral button; confirming it finishes
		// the activity and leaves layer 1's pixels in its file, including a stroke drawn while the
		// prompt was open.
		Screen.back(a);
		q = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.yes), q.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertNotEquals(View.VISIBLE, q.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		Screen.drag(a.paintView, 40, 40, 120, 40);
		Screen.click(q.getButton(AlertDialog.BUTTON_POSITIVE));
		Screen.until(() -> a.isFinishing());
		assertTrue(near(Screen.layer(a, 1), png(new File(a.paintView.layers.get(1).filePath))));
	}

	@Test
	public void startAsksForStorageCompletesInitAndClearAsksForInterstitial() throws Exception {
		Act_KatalkSketch a = Screen.start();
		ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
		assertArrayEquals(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, p.requestedPermissions);
		assertTrue(a.cpmInitialized);
		assertEquals(0, a.cpmShowCount);
		Screen.click(a.clearButton);
		Screen.click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(1, a.cpmShowCount);
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void koreanDeviceSeesTheNoticeBeforeTheRequest() throws Exception {
		Act_KatalkSketch a = Screen.start();
		assertNull(shadowOf(a).getLastRequestedPermission());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(notice).isCancelable());
		Screen.click(notice.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(12345, shadowOf(a).getLastRequestedPermission().requestCode);
	}
}
