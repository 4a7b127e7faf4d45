/*
 * Drives the sketch activity under Robolectric with native graphics through its buttons, panels
 * and touch gestures via the Screen helpers, then reads pixels of the layer bitmaps to check
 * brushes, brush sizes, the eraser, bucket fill, undo and redo, clearing and zooming. The pixel
 * helpers map a view point into canvas coordinates with paintView.mapPoints before reading the
 * selected layer, so checks stay valid after zoom or pan. Each test starts its own activity. A few
 * tests call the bitmap functions, the mutable image loader and QuadraticCurve directly.
 */
package com.ixdedex.katalksketch;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.ixdedex.bitmaputil.BitmapFuncLoader;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.colorpicker.QuadraticCurve;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	/** Opens the brush panel with the brushes button and picks item k. */
	private static void pick(Act_KatalkSketch a, int k) {
		// If the button is not selected yet, one click selects it, so the following click is the
		// one asserted to show the brush panel.
		if (!a.brushesButton.isSelected())
			Screen.click(a.brushesButton);
		Screen.click(a.brushesButton);
		assertEquals(View.VISIBLE, a.brushTypeLayout.getVisibility());
		Screen.click(a.brushItemViews[k]);
		assertSame(a.brushAt(k), a.currentBrush);
	}

	private static float[] line(float x0, float y0, float x1, float y1) {
		// 21 evenly spaced points stored as interleaved x, y pairs; for example line(40, 80, 280,
		// 80) gives x = 40, 52, 64 ... 280, all at y = 80.
		float[] r = new float[42];
		for (int i = 0; i <= 20; i++) {
			r[2 * i] = x0 + (x1 - x0) * i / 20;
			r[2 * i + 1] = y0 + (y1 - y0) * i / 20;
		}
		return r;
	}

	/** The pixel of the selected layer under view point (vx, vy). */
	private static int pixel(Act_KatalkSketch a, float vx, float vy) {
		float[] c = new float[2];
		a.paintView.mapPoints(c, new float[]{vx, vy});
		// The mapped point is truncated to whole pixels, so the read is the pixel whose cell holds
		// the canvas point.
		return Screen.layer(a, a.paintView.getCurrentLayerIdx()).getPixel((int) c[0], (int) c[1]);
	}

	private static boolean sameRgb(int c1, int c2) {
		// Three units per channel absorbs rounding from blending and from storing colour with
		// alpha.
		return Math.abs(Color.red(c1) - Color.red(c2)) <= 3 && Math.abs(Color.green(c1) - Color.green(c2)) <= 3
				&& Math.abs(Color.blue(c1) - Color.blue(c2)) <= 3;
	}

	/** True when the stroke across view column vx near vy holds a visible pixel of the colour. */
	private static boolean painted(Act_KatalkSketch a, float vx, float vy, int color) {
		// Scans 17 rows, vy - 8 to vy + 8, so a thin or slightly offset stroke is still found;
		// alpha of at least 0x40 skips faint edge pixels.
		for (int d = -8; d <= 8; d++) {
			int p = pixel(a, vx, vy + d);
			if (Color.alpha(p) >= 0x40 && sameRgb(p, color))
				return true;
		}
		return false;
	}

	/** Opaque-ish pixels in the canvas column under view x across the stroke at view y. */
	private static int width(Act_KatalkSketch a, float vx, float vy) {
		int n = 0;
		// Counts pixels with alpha above 128 over 141 rows, vy - 70 to vy + 70; a stroke wider
		// than that range would be under-counted.
		for (int d = -70; d <= 70; d++)
			if (Color.alpha(pixel(a, vx, vy + d)) > 128)
				n++;
		return n;
	}

	@Test
	public void eachDrawingBrushPaintsItsStrokeInTheCurrentColour() {
		Act_KatalkSketch a = Screen.start();
		int color = a.currentColor;
		// Brushes 1 to 6 each draw a horizontal stroke at their own y (40, 80 ... 240), so the
		// strokes never overlap.
		for (int k = 1; k <= 6; k++) {
			pick(a, k);
			float y = 40 * k;
			Screen.drag(a.paintView, line(40, y, 280, y));
			// The toolbar button takes the icon of the chosen brush.
			assertSame(a.brushItemViews[k].getIconDrawable(), a.brushesButton.getDrawable());
			for (float x = 80; x <= 240; x += 80)
				assertTrue("brush " + k + " at " + x, painted(a, x, y, color));
			// 20 view pixels below the centre line stays fully transparent, so no brush reaches
			// that far.
			assertEquals(0, pixel(a, 160, y + 20));
		}
		// A colour picked on the palette re-tints the drawing brush for the next stroke.
		Screen.pickBlock(a.colorPanel, 0);
		// Block 0 of the palette must differ from the starting colour, or the next check would
		// prove nothing.
		assertNotEquals(color, a.currentColor);
		Screen.drag(a.paintView, line(40, 300, 280, 300));
		assertTrue(painted(a, 160, 300, a.currentColor));
	}

	@Test
	public void brushSizeBarSetsLabelAndStrokeWidthPerBrushAlsoAfterRestart() {
		ActivityController<Act_KatalkSketch> c = Screen.controller(null);
		Act_KatalkSketch a = c.get();
		pick(a, 1);
		Screen.drag(a.paintView, line(40, 80, 280, 80));
		int before = width(a, 160, 80);
		Screen.click(a.brushSizeButton);
		assertEquals(View.VISIBLE, a.brushSizeLayout.getVisibility());
		View bar = a.brushSizeSeekBar;
		// Dragging from a quarter to 0.8 of the bar width moves the progress past 90.
		Screen.drag(bar, bar.getWidth() / 4f, bar.getHeight() / 2f, bar.getWidth() * 0.8f, bar.getHeight() / 2f);
		int progress = a.brushSizeSeekBar.getProgress();
		assertTrue(progress > 90);
		// The label shows twice the table size with one decimal in the default locale; a size of
		// 6.5 would read "13.0".
		assertEquals(String.format("%.1f", 2 * Act_KatalkSketch.BRUSH_SIZES[progress]), a.brushSizeText.getText().toString());
		Screen.drag(a.paintView, line(40, 200, 280, 200));
		// A stroke more than three times as wide as the first shows the new size reaches the
		// drawing.
		assertTrue(width(a, 160, 200) > 3 * before);

		pick(a, 3);
		// Brush 3 keeps its own progress of 30, and going back to brush 1 restores the dragged
		// value, so sizes are kept per brush.
		assertEquals(30, a.brushSizeSeekBar.getProgress());
		assertEquals(Act_KatalkSketch.BRUSH_SIZES[30], a.brushSize, 0);
		pick(a, 1);
		assertEquals(progress, a.brushSizeSeekBar.getProgress());

		// The activity goes through its full shutdown before a new one starts, so the brush and
		// its size must come back from stored state.
		c.pause().saveInstanceState(new Bundle()).stop().destroy();
		Act_KatalkSketch b = Screen.start();
		assertSame(b.brushAt(1), b.currentBrush);
		assertEquals(progress, b.brushSizeSeekBar.getProgress());
		assertEquals(Act_KatalkSketch.BRUSH_SIZES[progress], b.brushSize, 0);
	}

	@Test
	public void storedBrushSizePastTheTableIsClampedToTheLargest() {
		// Writes a progress index of 500 into the preferences, far beyond the BRUSH_SIZE_STEPS
		// entries of the table.
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("brushsizeinfo", 0);
		p.edit().putInt("progressidx0_penhands", 500).commit();
		Act_KatalkSketch a = Screen.start();
		// The stored index is clamped to the last entry rather than used past the end of the
		// array.
		assertEquals(Act_KatalkSketch.BRUSH_SIZES[Act_KatalkSketch.BRUSH_SIZE_STEPS - 1], a.brushSize, 0);
	}

	@Test
	public void eraserMakesPaintedPixelsTransparent() {
		Act_KatalkSketch a = Screen.start();
		Screen.drag(a.paintView, line(40, 150, 280, 150));
		Screen.click(a.eraserButton);
		assertTrue(a.eraserButton.isSelected());
		assertTrue(!a.brushesButton.isSelected());
		// A vertical eraser stroke at x = 160 crosses the earlier stroke at y = 150: the crossing
		// turns transparent while x = 80 keeps its paint.
		Screen.drag(a.paintView, line(160, 60, 160, 240));
		assertEquals(0, pixel(a, 160, 150));
		assertTrue(painted(a, 80, 150, a.currentColor));
	}

	@Test
	public void bucketFillFillsLikeColouredAreaAndRetapWidensTolerance() {
		Act_KatalkSketch a = Screen.start();
		int color = a.currentColor;
		pick(a, 2); // the water pen leaves a light tint, about 42 away from the white around it
		Screen.drag(a.paintView, line(40, 200, 280, 200));
		int tint = pixel(a, 160, 200);
		pick(a, 7);
		// With brush 7, a single-point drag is a tap at (160, 100) on the empty area.
		Screen.drag(a.paintView, 160, 100);
		assertEquals(color, pixel(a, 160, 100));
		// The fill reaches (20, 320) far from the tap, yet stops at the tinted stroke.
		assertEquals(color, pixel(a, 20, 320));
		assertEquals(tint, pixel(a, 160, 200));

		// Tapping the same point again widens the tolerance, so the tinted stroke is covered too.
		Screen.drag(a.paintView, 160, 100);
		assertEquals(color, pixel(a, 160, 200));
		// The retap replaced the first fill, so one undo brings back the stroke alone.
		Screen.click(a.undoButton);
		assertEquals(0, pixel(a, 160, 100));
		assertEquals(tint, pixel(a, 160, 200));
	}

	@Test
	public void undoRedoKeepTenStepsAndANewStrokeDropsRedo() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		Screen.drag(pv, line(40, 100, 280, 100));
		Screen.drag(pv, line(40, 200, 280, 200));
		Screen.click(a.undoButton);
		assertEquals(0, pixel(a, 160, 200));
		assertTrue(painted(a, 160, 100, a.currentColor));
		Screen.click(a.redoButton);
		assertTrue(painted(a, 160, 200, a.currentColor));
		Screen.click(a.undoButton);
		// After an undo, a new stroke leaves redo with nothing, so the undone second stroke stays
		// gone.
		Screen.drag(pv, line(40, 300, 280, 300));
		Screen.click(a.redoButton);
		assertEquals(0, pixel(a, 160, 200));

		Screen.click(a.clearButton);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		// Eleven vertical strokes at x = 20, 45 ... 270, then eleven undos: only ten steps are
		// kept, so the first stroke at x = 20 survives while the second at x = 45 is gone.
		for (int i = 0; i < 11; i++)
			Screen.drag(pv, line(20 + 25 * i, 100, 20 + 25 * i, 250));
		for (int i = 0; i < 11; i++)
			Screen.click(a.undoButton);
		assertTrue(painted(a, 20, 175, a.currentColor));
		assertEquals(0, pixel(a, 45, 175));
	}

	@Test
	public void clearEmptiesPaintLayersAndKeepsOrWhitensTheBackground() {
		Act_KatalkSketch a = Screen.start();
		// Picks palette block 0 in the background dialog and confirms it, giving a non-white
		// background.
		Screen.pickBlock(Screen.paletteOf(Screen.backgroundItem(a, 1)), 0);
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		int bg = Screen.layer(a, 0).getPixel(0, 0);
		assertNotEquals(Color.WHITE, bg);

		Screen.drag(a.paintView, line(40, 150, 280, 150));
		Screen.click(a.clearButton);
		// POSITIVE empties the paint layer but keeps the background colour.
		Screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, pixel(a, 160, 150));
		assertEquals(bg, Screen.layer(a, 0).getPixel(0, 0));

		Screen.drag(a.paintView, line(40, 150, 280, 150));
		Screen.click(a.clearButton);
		// NEUTRAL also turns the background white; both layers remain.
		Screen.press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, pixel(a, 160, 150));
		assertEquals(Color.WHITE, Screen.layer(a, 0).getPixel(0, 0));
		assertEquals(2, a.paintView.getLayerCount());
	}

	@Test
	public void twoFingersZoomAndPanAndTheNextStrokeLandsUnderTheFinger() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		float cx = pv.getWidth() / 2f, cy = pv.getHeight() / 2f;
		// A two-finger pinch about the view centre; the scale must end above 1.8.
		Screen.pinch(pv, cx, cy, new float[]{50, 80, 110, 140, 140, 140}, new float[]{0, 0, 0, 0, -10, -20});
		assertTrue(pv.getScale() > 1.8f);
		// The finger that went down first left no mark.
		Bitmap layer = Screen.layer(a, 1);
		assertEquals(0, layer.getPixel((int) cx - 50, (int) cy));
		// Zooming keeps the middle in place; the two-finger move then panned it.
		float[] at = new float[2];
		pv.mapPoints(at, new float[]{cx, cy});
		assertTrue(at[0] - cx > 5);

		// Taken before the stroke: the canvas point under view (100, 100) at the current zoom and
		// pan.
		pv.mapPoints(at, new float[]{100, 100});
		Screen.drag(pv, line(60, 100, 140, 100));
		assertTrue(painted(a, 100, 100, a.currentColor));
		// Canvas row 100 in that column, where the stroke would sit if view points were used
		// unmapped, stays empty.
		assertEquals(0, Screen.layer(a, 1).getPixel((int) at[0], 100));

		// Pinching in below the fitted scale springs back to it on release.
		Screen.pinch(pv, cx, cy, new float[]{140, 140, 120, 90, 65}, new float[]{0, 0, 0, 0, 0});
		// Fingers closing from 140 to 65 pinch below the fitted scale; after release the scale
		// equals getMinScale.
		assertEquals(pv.getMinScale(), pv.getScale(), 0.001f);
	}

	@Test
	public void bucketFillsAHalfTransparentStrokeOverAHiddenBackground() {
		Act_KatalkSketch a = Screen.start();
		// With the background hidden, a tap on the half-transparent stroke must still give exactly
		// the current colour there.
		a.paintView.layers.get(0).visible = false;
		a.paintView.rebuildOverlays();
		pick(a, 2);
		Screen.drag(a.paintView, line(40, 200, 280, 200));
		int alpha = Color.alpha(pixel(a, 160, 200));
		assertTrue(alpha > 0 && alpha < 255);
		pick(a, 7);
		Screen.drag(a.paintView, 160, 200);
		assertEquals(a.currentColor, pixel(a, 160, 200));
	}

	@Test
	public void pinchNearTheCanvasTopPassedDownFromTheWindowZooms() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		int[] at = new int[2];
		pv.getLocationInWindow(at);
		// The canvas starts more than 20 pixels down, so a point 15 pixels below its top lies
		// inside it; the pinch goes to the decor view and must be passed down to reach the canvas.
		assertTrue(at[1] > 20);
		Screen.pinch(a.getWindow().getDecorView(), at[0] + pv.getWidth() / 2f, at[1] + 15, new float[]{50, 80, 110, 140}, new float[]{0, 0, 0, 0});
		assertTrue(pv.getScale() > 1.5f);
	}

	@Test
	public void rebuiltHandPenKeepsNoLargeDrawingOfItsTile() {
		Act_KatalkSketch a = Screen.start();
		assertSame(a.brushAt(3), a.currentBrush);
		// r is twice brushScale, truncated; drawn is the largest multiple of r not above 60, e.g.
		// r = 7 gives 56. Keeping r below 31 makes 60 / r at least 2, so drawn spans at least two
		// tiles.
		int r = (int) (PaintView.brushScale * 2), drawn = 60 / r * r;
		assertTrue(r < 31);
		// first and last are the numbers of the two probe bitmaps, so the loop checks only the
		// numbers used in between, while the colour pick rebuilt the pen.
		int first = mutableCount();
		Screen.pickBlock(a.colorPanel, 0);
		int last = mutableCount();
		for (int k = first + 1; k < last; k++) {
			ImageManager.ImageHandle h = ImageManager.getInstance().obtainHandle("@Mutable:" + k);
			ImageSource.BitmapRef ref = h.lockForRead();
			// A null ref means nothing can be read under that key and it is skipped; the handle is
			// released either way.
			if (ref != null) {
				assertNotEquals(drawn, ref.getBitmap().getWidth());
				ref.release();
			}
			h.release();
		}
	}

	/** How many bitmaps the mutable loader has numbered so far. */
	private static int mutableCount() {
		// Creating a 1 x 1 bitmap takes the next number, which is the key's text after ':'.
		MutableLoader.MutableBitmap probe = MutableLoader.getInstance().create(ImageManager.getInstance(), 1, 1, Bitmap.Config.ARGB_8888);
		String key = probe.getSource().getKey();
		probe.release();
		return Integer.parseInt(key.substring(key.indexOf(':') + 1));
	}

	@Test
	public void stampWhollyLeftOfTheLayerDrawsNothing() {
		Bitmap dst = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888), stamp = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		stamp.eraseColor(Color.RED);
		// An 8-wide stamp at x = -9 covers columns -9 to -2, all left of column 0, for both
		// drawing functions.
		BitmapFuncLoader.instance.DrawBitmapAlphaMax(dst, stamp, -9, 0);
		BitmapFuncLoader.instance.DrawBitmapValueMax(dst, stamp, -9, 0);
		assertEquals(0, dst.getPixel(0, 0));
	}

	@Test
	public void quadraticCurvePassesThroughItsThreeValues() {
		QuadraticCurve c = new QuadraticCurve();
		// The coefficients 0, 10 and 40 are the curve's values at 0, 0.5 and 1.
		c.setCoefficients(0, 10, 40);
		assertEquals(0, c.evaluate(0), 0.001f);
		assertEquals(10, c.evaluate(0.5f), 0.001f);
		assertEquals(40, c.evaluate(1), 0.001f);
	}
}
