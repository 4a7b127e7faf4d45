/*
 * Robolectric tests of colour choice on the main screen: the palette panel, its switch button
 * cycling 1, 2, 3 and E, the menu key jumping to E and back, the HSV picker, the eyedropper, and
 * what of these returns at the next start. tap, clickText and openHsv drive the views; paint draws
 * straight into layer 1's bitmap so the eyedropper has pixels to sample; shown reads the picker's
 * current-colour swatch.
 */
package com.ixdedex.katalksketch;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTest {
	/**
	 * A down and an up 50 ms apart at one point, with no move between.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		Screen.touch(v, MotionEvent.ACTION_DOWN, t, x, y);
		Screen.touch(v, MotionEvent.ACTION_UP, t + 50, x, y);
	}

	private static String label(ColorSwitchPanelSet set) {
		return ((TextView) set.findViewById(R.id.btn_change_colorswitch)).getText().toString();
	}

	private static void clickText(View root, int stringId) {
		ArrayList<View> found = new ArrayList<View>();
		// Views are found by the string resource's text as the screen shows it; the first match is
		// clicked.
		root.findViewsWithText(found, root.getResources().getString(stringId), View.FIND_VIEWS_WITH_TEXT);
		Screen.click(found.get(0));
	}

	private static int shown(HSVColorSelectView hv) {
		return ((ColorDrawable) hv.curColorView.getBackground()).getColor();
	}

	/** Opens the HSV picker from the colour button of the extension (E). */
	private static HSVColorSelectView openHsv(Act_KatalkSketch a) {
		Screen.click(a.colorPanel.findViewById(R.id.btn_colorselect));
		// While open, the picker is the first child of optionFullLayout.
		return (HSVColorSelectView) a.optionFullLayout.getChildAt(0);
	}

	/** Fills a canvas rectangle of the selected layer, as a finished painting would hold it. */
	private static void paint(Act_KatalkSketch a, int color, int top, int bottom) {
		// The ref from getSnapshot is released once drawn, as every BitmapRef must be.
		ImageSource.BitmapRef ref = a.paintView.layers.get(1).getSnapshot(true);
		Paint p = new Paint();
		p.setColor(color);
		new Canvas(ref.getBitmap()).drawRect(0, top, PaintView.canvasWidth, bottom, p);
		ref.release();
	}

	@Test
	public void paletteTapSetsColourAndBrush_switchCyclesPalettes_menuTogglesE() {
		Act_KatalkSketch a = Screen.start();
		ColorSwitchPanelSet set = a.colorPanel;
		// At first start colour 3 of palette 1 is current, while the E colour is preset 5.
		assertEquals(ColorPalettes.presetColors[3], a.currentColor);
		assertEquals("1", label(set));
		assertEquals(3, set.colorPanel.getSelectedColorIndex());
		assertEquals(ColorPalettes.presetColors[5], set.getHSVColor());
		// Picking a block while the eraser is on sets the colour and brings back brush 3.
		Screen.click(a.eraserButton);
		Screen.pickBlock(set, 6);
		assertEquals(ColorPalettes.presetColors[6], a.currentColor);
		assertEquals(ColorPalettes.presetColors[6], PaintView.brushColor);
		assertSame(a.brushAt(3), a.currentBrush);
		assertTrue(set.colorPanel.showSelector);

		View sw = set.findViewById(R.id.btn_change_colorswitch);
		Screen.click(sw);
		assertEquals("2", label(set));
		assertEquals(new ColorPalettes.SaturationPalette().getColors()[0], set.colorPanel.getColorAt(0));
		// Palette 2 shows its colours without the selector.
		assertFalse(set.colorPanel.showSelector);
		Screen.click(sw);
		assertEquals("3", label(set));
		Screen.click(sw);
		assertEquals("E", label(set));
		assertEquals(View.VISIBLE, set.extensionMenu.getVisibility());
		assertEquals(View.GONE, set.colorPanel.getVisibility());
		// Reaching E makes the E colour current; going on to 1 brings the palette's colour back.
		assertEquals(ColorPalettes.presetColors[5], a.currentColor);
		Screen.click(sw);
		assertEquals("1", label(set));
		assertEquals(ColorPalettes.presetColors[6], a.currentColor);
		assertTrue(set.colorPanel.showSelector);

		// The menu key jumps straight to E and, pressed again, back to palette 1.
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		assertEquals("E", label(set));
		assertEquals(ColorPalettes.presetColors[5], a.currentColor);
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		assertEquals("1", label(set));
		assertEquals(ColorPalettes.presetColors[6], a.currentColor);
	}

	@Test
	public void hsvPickerChangesShownColourAndConfirmOrBackMakesItCurrent() {
		Act_KatalkSketch a = Screen.start();
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		View colorButton = a.colorPanel.findViewById(R.id.btn_colorselect);
		HSVColorSelectView hv = openHsv(a);
		// The colour button stays disabled while the picker is open.
		assertFalse(colorButton.isEnabled());
		assertEquals(0xffffcc66, shown(hv));
		// The current and previous swatches start on the same colour.
		assertEquals(0xffffcc66, ((ColorDrawable) hv.prevColorView.getBackground()).getColor());

		Screen.click(hv.checkBoxes[1]);
		assertTrue(hv.checkBoxes[1].isChecked());
		assertFalse(hv.checkBoxes[0].isChecked());
		// Unchecking the checked box checks it again: one stays checked.
		Screen.click(hv.checkBoxes[1]);
		assertTrue(hv.checkBoxes[1].isChecked());
		assertEquals(1, hv.hsvRect.getPivotIndex());
		// The pivot choice is stored at once under pivot_hsv.
		assertEquals(1, a.getSharedPreferences("cachepref", 0).getInt("pivot_hsv", -1));
		// Pivot S: the rectangle's x is the hue, its y the value; its centre is hue 180, value 0.5.
		// The rectangle's side is 100 units and the bar beside it 26 units (HSVRectView).
		View rect = hv.hsvRect;
		// unit is one layout unit in pixels, taken from whichever side limits the 126x100 layout.
		float unit = Math.min(rect.getWidth() / 126f, rect.getHeight() / 100f);
		// The view's centre lies 63 units in and the rectangle's centre 50, so the tap goes 13
		// units left of the view centre.
		tap(rect, rect.getWidth() / 2f - 13 * unit, rect.getHeight() / 2f);
		float[] got = new float[3];
		Color.colorToHSV(shown(hv), got);
		assertEquals(180, got[0], 2);
		assertEquals(0.6f, got[1], 0.01f);
		assertEquals(0.5f, got[2], 0.01f);
		// The hue seek bar follows the tapped hue.
		assertEquals(180, hv.seekBars[0].getProgress(), 1);
		int before = shown(hv);
		// Dragging near the right end of the third bar changes the shown colour.
		Screen.drag(hv.seekBars[2], hv.seekBars[2].getWidth() - 2, 5, hv.seekBars[2].getWidth() - 1, 5);
		assertTrue(shown(hv) != before);
		int picked = shown(hv);
		clickText(hv.bottomLayout, R.string.confirm);
		// Confirm closes the picker and makes its colour current in both the activity and the
		// panel.
		assertEquals(0, a.optionFullLayout.getChildCount());
		assertTrue(colorButton.isEnabled());
		assertEquals(picked, a.currentColor);
		assertEquals(picked, a.colorPanel.getHSVColor());

		hv = openHsv(a);
		assertTrue(hv.checkBoxes[1].isChecked());
		// The previous swatch now holds the colour last confirmed.
		assertEquals(picked, ((ColorDrawable) hv.prevColorView.getBackground()).getColor());
		Screen.pickBlock(hv.switchPanelSet, 0);
		assertEquals(ColorPalettes.presetColors[0], shown(hv));
		Screen.click(hv.prevColorView);
		// Clicking the previous swatch brings its colour back as the shown one.
		assertEquals(picked, shown(hv));
		Screen.pickBlock(hv.switchPanelSet, 0);
		// Back closes the picker and, like confirm, makes the last pick current.
		Screen.back(a);
		assertEquals(0, a.optionFullLayout.getChildCount());
		assertEquals(ColorPalettes.presetColors[0], a.currentColor);
	}

	@Test
	public void eyedropperConfirmTakesColourUnderIt_cancelAndBackChangeNothing() {
		Act_KatalkSketch a = Screen.start();
		PaintView pv = a.paintView;
		int h = PaintView.canvasHeight;
		paint(a, Color.RED, 0, h / 2 - 20);
		paint(a, Color.BLUE, h / 2 - 20, h);
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		int hsv = a.currentColor;
		View dropper = a.colorPanel.findViewById(R.id.btn_colorspoid);
		Screen.click(dropper);
		assertSame(a.eyedropper, a.currentBrush);
		// The picker sits in the middle; its upper half shows the colour under its centre (blue),
		// though the canvas there is red.
		int cx = pv.getWidth() / 2, cy = pv.getHeight() / 2;
		Bitmap screen = Screen.render(pv);
		assertEquals(Color.BLUE, screen.getPixel(cx, cy - 25));
		assertEquals(hsv, a.currentColor);

		Screen.drag(pv, cx, cy, cx, cy - 50, cx, cy - 100);
		clickText(a.frameBottomOptionLayout, R.string.confirm);
		assertEquals(Color.RED, a.currentColor);
		assertEquals(Color.RED, a.colorPanel.getHSVColor());
		// Confirm brings back brush 3, the one in use before the dropper.
		assertSame(a.brushAt(3), a.currentBrush);
		assertEquals(0, a.frameBottomOptionLayout.getChildCount());

		Screen.click(a.eraserButton);
		Screen.click(dropper);
		Screen.drag(pv, cx, cy, cx, cy + 50);
		clickText(a.frameBottomOptionLayout, R.string.cancel);
		assertEquals(Color.RED, a.currentColor);
		// With the eraser on, cancel keeps both the colour and the eraser.
		assertSame(a.eraserBrush, a.currentBrush);

		Screen.click(dropper);
		Screen.drag(pv, cx, cy, cx, cy + 50);
		// Back changes nothing either and closes the dropper's option bar.
		Screen.back(a);
		assertEquals(Color.RED, a.currentColor);
		assertEquals(Color.RED, a.colorPanel.getHSVColor());
		assertSame(a.eraserBrush, a.currentBrush);
		assertEquals(0, a.frameBottomOptionLayout.getChildCount());
	}

	@Test
	public void colourPalettePlaceHsvColourAndModeComeBackAtNextStart() {
		ActivityController<Act_KatalkSketch> c = Screen.controller(null);
		Act_KatalkSketch a = c.get();
		Screen.click(a.colorPanel.findViewById(R.id.btn_change_colorswitch));
		Screen.pickBlock(a.colorPanel, 10);
		int palette = a.currentColor;
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		HSVColorSelectView hv = openHsv(a);
		Screen.pickBlock(hv.switchPanelSet, 8);
		clickText(hv.bottomLayout, R.string.confirm);
		int hsv = ColorPalettes.presetColors[8];
		assertEquals(hsv, a.currentColor);
		// A full teardown with saved state before a fresh start.
		c.pause().stop().saveInstanceState(new Bundle()).destroy();

		Act_KatalkSketch b = Screen.start();
		ColorSwitchPanelSet set = b.colorPanel;
		// The new start comes back in E with the confirmed HSV colour.
		assertEquals(hsv, b.currentColor);
		assertEquals("E", label(set));
		assertEquals(hsv, set.getHSVColor());
		Screen.key(b, KeyEvent.KEYCODE_MENU);
		// Leaving E returns to palette 2, block 10, with the selector shown.
		assertEquals("2", label(set));
		assertEquals(palette, b.currentColor);
		assertEquals(10, set.colorPanel.getSelectedColorIndex());
		assertTrue(set.colorPanel.showSelector);
	}

	@Test
	public void palettePlaceComesBackOnThePaletteItWasPickedFrom() throws Exception {
		Act_KatalkSketch a = Screen.start();
		View sw = a.colorPanel.findViewById(R.id.btn_change_colorswitch);
		Screen.click(sw);
		Screen.pickBlock(a.colorPanel, 2);
		int picked = a.currentColor;
		Screen.click(sw);
		assertEquals("3", label(a.colorPanel));
		Screen.back(a);
		Screen.press(DialogInterface.BUTTON_NEUTRAL); // yes
		// The exit dialog finishes the activity.
		Screen.until(a::isFinishing);

		Act_KatalkSketch b = Screen.start();
		ColorSwitchPanelSet set = b.colorPanel;
		// Palette 2 returns although 3 was showing at exit, since the place is kept with the
		// palette it was picked from.
		assertEquals("2", label(set));
		assertEquals(2, set.colorPanel.getSelectedColorIndex());
		assertTrue(set.colorPanel.showSelector);
		Screen.key(b, KeyEvent.KEYCODE_MENU);
		Screen.key(b, KeyEvent.KEYCODE_MENU);
		// Two menu presses go to E and back, bringing the picked colour back as current.
		assertEquals(picked, b.currentColor);
	}

	@Test
	public void hsvRectangleIsDrawnAgainWhenAttachedAnew() {
		Act_KatalkSketch a = Screen.start();
		Screen.key(a, KeyEvent.KEYCODE_MENU);
		View rect = openHsv(a).hsvRect;
		int x = rect.getWidth() / 2, y = rect.getHeight() / 2;
		// The centre pixel drawn before detaching must match the one drawn after attaching again.
		int shown = Screen.render(rect).getPixel(x, y);
		ViewGroup parent = (ViewGroup) rect.getParent();
		int at = parent.indexOfChild(rect);
		parent.removeView(rect);
		parent.addView(rect, at);
		assertEquals(shown, Screen.render(rect).getPixel(x, y));
		// Leaves the rectangle detached when the test ends.
		parent.removeView(rect);
	}
}
