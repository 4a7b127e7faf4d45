/*
 * Exercises the text brush, which is brush item 8. A stroke asks for text in a dialog, and the
 * pending text then shows in the paint view's composite bitmap, laid along the stroke or along a
 * horizontal line. An option bar offers flow choice, edit, an effect dialog and done. Done commits
 * the text into layer 1, while undo or back drop pending text only. The effect dialog lists fonts
 * from FontRegistry.FONT_DIR and sets bold and outline colour. Pixels are matched exactly against
 * the brush colour to find where the text lies.
 */
package com.ixdedex.katalksketch;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.katalksketch.googlemarket.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBrushTest {
	@After
	public void resetStatics() {
		FontRegistry.FONT_DIR = "/system/fonts";
		TextEffectDialog.fonts.clear();
		TextEffectDialog.settings = new TextEffectDialog.TextEffectStyle();
	}

	/** Starts the screen with the text brush and drags (40,100) to (280,260). */
	private static Act_KatalkSketch dragWithTextBrush() {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[8]);
		// The stroke runs down and to the right, falling 160 px, so text laid along it ends up far
		// taller than one line.
		Screen.drag(a.paintView, 40, 100, 80, 110, 120, 130, 160, 160, 200, 200, 240, 240, 280, 260);
		return a;
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the text into the showing text input dialog and applies it. */
	private static void type(String text) {
		AlertDialog d = dialog();
		assertTrue(d.isShowing());
		((EditText) d.findViewById(R.id.et_text)).setText(text);
		Screen.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static View bar(Act_KatalkSketch a, int id) {
		return a.optionLayout.findViewById(id);
	}

	/** What the canvas shows for the selected layer, pending text included. */
	private static Bitmap composite(Act_KatalkSketch a) {
		// The copy is taken while the read lock is held, and the lock is released before
		// returning. Later drawing into the composite therefore does not change the returned
		// bitmap.
		ImageSource.BitmapRef ref = a.paintView.compositeBitmap.lockForRead();
		Bitmap b = ref.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		ref.release();
		return b;
	}

	/** Bounds of the pixels of the brush colour that the canvas shows for the selected layer. */
	private static Rect shown(Act_KatalkSketch a) {
		return colored(composite(a), a.currentColor);
	}

	private static Rect colored(Bitmap b, int color) {
		// Finds the bounding box of the pixels that exactly match color; it stays null when there
		// are none. The first hit makes a 1×1 Rect, and union then grows it, with right and bottom
		// exclusive.
		Rect r = null;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == color) {
					if (r == null) r = new Rect(x, y, x + 1, y + 1);
					else r.union(x, y);
				}
		return r;
	}

	/** True when some pixel is more blue than red: the outline colour picked, not the red brush's. */
	private static boolean bluish(Bitmap b) {
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (Color.blue(b.getPixel(x, y)) > Color.red(b.getPixel(x, y)) + 60)
					return true;
		return false;
	}

	private static AlertDialog openEffectDialog(Act_KatalkSketch a) throws Exception {
		Screen.click(bar(a, R.id.btn_effect_font));
		// Polls until the latest dialog is both showing and holding the font spinner, and only
		// then returns it.
		Screen.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.spinner_fonts) != null);
		return dialog();
	}

	@Test
	public void dragThenTextFollowsTheStrokeOrAHorizontalLine() {
		Act_KatalkSketch a = dragWithTextBrush();
		type("Hello World");
		float[] start = new float[2];
		// The shown Rects are in composite-bitmap coordinates, so the touch start (40, 100) is
		// mapped into them before comparing.
		a.paintView.mapPoints(start, new float[]{40, 100});
		Rect free = shown(a);
		// Along the stroke: from its start down to the right.
		assertTrue(Math.abs(free.left - start[0]) < 10 && Math.abs(free.top - start[1]) < 15);
		assertTrue(free.height() > 80);
		assertTrue(bar(a, R.id.btn_flow_free).isSelected());

		Screen.click(bar(a, R.id.btn_flow_horz));
		Rect horz = shown(a);
		assertTrue(bar(a, R.id.btn_flow_horz).isSelected() && !bar(a, R.id.btn_flow_free).isSelected());
		// Horizontal flow gives a single line under 35 px tall, starting at the stroke's start and
		// sitting on a line close under that point.
		assertTrue(Math.abs(horz.left - start[0]) < 10 && horz.height() < 35);
		assertTrue(horz.top > start[1] - 20 && horz.bottom > start[1] && horz.bottom < start[1] + 25);

		Screen.click(bar(a, R.id.btn_flow_free));
		// Switching back must give exactly the same Rect, and layer 1 still holds nothing, because
		// the text remains only pending.
		assertEquals(free, shown(a));
		assertNull(colored(Screen.layer(a, 1), a.currentColor));

		// With the text set, a new stroke takes it without asking.
		AlertDialog input = dialog();
		Screen.drag(a.paintView, 40, 300, 100, 300, 160, 310, 220, 320);
		// The latest dialog is still the old object, so no new input dialog was opened for this
		// stroke.
		assertSame(input, dialog());
		assertTrue(shown(a).top > 280);
	}

	@Test
	public void strokeEndingNearItsStartIsHorizontalAndCancelLeavesNoText() {
		Act_KatalkSketch a = Screen.start();
		Screen.click(a.brushItemViews[8]);
		// The loop ends at (105, 205), 5 px from its start on each axis, and the horizontal flow
		// is chosen by itself.
		Screen.drag(a.paintView, 100, 200, 160, 160, 220, 200, 160, 240, 105, 205);
		AlertDialog input = dialog();
		type("Loop");
		assertTrue(bar(a, R.id.btn_flow_horz).isSelected());
		assertTrue(shown(a).height() < 35);
		assertFalse(input.isShowing());

		// Done, then a new stroke asks again; cancel there draws nothing.
		Screen.click(bar(a, R.id.btn_done));
		Screen.drag(a.paintView, 40, 300, 100, 300, 160, 310, 220, 320);
		assertTrue(dialog().isShowing() && dialog() != input);
		// The new dialog comes pre-filled with the last text; cancelling it adds nothing to what
		// layer 1 already holds.
		assertEquals("Loop", ((EditText) dialog().findViewById(R.id.et_text)).getText().toString());
		Rect committed = colored(Screen.layer(a, 1), a.currentColor);
		Screen.click(dialog().getButton(DialogInterface.BUTTON_NEGATIVE));
		assertEquals(committed, shown(a));
	}

	@Test
	public void editButtonChangesTheText() {
		Act_KatalkSketch a = dragWithTextBrush();
		type("Hi");
		Screen.click(bar(a, R.id.btn_flow_horz));
		Rect before = shown(a);

		Screen.click(bar(a, R.id.btn_edit_text));
		// Edit reopens the input dialog with the current text. The longer text keeps the same left
		// edge and grows more than three times wider.
		assertEquals("Hi", ((EditText) dialog().findViewById(R.id.et_text)).getText().toString());
		type("Hi there, world");
		Rect after = shown(a);
		assertEquals(before.left, after.left);
		assertTrue(after.width() > 3 * before.width());
	}

	@Test
	public void effectDialogListsFontsAppliesAndReopensWithTheChoices() throws Exception {
		File dir = Files.createTempDirectory("fonts").toFile();
		// Four font files plus a fonts.xml that is not a font. The list must show the default
		// entry and then three names: both Lato files appear as one entry, and fonts.xml appears
		// as none.
		for (String f : new String[]{"Lato-Regular.ttf", "Lato-Bold.ttf", "DroidSans.ttf", "NanumGothic.ttf"}) {
			InputStream in = TextBrushTest.class.getClassLoader().getResourceAsStream("fonts/" + f);
			Files.copy(in, new File(dir, f).toPath());
			in.close();
		}
		FileOutputStream notAFont = new FileOutputStream(new File(dir, "fonts.xml"));
		notAFont.write("<familyset/>".getBytes());
		notAFont.close();
		FontRegistry.FONT_DIR = dir.getPath();

		Act_KatalkSketch a = dragWithTextBrush();
		type("Hello World");
		AlertDialog d = openEffectDialog(a);
		Spinner fonts = (Spinner) d.findViewById(R.id.spinner_fonts);
		String[] names = {"System default", "Lato20152015-08-06httpwwwlatofontscom", "Roboto21382017", "나눔고딕"};
		assertEquals(names.length, fonts.getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], fonts.getItemAtPosition(i).toString());
		// Down from 0 wraps to the last entry, 3. Up then goes 3 → 0, wrapping, → 1.
		Screen.click(d.findViewById(R.id.btn_fontidx_down));
		assertEquals(3, fonts.getSelectedItemPosition());
		Screen.click(d.findViewById(R.id.btn_fontidx_up));
		Screen.click(d.findViewById(R.id.btn_fontidx_up));
		assertEquals(1, fonts.getSelectedItemPosition());

		// Cancel changes nothing.
		Bitmap before = composite(a);
		// Bold is ticked and then cancelled, so the composite must stay identical pixel for pixel.
		Screen.click(d.findViewById(R.id.chkbox_bold));
		Screen.click(d.getButton(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(before.sameAs(composite(a)));

		d = openEffectDialog(a);
		fonts = (Spinner) d.findViewById(R.id.spinner_fonts);
		// The reopened dialog starts at entry 0, so none of the cancelled spinner moves were kept.
		assertEquals(0, fonts.getSelectedItemPosition());
		Screen.click(d.findViewById(R.id.btn_fontidx_up));
		Screen.click(d.findViewById(R.id.chkbox_bold));
		ColorSwitchPanelSet outline = (ColorSwitchPanelSet) d.findViewById(R.id.layout_outlinecolorswitch);
		Screen.pickBlock(outline, 9);
		int outlineColor = ColorPalettes.presetColors[9];
		View preview = ((ViewGroup) d.findViewById(R.id.rl_preview_texteffect)).getChildAt(0);
		// The rendered preview must show both the brush colour and a bluish pixel from the
		// outline.
		Bitmap pv = Screen.render(preview);
		assertNotNull(colored(pv, a.currentColor));
		assertTrue(bluish(pv));
		Screen.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		Bitmap applied = composite(a);
		assertFalse(before.sameAs(applied));
		assertFalse(bluish(before));
		assertTrue(bluish(applied));
		assertNotNull(colored(applied, a.currentColor));

		// Every choice comes back on reopening. The outline box reads checked even though the test
		// never clicked it, only picked block 9.
		d = openEffectDialog(a);
		assertEquals(1, ((Spinner) d.findViewById(R.id.spinner_fonts)).getSelectedItemPosition());
		assertTrue(((android.widget.CheckBox) d.findViewById(R.id.chkbox_bold)).isChecked());
		assertTrue(((android.widget.CheckBox) d.findViewById(R.id.chkbox_drawoutline)).isChecked());
		outline = (ColorSwitchPanelSet) d.findViewById(R.id.layout_outlinecolorswitch);
		assertEquals(9, outline.colorPanel.getSelectedColorIndex());
		assertEquals(outlineColor, outline.getCurrentColor());

		// Switching the palette kind picks no block: applied, the dialog still reopens on block 9.
		Screen.click(outline.findViewById(R.id.btn_change_colorswitch));
		Screen.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		d = openEffectDialog(a);
		outline = (ColorSwitchPanelSet) d.findViewById(R.id.layout_outlinecolorswitch);
		assertEquals(9, outline.colorPanel.getSelectedColorIndex());
		assertEquals(outlineColor, outline.getCurrentColor());

		// Outline off hides its colours and takes the outline off the text.
		Screen.click(d.findViewById(R.id.chkbox_drawoutline));
		// INVISIBLE keeps the colour panel's space in the dialog layout.
		assertEquals(View.INVISIBLE, outline.getVisibility());
		Screen.click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		assertFalse(bluish(composite(a)));
		assertNotNull(shown(a));
	}

	@Test
	public void doneCommitsUndoRemovesAndBackOrUndoDropPendingText() {
		Act_KatalkSketch a = dragWithTextBrush();
		type("Hello World");
		Rect pending = shown(a);
		Screen.click(bar(a, R.id.btn_done));
		// Done puts the pending text into layer 1 at exactly its shown bounds, hides the bar's
		// first child and shows the send button again.
		assertEquals(pending, colored(Screen.layer(a, 1), a.currentColor));
		assertEquals(View.INVISIBLE, a.optionLayout.getChildAt(0).getVisibility());
		assertEquals(View.VISIBLE, a.sendButton.getVisibility());
		Screen.click(a.findViewById(R.id.btn_undo));
		// Undo removes the committed text from the layer and from the screen; redo brings back the
		// same bounds.
		assertNull(colored(Screen.layer(a, 1), a.currentColor));
		assertNull(shown(a));
		Screen.click(a.findViewById(R.id.btn_redo));
		assertEquals(pending, colored(Screen.layer(a, 1), a.currentColor));

		// Undo while the bar shows drops the pending text only.
		Screen.drag(a.paintView, 40, 300, 100, 300, 160, 310, 220, 320);
		type("Second");
		assertTrue(shown(a).bottom > 300);
		// Undo while the bar shows only drops "Second" and hides the bar; the committed text from
		// before stays.
		Screen.click(a.findViewById(R.id.btn_undo));
		assertEquals(View.INVISIBLE, a.optionLayout.getChildAt(0).getVisibility());
		assertEquals(pending, shown(a));
		assertEquals(pending, colored(Screen.layer(a, 1), a.currentColor));

		// So does back, with no quit dialog.
		Screen.drag(a.paintView, 40, 300, 100, 300, 160, 310, 220, 320);
		type("Third");
		AlertDialog input = dialog();
		Screen.back(a);
		// Back opens no dialog, since the latest one is still the input dialog, and drops "Third"
		// the same way undo did.
		assertSame(input, dialog());
		assertEquals(View.INVISIBLE, a.optionLayout.getChildAt(0).getVisibility());
		assertEquals(pending, shown(a));
		// With nothing pending, done leaves layer 1 as it was.
		Screen.click(bar(a, R.id.btn_done));
		assertEquals(pending, colored(Screen.layer(a, 1), a.currentColor));
	}
}
