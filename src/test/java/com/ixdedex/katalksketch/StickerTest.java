/*
 * Drives the sticker tool, which is brush item 9. It opens a panel with one tab per sticker set,
 * paged rows of stickers with page dots, and an info dialog. A tapped sticker can be moved, turned
 * and scaled on the canvas through its corner handle, then stamped into layer 1 with apply, and
 * the stamp can be undone. Hide, show, cancel and back control the panel and the tool. Stickers
 * are found by their row and column on the first page, and bottom-bar buttons are found by their
 * text. The expected pixels follow from each sticker being shown 80 px wide, centred at (160, 40).
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerTest {
	/**
	 * getPixel results are compared with these colours exactly, so each must equal a sticker's
	 * fill colour pixel for pixel.
	 */
	static final int WHITE = Color.WHITE, RED = 0xffe53935, ORANGE = 0xfffb8c00, YELLOW = 0xfffdd835;

	@Test
	public void stickerItemOpensPanelWithSetTabsPagesDotsAndInfo() throws IOException {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[9]);
		assertSame(a.brushAt(9), a.currentBrush);

		ViewGroup tabs = (ViewGroup) a.findViewById(R.id.ll_sticker_tab);
		// Two tabs, one per sticker set, each showing an icon drawable.
		assertEquals(2, tabs.getChildCount());
		assertNotNull(((ImageView) tabs.getChildAt(0)).getDrawable()); // the set's icon.png
		assertNotNull(((ImageView) tabs.getChildAt(1)).getDrawable());
		ViewPager pager = (ViewPager) a.findViewById(R.id.vp_pager);
		ViewGroup dots = (ViewGroup) a.findViewById(R.id.ll_page_indicator);
		View info = a.findViewById(R.id.btn_info);
		assertEquals(2, pager.getAdapter().getCount());
		// Eight stickers on page one and two on page two, so the first set holds ten.
		assertEquals(8, stickerCount(pager.getChildAt(0)));
		assertEquals(2, dots.getChildCount());
		assertTrue(dots.getChildAt(0).isSelected());
		// A leftward drag across the pager, x 280 to 20 at y 80, moves it to page 1, and the
		// selected dot follows.
		Screen.drag(pager, 280, 80, 200, 80, 100, 80, 20, 80);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, stickerCount(pager.getChildAt(1)));
		assertFalse(dots.getChildAt(0).isSelected());
		assertTrue(dots.getChildAt(1).isSelected());

		assertEquals(View.VISIBLE, info.getVisibility());
		Screen.click(info);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The \A delimiter makes next() return the whole asset; both texts are trimmed before they
		// are compared.
		String text = new Scanner(a.getAssets().open("sticker/set1/info.txt"), "UTF-8").useDelimiter("\\A").next();
		assertEquals(text.trim(), ((TextView) shadowOf(d).getView()).getText().toString().trim());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// While the panel is open, hide, cancel and apply show; show stays gone until hide is
		// pressed.
		assertEquals(View.VISIBLE, button(a, R.string.hide).getVisibility());
		assertEquals(View.GONE, button(a, R.string.show).getVisibility());
		assertEquals(View.VISIBLE, button(a, R.string.cancel).getVisibility());
		assertEquals(View.VISIBLE, button(a, R.string.apply).getVisibility());

		// The second set has three stickers on a single page with one dot. Its info button turns
		// INVISIBLE rather than GONE, so it keeps its place in the layout.
		Screen.click(tabs.getChildAt(1));
		assertTrue(tabs.getChildAt(1).isSelected());
		assertEquals(1, dots.getChildCount());
		assertEquals(3, stickerCount(pager.getChildAt(0)));
		assertEquals(View.INVISIBLE, info.getVisibility());
	}

	@Test
	public void tappedStickerShowsFramedWithHandleAndMovesTurnsScales() {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[9]);
		Screen.click(sticker(a, 2)); // the yellow triangle, apex up, shown 80 px wide centred at (160, 40)
		Bitmap v = Screen.render(a.paintView);
		assertEquals(YELLOW, v.getPixel(160, 50));
		int dark = 0, light = 0;
		// Column x 120 is the frame's left edge (160 − 80/2). Scanning y 5 to 74 along it, a
		// dashed line gives over 10 dark pixels (red < 80) and over 10 light pixels (red > 200).
		for (int y = 5; y < 75; y++) {
			int c = v.getPixel(120, y);
			if (Color.red(c) < 80) dark++;
			else if (Color.red(c) > 200) light++;
		}
		assertTrue("dashed frame " + dark + "/" + light, dark > 10 && light > 10);
		Bitmap handle = BitmapFactory.decodeResource(a.getResources(), R.drawable.btn_transform);
		// The handle sits at the frame's bottom-right corner, (160 + 40, 40 + 40) = (200, 80). It
		// is matched against the centre of btn_transform within the assertNear tolerance.
		assertNear(handle.getPixel(handle.getWidth() / 2, handle.getHeight() / 2), v.getPixel(200, 80));

		// Dragging from inside the sticker moves it 100 px down, so its centre goes to (160, 140)
		// and the old spot turns white.
		Screen.drag(a.paintView, 160, 45, 160, 95, 160, 145);
		v = Screen.render(a.paintView);
		assertEquals(WHITE, v.getPixel(160, 50));
		assertEquals(YELLOW, v.getPixel(160, 150));

		// the handle, now at (200, 180), dragged a quarter turn clockwise and 1.5 times as far out
		Screen.drag(a.paintView, 200, 180, 170, 215, 100, 200);
		// Relative to the centre (160, 140), the handle moved from (40, 40) to (−60, 60). That is
		// 90° clockwise on screen, and its length grew from 56.6 to 84.9, a factor of 1.5. The
		// triangle is now 120 px wide, with its base at x 100 and its apex pointing right at (220,
		// 140). At x 120 it spans y 90–190, but at x 200 only y 130–150, so (200, 100) is outside.
		v = Screen.render(a.paintView);
		assertEquals(YELLOW, v.getPixel(120, 100));
		assertEquals(YELLOW, v.getPixel(120, 180));
		assertEquals(YELLOW, v.getPixel(160, 140));
		assertEquals(WHITE, v.getPixel(200, 100));
	}

	@Test
	public void applyStampsIntoSelectedLayerKeepsStickerAndUndoTakesItOut() {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[9]);
		Screen.click(sticker(a, 0)); // the red circle
		View apply = button(a, R.string.apply);
		// Apply stays disabled right after a sticker is tapped and turns on only once the sticker
		// has been moved.
		assertFalse(apply.isEnabled());
		Screen.drag(a.paintView, 160, 45, 160, 95, 160, 145);
		assertTrue(apply.isEnabled());
		Screen.click(apply);
		assertEquals(RED, Screen.layer(a, 1).getPixel(160, 140));
		Bitmap bg = Screen.layer(a, 0); // the background, its own size
		// The background layer has its own size, so view y 140 is scaled by bg.getHeight() /
		// canvasHeight before it is read.
		assertEquals(WHITE, bg.getPixel(bg.getWidth() / 2, bg.getHeight() * 140 / PaintView.canvasHeight));
		assertFalse(apply.isEnabled());
		// After apply, the sticker stays on screen back at its starting place and apply is
		// disabled again.
		assertEquals(RED, Screen.render(a.paintView).getPixel(160, 40)); // kept, back at the top

		Screen.drag(a.paintView, 160, 45, 120, 145, 80, 245);
		Screen.click(apply);
		Bitmap l = Screen.layer(a, 1);
		assertEquals(RED, l.getPixel(160, 140));
		assertEquals(RED, l.getPixel(80, 240));

		// Undo takes out only the second stamp, at (80, 240); the first stamp, at (160, 140),
		// stays in the layer.
		Screen.click(a.undoButton);
		l = Screen.layer(a, 1);
		assertEquals(RED, l.getPixel(160, 140));
		assertEquals(0, l.getPixel(80, 240));
	}

	@Test
	public void hideShowFoldPanelAndCancelOrBackGiveThePreviousToolBack() {
		Act_KatalkSketch a = Screen.start();
		Object pen = a.currentBrush;
		Screen.click(a.brushesButton); // the brush panel, then its sticker item
		Screen.click(a.brushItemViews[9]);
		// The panel is the pager's parent; after cancel, its getParent() becoming null shows it
		// was removed from the view tree.
		View panel = (View) a.findViewById(R.id.vp_pager).getParent();
		View hide = button(a, R.string.hide), show = button(a, R.string.show);
		Screen.click(hide);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.GONE, hide.getVisibility());
		assertEquals(View.VISIBLE, show.getVisibility());
		Screen.click(show);
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(View.VISIBLE, hide.getVisibility());
		assertEquals(View.GONE, show.getVisibility());

		// Cancel restores the brush that was current before the sticker tool, removes the panel
		// and shows the send button again.
		Screen.click(button(a, R.string.cancel));
		assertSame(pen, a.currentBrush);
		assertNull(panel.getParent());
		assertNull(a.findViewById(R.id.vp_pager));
		assertEquals(View.VISIBLE, a.sendButton.getVisibility());

		Screen.click(a.brushItemViews[9]);
		assertNotNull(a.findViewById(R.id.vp_pager));
		// Back does what cancel does. It shows no quit dialog and leaves the activity running.
		Screen.back(a);
		assertSame(pen, a.currentBrush);
		assertNull(a.findViewById(R.id.vp_pager));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(a.isFinishing());
	}

	@Test
	public void noStickerDrawsNothingAndAnotherStickerKeepsTheTurnAndScale() {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[9]);
		View panel = (View) a.findViewById(R.id.vp_pager).getParent();
		// With no sticker chosen, a drag paints nothing, leaves apply disabled and keeps the panel
		// open.
		Screen.drag(a.paintView, 100, 100, 160, 140, 220, 180);
		assertEquals(0, Screen.layer(a, 1).getPixel(160, 140));
		assertFalse(button(a, R.string.apply).isEnabled());
		assertEquals(View.VISIBLE, panel.getVisibility());

		Screen.click(sticker(a, 0));
		// Relative to the centre (160, 40), the handle goes from (40, 40) to (60, 60), so its
		// distance grows 1.5 times with no turn.
		Screen.drag(a.paintView, 200, 80, 220, 100); // 1.5 times the size: 120 px wide
		assertEquals(View.GONE, panel.getVisibility()); // a touch on the canvas folds the panel
		Screen.click(button(a, R.string.show));
		Screen.click(sticker(a, 1)); // the orange square takes the same size and place
		Bitmap v = Screen.render(a.paintView);
		// Both points lie 42 px from the centre, beyond the 40 px half-width of an unscaled
		// sticker, so orange there proves the new sticker took over the 1.5 scale.
		assertEquals(ORANGE, v.getPixel(118, 40));
		assertEquals(ORANGE, v.getPixel(202, 40));
	}

	/**
	 * A page holds rows and each row holds sticker views, so the count is the sum of the rows'
	 * child counts.
	 */
	private static int stickerCount(View page) {
		int n = 0;
		for (int r = 0; r < ((ViewGroup) page).getChildCount(); r++)
			n += ((ViewGroup) ((ViewGroup) page).getChildAt(r)).getChildCount();
		return n;
	}

	/** The i-th sticker of the pager's first page (four a row). */
	private static View sticker(Act_KatalkSketch a, int i) {
		ViewGroup page = (ViewGroup) ((ViewGroup) a.findViewById(R.id.vp_pager)).getChildAt(0);
		// Row i / 4 and column i % 4; for example, i = 5 gives row 1, column 1. Only the pager's
		// child 0 is searched.
		return ((ViewGroup) page.getChildAt(i / 4)).getChildAt(i % 4);
	}

	/** The bottom bar's button with this text. */
	private static View button(Act_KatalkSketch a, int text) {
		ViewGroup bar = a.frameBottomOptionLayout;
		return find(bar, a.getString(text));
	}

	/**
	 * Depth-first search in child order. It returns the first TextView whose text matches exactly,
	 * or null if none does.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static void assertNear(int expected, int actual) {
		// Adds the absolute differences of the three colour channels and ignores alpha.
		// Differences of 10, 15 and 10 sum to 35, which passes the limit of 40.
		int d = Math.abs(Color.red(expected) - Color.red(actual)) + Math.abs(Color.green(expected) - Color.green(actual))
				+ Math.abs(Color.blue(expected) - Color.blue(actual));
		assertTrue(Integer.toHexString(expected) + " ~ " + Integer.toHexString(actual), d < 40);
	}
}
