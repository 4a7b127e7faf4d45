/*
 * Draws a horizontal strip of fixed-size colour blocks, one per entry of the active palette, with
 * an arrow bitmap under the selected block, and reports taps to a listener. setColorSwitchKind
 * must run first. It copies the chosen palette into the colors list and sizes the view to
 * blockWidth times the count. onDraw, touch handling and selection all index that list. A tap's x
 * position maps to a block by plain division, so block i spans i*blockWidth to (i+1)*blockWidth.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixdedex.katalksketch.googlemarket.R;

import kr.co.sysavan.sspatcher.DebugLog;

import java.util.ArrayList;

public class ColorSwitchPanel extends View {
	public interface OnColorSelectListener {
		void onColorSelected(int kind, int index, int color);
	}

	protected interface PaletteProvider {
		int[] getColors();
	}

	/**
	 * Kind index 0 is the preset table, 1 the saturation palette and 2 the brightness palette.
	 * setColorSwitchKind wraps higher indexes around this length.
	 */
	PaletteProvider[] palettes = { new ColorPalettes.PresetPalette(), new ColorPalettes.SaturationPalette(),
			new ColorPalettes.BrightnessPalette() };

	ArrayList<Integer> colors = new ArrayList<Integer>();
	int kindIndex = 0;
	int selectedIndex = 0;
	int blockWidth;
	int blockHeight;
	Paint gridPaint;
	Paint selectorPaint;
	Bitmap arrowBitmap;
	int arrowWidth;
	int arrowHeight;
	int arrowMargin;
	GestureDetector gestureDetector;

	OnColorSelectListener colorSelectListener = null;
	boolean showSelector = true;

	public ColorSwitchPanel(Context context) {
		super(context);
		init();
	}

	public ColorSwitchPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorSwitchPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Weighted sum of absolute RGB differences, with green counted a little more and alpha
	 * ignored. For example, red off by 10 and green off by 10 gives 5*10 + 6*10 = 110.
	 */
	private static int colorDistance(int clr1, int clr2) {
		int r = Color.red(clr1) - Color.red(clr2);
		int g = Color.green(clr1) - Color.green(clr2);
		int b = Color.blue(clr1) - Color.blue(clr2);
		return 5 * Math.abs(r) + 6 * Math.abs(g) + 5 * Math.abs(b);
	}

	public int getColorAt(int index) {
		// An index at or past the end of the list yields 0 instead of throwing.
		return (index < colors.size()) ? colors.get(index) : 0;
	}

	protected void init() {
		blockWidth = ImageUtils.dpToPx(getContext(), 34.0F);
		blockHeight = ImageUtils.dpToPx(getContext(), 34.0F);
		gridPaint = new Paint();
		selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_up_sel);
		arrowWidth = ImageUtils.dpToPx(getContext(), 19.0F);
		arrowHeight = ImageUtils.dpToPx(getContext(), 18.0F);
		arrowMargin = ImageUtils.dpToPx(getContext(), 3.0F);
		if (isInEditMode() == false)
			setBackgroundResource(R.drawable.transparent_pattern_repeat);
	}

	public void setSelectedIndex(int idx) {
		// Clamps the index into the list. With an empty list, min gives -1 and max lifts it to 0.
		selectedIndex = Math.max(0, Math.min(colors.size() - 1, idx));
	}

	public int findClosestColorIndex(int clr) {
		int colorDist = 99999999;
		int closestColorIndex = 0;
		int index = 0;
		// Searches the palette of the current kind, not the colors list. The first exact match
		// ends the search, and on equal distances the earlier entry is kept.
		int[] paletteColors = palettes[kindIndex].getColors();
		for (int c : paletteColors) {
			int d = colorDistance(clr, c);
			if (d < colorDist) {
				if (d == 0) {
					closestColorIndex = index;
					break;
				} else {
					colorDist = d;
					closestColorIndex = index;
				}
			}
			++index;
		}

		return closestColorIndex;
	}

	public int getColorBlockWidth() {
		return blockWidth;
	}

	public int getColorSwitchKindCount() {
		return palettes.length;
	}

	public int getColorSwitchKindIndex() {
		return kindIndex;
	}

	public int getCurrentSelectedColorX() {
		return selectedIndex * blockWidth;
	}

	public int getSelectedColorIndex() {
		return selectedIndex;
	}

	Rect selectorRect = new Rect();
	Rect clipRect = new Rect();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.getClipBounds(clipRect);
		DebugLog.debug("ColorSwitchPanel", "onDraw clip:" + clipRect.toString());

		// draw only the blocks inside the clip area
		int startx = Math.max(0, (clipRect.left / blockWidth) - 1);
		// Only blocks touching the clip are drawn, plus one extra block on each side. With
		// blockWidth 100 and a clip from 250 to 550, startx is 1 and adjustedRight is (550 + 100)
		// / 100 + 1 = 7.
		int adjustedRight = (clipRect.right + blockWidth) / blockWidth + 1;
		int endx = Math.min(colors.size(), adjustedRight);
		for (int i = startx; i < endx; ++i) {
			gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			gridPaint.setColor(colors.get(i));
			// The fill is inset by one pixel so the dark outline drawn next frames each block.
			canvas.drawRect(i * blockWidth + 1, 1, i * blockWidth - 1 + blockWidth, blockHeight - 1, gridPaint);

			gridPaint.setColor(0xff353535);
			gridPaint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(i * blockWidth, 0, i * blockWidth + blockWidth - 1, blockHeight - 1, gridPaint);
		}

		// Centres the arrow horizontally in the selected block and seats it arrowMargin above the
		// block's bottom.
		int left = selectedIndex * blockWidth + (blockWidth - arrowWidth) / 2;
		int selTop = blockHeight - arrowMargin - arrowHeight;
		selectorRect.set(left, selTop, left + arrowWidth, selTop + arrowHeight);

		if (arrowBitmap != null && showSelector) {
			canvas.drawBitmap(arrowBitmap, null, selectorRect, selectorPaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_UP:
			// Only the finger lift selects. Returning true for every action keeps the gesture's
			// events coming so that the up event arrives.
			setSelectedIndex((int) event.getX() / blockWidth);
			if (colorSelectListener != null) {
				colorSelectListener.onColorSelected(kindIndex, selectedIndex, getColorAt(selectedIndex));
			}
			break;
		}
		return true;
	}

	public void setColorSwitchKind(int kindIndex) {
		// Wraps the kind index, so kind 3 with three palettes becomes 0.
		this.kindIndex = kindIndex % palettes.length;
		colors.clear();
		for (int c : palettes[this.kindIndex].getColors()) {
			colors.add(c);
		}

		// Needs layout params to be set already, as when the view has been added to a parent. The
		// width grows with the palette length, to 720 blocks for the generated palettes.
		final ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = blockWidth * colors.size();
		lp.height = blockHeight;
		setLayoutParams(lp);
		// Asks for another layout pass on a later turn of the message loop.
		post(new Runnable() {
			@Override
			public void run() {
				requestLayout();
			}
		});
	}

	public void setOnColorSelectListener(OnColorSelectListener listener) {
		colorSelectListener = listener;
	}

	public void setShowSelector(boolean show) {
		showSelector = show;
		invalidate();
	}

}
