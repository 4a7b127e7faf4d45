/*
 * Opens the layer panel from the layers button and checks its rows, buttons, opacity bar and
 * visibility boxes against the PaintView's layer list, the layer bitmaps, the merged preview and
 * what the window shows. Layer 0 is the background and rows run from the top layer down, so row
 * turns a layer index into its child. Lines are drawn black over a white background and pixels are
 * compared by red: 0 where the line fully shows, 255 for plain white, values between for half
 * opacity.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerPanelTest {
	private static LayerPanelView open(Act_KatalkSketch a) {
		Screen.click(a.layersButton);
		// The panel must be the only child of optionFullLayout; tests count children there to tell
		// whether the panel is open.
		assertEquals(1, a.optionFullLayout.getChildCount());
		return (LayerPanelView) a.optionFullLayout.getChildAt(0);
	}

	/** The row of layer i: rows run from the top layer down. */
	private static View row(LayerPanelView p, int i) {
		// With two layers, layer 0 is child 1 and layer 1 is child 0.
		return p.layerContainer.getChildAt(p.layerContainer.getChildCount() - 1 - i);
	}

	private static String label(LayerPanelView p, int i) {
		return ((TextView) row(p, i).findViewById(R.id.tv_layer_alpha)).getText().toString();
	}

	/** The visibility of the move-up, move-down and merge-down buttons. */
	private static void buttons(LayerPanelView p, int up, int down, int merge) {
		assertEquals(up, p.btnMoveUp.getVisibility());
		assertEquals(down, p.btnMoveDown.getVisibility());
		assertEquals(merge, p.btnMergeDown.getVisibility());
	}

	private static View ok(LayerPanelView p) {
		ArrayList<View> found = new ArrayList<View>();
		// Finds the confirm button by its text; exactly one match is required.
		p.bottomOptions.findViewsWithText(found, p.getResources().getString(R.string.confirm), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** Red of the pixel of b at the canvas point (x, y) of a w x h canvas. */
	private static int red(Bitmap b, float x, float y, int w, int h) {
		// Scales canvas coordinates to the bitmap's size, e.g. a bitmap a quarter as wide as the
		// canvas reads column x / 4.
		return Color.red(b.getPixel((int) (x * b.getWidth() / w), (int) (y * b.getHeight() / h)));
	}

	/** Draws a black line from (x0, y) to (x1, y) on the canvas view; returns its middle in canvas points. */
	private static float[] line(PaintView pv, float x0, float x1, float y) {
		// Black makes red read 0 where the line is opaque; the drag passes through the midpoint,
		// which is then mapped to canvas coordinates for pixel reads.
		pv.parentActivity.setColor(Color.BLACK);
		Screen.drag(pv, x0, y, (x0 + x1) / 2, y, x1, y);
		float[] c = new float[2];
		pv.mapPoints(c, new float[] { (x0 + x1) / 2, y });
		return c;
	}

	private static int alpha(Act_KatalkSketch a, int i, float[] c) {
		return Color.alpha(Screen.layer(a, i).getPixel((int) c[0], (int) c[1]));
	}

	/** Red of the canvas point (x, y) of the view as the window shows it (rendered as on a device). */
	private static int onScreen(Act_KatalkSketch a, int x, int y) {
		View d = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		// The callback asserts the copy succeeded; Screen.idle runs the main looper so the copy is
		// done before b is read.
		PixelCopy.request(a.getWindow(), b, r -> assertEquals(PixelCopy.SUCCESS, r), new Handler(Looper.getMainLooper()));
		Screen.idle();
		int[] at = new int[2];
		a.paintView.getLocationInWindow(at);
		// The canvas offset inside the window turns view coordinates into window pixels.
		return Color.red(b.getPixel(at[0] + x, at[1] + y));
	}

	@Test
	public void opensWithRowsTopFirstAndMergedPreview() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		int w = PaintView.canvasWidth, h = PaintView.canvasHeight;
		float[] c = line(pv, 20, pv.getWidth() - 20, pv.getHeight() / 2);
		LayerPanelView p = open(a);

		assertEquals(2, p.layerContainer.getChildCount());
		// After a fresh start layer 1 is selected, and only row 0 carries the background mark.
		assertTrue(row(p, 1).isSelected());
		assertFalse(row(p, 0).isSelected());
		assertEquals(View.GONE, row(p, 1).findViewById(R.id.tv_mark_bg).getVisibility());
		assertEquals(View.VISIBLE, row(p, 0).findViewById(R.id.tv_mark_bg).getVisibility());
		assertEquals("100%", label(p, 1));
		assertTrue(((CheckBox) row(p, 1).findViewById(R.id.cb_visiblity)).isChecked());
		Bitmap thumb = Screen.render(row(p, 1).findViewById(R.id.iv_thumbnail));
		assertTrue(red(thumb, c[0], c[1], w, h) < 100);

		// the preview: the white background below and the drawn layer
		Bitmap m = Screen.render(p.mergedThumbnail);
		assertTrue(red(m, c[0], c[1], w, h) < 100);
		// A third of the way down to the line, the preview is pure white from the background.
		assertEquals(255, red(m, c[0], c[1] / 3, w, h));
		// with the background selected the drawn layer is among those above
		Screen.click(row(p, 0));
		// Choosing row 0 selects layer 0, and the preview still shows the line above it.
		assertEquals(0, pv.getCurrentLayerIdx());
		m = Screen.render(p.mergedThumbnail);
		assertTrue(red(m, c[0], c[1], w, h) < 100);
		assertEquals(255, red(m, c[0], c[1] / 3, w, h));
	}

	@Test
	public void addAndCopyGoAboveTheSelectedLayerAndTakeTheDrawing() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		float[] c1 = line(pv, 20, pv.getWidth() - 20, 60);
		LayerPanelView p = open(a);
		Screen.click(p.btnNewLayer);
		// The new layer goes to index 2, above the selected one, becomes selected and is empty
		// where the first line is.
		assertEquals(3, pv.getLayerCount());
		assertEquals(2, pv.getCurrentLayerIdx());
		assertEquals(3, p.layerContainer.getChildCount());
		assertTrue(row(p, 2).isSelected());
		assertEquals(0, alpha(a, 2, c1));
		Screen.click(ok(p));
		assertEquals(0, a.optionFullLayout.getChildCount());

		float[] c2 = line(pv, 20, pv.getWidth() - 20, 200);
		// The second line lands only in the new layer; on screen both lines read black, so both
		// layers show.
		assertEquals(255, alpha(a, 2, c2));
		assertEquals(0, alpha(a, 1, c2));
		assertEquals(0, onScreen(a, pv.getWidth() / 2, 60));
		assertEquals(0, onScreen(a, pv.getWidth() / 2, 200));

		// copy of the first paint layer, above it
		p = open(a);
		Screen.click(row(p, 1));
		Layer first = pv.layers.get(1);
		// Copying layer 1 inserts the copy at index 2 and selects it; the original object stays at
		// 1 and the former layer 2 moves to 3 with the second line.
		Screen.click(p.btnCopyLayer);
		assertEquals(4, pv.getLayerCount());
		assertEquals(2, pv.getCurrentLayerIdx());
		assertSame(first, pv.layers.get(1));
		assertNotSame(first, pv.layers.get(2));
		assertEquals(255, alpha(a, 2, c1));
		assertEquals(0, alpha(a, 2, c2));
		assertEquals(255, alpha(a, 3, c2));
		assertTrue(row(p, 2).isSelected());
	}

	/** Picks the third palette colour for the background in the BG dialog. */
	private static int colourBackground(Act_KatalkSketch a) {
		// Palette block 2, confirmed with POSITIVE; pixel (0, 0) of layer 0 then holds the new
		// colour.
		Screen.pickBlock(Screen.paletteOf(Screen.backgroundItem(a, 1)), 2);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		return Screen.layer(a, 0).getPixel(0, 0);
	}

	@Test
	public void removeKeepsTheBackgroundWhiteAndOnePaintLayer() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		int bg = colourBackground(a);
		assertNotEquals(Color.WHITE, bg);
		float[] c = line(pv, 20, pv.getWidth() - 20, 60);
		LayerPanelView p = open(a);

		// the background can be copied into a paint layer, then removing it makes it white
		Screen.click(row(p, 0));
		// Copying the background gives a paint layer at index 1 filled with its colour.
		Screen.click(p.btnCopyLayer);
		assertEquals(3, pv.getLayerCount());
		assertEquals(bg, Screen.layer(a, 1).getPixel(5, 5));
		Screen.click(row(p, 0));
		Screen.click(p.btnRemoveLayer);
		// While the removal dialog shows, the button is disabled; NEGATIVE keeps the background
		// and enables the button again.
		assertFalse(p.btnRemoveLayer.isEnabled());
		Screen.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(bg, Screen.layer(a, 0).getPixel(0, 0));
		assertTrue(p.btnRemoveLayer.isEnabled());
		Screen.click(p.btnRemoveLayer);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Removing the background drops no layer: the count stays 3, layer 0 turns white and keeps
		// its mark.
		assertEquals(3, pv.getLayerCount());
		assertEquals(Color.WHITE, Screen.layer(a, 0).getPixel(0, 0));
		assertEquals(View.VISIBLE, row(p, 0).findViewById(R.id.tv_mark_bg).getVisibility());

		Screen.click(row(p, 1));
		Screen.click(p.btnRemoveLayer);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Removing the copy brings the first line back to index 1.
		assertEquals(2, pv.getLayerCount());
		assertEquals(255, alpha(a, 1, c));
		// the last paint layer goes, an empty one takes its place
		Screen.click(p.btnRemoveLayer);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Count and selection stay at 2 and 1, and the new layer 1 lacks the line.
		assertEquals(2, pv.getLayerCount());
		assertEquals(1, pv.getCurrentLayerIdx());
		assertEquals(0, alpha(a, 1, c));
		assertEquals(2, p.layerContainer.getChildCount());
		assertTrue(row(p, 1).isSelected());
	}

	@Test
	public void moveAndMergeDownNeverReachTheBackground() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		float[] c1 = line(pv, 20, pv.getWidth() - 20, 60);
		LayerPanelView p = open(a);
		Screen.click(p.btnNewLayer);
		Screen.back(a);
		float[] c2 = line(pv, 20, pv.getWidth() - 20, 200);
		p = open(a);
		Layer lower = pv.layers.get(1), upper = pv.layers.get(2);
		// With the top layer selected, up is hidden while down and merge show.
		buttons(p, View.INVISIBLE, View.VISIBLE, View.VISIBLE);

		Screen.click(p.btnMoveDown);
		assertSame(upper, pv.layers.get(1));
		assertSame(lower, pv.layers.get(2));
		assertEquals(1, pv.getCurrentLayerIdx());
		assertTrue(row(p, 1).isSelected());
		// Layer 1 is the lowest paint layer, so down and merge hide and neither can reach the
		// background.
		buttons(p, View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
		Screen.click(p.btnMoveUp);
		assertSame(lower, pv.layers.get(1));
		assertSame(upper, pv.layers.get(2));
		assertEquals(2, pv.getCurrentLayerIdx());

		// a half-transparent upper layer is merged as it shows
		Screen.drag(p.alphaSeekBar, p.alphaSeekBar.getWidth() - 1, p.alphaSeekBar.getHeight() / 2, p.alphaSeekBar.getWidth() / 2, p.alphaSeekBar.getHeight() / 2);
		Screen.click(p.btnMergeDown);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, pv.getLayerCount());
		assertEquals(1, pv.getCurrentLayerIdx());
		assertEquals(255, alpha(a, 1, c1));
		int merged = alpha(a, 1, c2);
		// Merged alpha between 100 and 160 means the half opacity went into the pixels, while the
		// merged layer's own opacity is back at 255.
		assertTrue(merged > 100 && merged < 160);
		assertEquals(255, pv.layers.get(1).opacity);
		assertEquals(2, p.layerContainer.getChildCount());
		Screen.click(row(p, 0));
		// With the background selected, all three buttons hide.
		buttons(p, View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
	}

	@Test
	public void opacityBarAndVisibilityBoxReachRowPreviewAndCanvas() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		int w = PaintView.canvasWidth, h = PaintView.canvasHeight, x = pv.getWidth() / 2, y = pv.getHeight() / 2;
		float[] c = line(pv, 20, pv.getWidth() - 20, y);
		// Red 0 on screen: the line shows fully black before any change.
		assertEquals(0, onScreen(a, x, y));
		LayerPanelView p = open(a);
		View bar = p.alphaSeekBar;
		Screen.drag(bar, bar.getWidth() - 1, bar.getHeight() / 2, bar.getWidth() / 2, bar.getHeight() / 2);
		int op = pv.layers.get(1).opacity;
		// Half the bar gives an opacity of 110 to 145 out of 255.
		assertTrue(op > 110 && op < 145);
		// Integer percent, e.g. opacity 128 gives 128 * 100 / 255 = 50, shown as "50%".
		assertEquals(op * 100 / 255 + "%", label(p, 1));
		assertEquals(op / 255f, row(p, 1).findViewById(R.id.iv_thumbnail).getAlpha(), 0.01f);
		int r = red(Screen.render(p.mergedThumbnail), c[0], c[1], w, h);
		// Black at about half opacity over white gives red between 90 and 160, in the preview and
		// then on screen.
		assertTrue(r > 90 && r < 160);
		Screen.click(ok(p));
		r = onScreen(a, x, y);
		assertTrue(r > 90 && r < 160);

		// a hidden layer leaves the preview and the canvas
		p = open(a);
		// Reopening shows the stored opacity on the bar.
		assertEquals(op, p.alphaSeekBar.getProgress());
		Screen.click(row(p, 1).findViewById(R.id.cb_visiblity));
		assertFalse(pv.layers.get(1).visible);
		// Unticking hides layer 1, so the preview and then the canvas read white.
		assertEquals(255, red(Screen.render(p.mergedThumbnail), c[0], c[1], w, h));
		Screen.back(a);
		assertEquals(0, a.optionFullLayout.getChildCount());
		assertEquals(255, onScreen(a, x, y));
		p = open(a);
		Screen.click(row(p, 1).findViewById(R.id.cb_visiblity));
		Screen.back(a);
		// Ticking the box again brings back the half-grey canvas pixel.
		r = onScreen(a, x, y);
		assertTrue(r > 90 && r < 160);
	}

	@Test
	public void okAndBackCloseUnlessTheBackgroundIsSelected() {
		Act_KatalkSketch a = Screen.start();
		LayerPanelView p = open(a);
		Screen.click(row(p, 0));
		View ok = ok(p);
		Screen.click(ok);
		// OK with the background selected shows a notice and leaves the panel open.
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(a.getString(R.string.msg_cant_select_bglayer), shadowOf(notice).getMessage().toString());
		assertEquals(1, a.optionFullLayout.getChildCount());
		notice.dismiss();
		Screen.back(a);
		// Back also brings up a new notice, and the panel still stays.
		assertNotSame(notice, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(1, a.optionFullLayout.getChildCount());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		Screen.click(row(p, 1));
		Screen.back(a);
		assertEquals(0, a.optionFullLayout.getChildCount());
		assertEquals(1, a.paintView.getCurrentLayerIdx());
		// The latest dialog is still the one dismissed above, so closing with a paint layer
		// selected showed no notice.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		open(a);
		Screen.click(ok((LayerPanelView) a.optionFullLayout.getChildAt(0)));
		// Reopened with a paint layer selected, OK closes the panel.
		assertEquals(0, a.optionFullLayout.getChildCount());
	}
}
