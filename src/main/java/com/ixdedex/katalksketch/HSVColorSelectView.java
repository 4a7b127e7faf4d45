/*
 * Builds a color picker that keeps an HSV rectangle, three H/S/V seek bars with labels, three
 * pivot checkboxes, a palette panel and previous/current swatches in step. The rectangle holds the
 * color: seek bars, palette taps and the previous swatch push values into it, and its
 * color-changed callback writes the bars and the current swatch back. The chosen pivot is saved in
 * SettingsCache under pivot_hsv, and OK or the back key reports currentColor through
 * OnClosedListener.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.CommonOptionLayout;
import com.ixdedex.katalksketch.utilview.HSVRectView;
import com.ixdedex.ui.CheckBox;
import com.ixdedex.ui.CheckBox.CheckBoxListener;
import com.ixdedex.ui.SeekBarHorz;
import com.ixdedex.ui.SeekBarHorz.SeekBarHorzListener;

public class HSVColorSelectView extends RelativeLayout implements
		HSVRectView.OnColorChangedListener {

	HSVRectView hsvRect;

	CheckBox checkBoxes[] = new CheckBox[3];
	SeekBarHorz seekBars[] = new SeekBarHorz[3];
	TextView valueLabels[] = new TextView[3];
	View prevColorView;
	View curColorView;
	ColorSwitchPanelSet switchPanelSet;
	CommonOptionLayout bottomLayout;

	/**
	 * Color passed in at construction; shown in the previous swatch and restored when that swatch
	 * is tapped.
	 */
	int originalColor;

	int currentColor;

	public interface OnClosedListener {
		public void onClosed(HSVColorSelectView v, boolean bOK, int currentColor);
	}

	OnClosedListener closeListener;

	public HSVColorSelectView(Context context, int color) {
		super(context);

		currentColor = color;

		originalColor = color;

		initViews(context);
	}

	@Override
	public void onColorChanged(int color) {
		float hsv[] = hsvRect.getCurrentHSV();

		// HSV components run 0..1, so each is scaled by its bar's max; a hue of 0.5 sets the hue
		// bar to 180 of 360.
		for (int j = 0; j < 3; ++j)
			seekBars[j].setProgress((int) (hsv[j] * seekBars[j].getMax()));

		currentColor = color;
		curColorView.setBackgroundColor(currentColor);

		hsvRect.refresh();
	}

	void initViews(Context context) {
		inflate(context, R.layout.layout_hsvcolorselect, this);

		hsvRect = findViewById(R.id.hrv_hsvrect);

		checkBoxes[0] = findViewById(R.id.cb_hsv_h);
		checkBoxes[1] = findViewById(R.id.cb_hsv_s);
		checkBoxes[2] = findViewById(R.id.cb_hsv_v);

		seekBars[0] = findViewById(R.id.sb_hsv_h);
		seekBars[1] = findViewById(R.id.sb_hsv_s);
		seekBars[2] = findViewById(R.id.sb_hsv_v);

		valueLabels[0] = findViewById(R.id.tv_hsv_h);
		valueLabels[1] = findViewById(R.id.tv_hsv_s);
		valueLabels[2] = findViewById(R.id.tv_hsv_v);

		prevColorView = findViewById(R.id.v_prevcolor);
		curColorView = findViewById(R.id.v_curcolor);

		switchPanelSet = findViewById(R.id.layout_colorswitchpanelset);
		bottomLayout = findViewById(R.id.col_bottom);

		// Keeps exactly one of the H/S/V boxes checked, matching the pivot component.
		CheckBoxListener cbListener = new CheckBoxListener() {
			@Override
			public void onCheckedChanged(CheckBox b, boolean bChecked) {
				if (bChecked) {
					for (int i = 0; i < 3; ++i) {
						if (checkBoxes[i] == b) {
							hsvRect.setPivotIndex(i);
							SettingsCache.getInstance().putInt("pivot_hsv", i);
						}
					}
				}
				// Runs for both checks and unchecks, forcing the box at the pivot index on and
				// every other box off.
				for (int i = 0; i < 3; ++i) {
					CheckBox box = checkBoxes[i];
					if (i != hsvRect.getPivotIndex() && box.isChecked())
						box.setChecked(false);
					else if (i == hsvRect.getPivotIndex() && !box.isChecked())
						box.setChecked(true);
				}
			}
		};

		for (CheckBox cb : checkBoxes) {
			cb.setOnCheckedChangeListener(cbListener);
		}

		// Hue spans 0..360 and saturation and value 0..100; setComponent divides by these, so 50
		// on the S bar becomes 0.5.
		seekBars[0].setMax(360);
		seekBars[1].setMax(100);
		seekBars[2].setMax(100);

		SeekBarHorzListener sbListener = new SeekBarHorzListener() {
			@Override
			public void onProgressChanged(SeekBarHorz seek, int progress, boolean fromUser) {
				// Only user drags are pushed into hsvRect; the label update below runs for every
				// progress change.
				if (fromUser) {
					for (int i = 0; i < 3; ++i) {
						if (seekBars[i] == seek) {
							hsvRect.setComponent(i, (float) progress / seek.getMax() );
							break;
						}
					}
				}

				for (int i = 0; i < 3; ++i) {
					if (seekBars[i] == seek) {
						// The hue label gets a different suffix character from the saturation and
						// value labels.
						if (i == 0)
							valueLabels[i].setText(String.format("%d", progress) + (char) 0xB0);
						else
							valueLabels[i].setText(String.format("%d", progress) + (char) 0x25);
					}
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBarHorz seek) {
			}

			@Override
			public void onStartTrackingTouch(SeekBarHorz seek) {
			}
		};
		
		for (int i = 0; i < 3; ++i)
			seekBars[i].setOnSeekBarChangeListener(sbListener);

		hsvRect.setOnColorChangedListener(this);
		prevColorView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hsvRect.setCurrentColor(originalColor);
			}
		});

		prevColorView.setBackgroundColor(originalColor);
		hsvRect.setCurrentColor(originalColor);

		// The saved pivot is used directly as an array index, so the stored value must stay within
		// 0..2; it defaults to 0, the hue box.
		checkBoxes[SettingsCache.getInstance().getInt(
				"pivot_hsv", 0)].setChecked(true);

		switchPanelSet
				.setOnColorSelectListener(new ColorSwitchPanel.OnColorSelectListener() {
					@Override
					public void onColorSelected(int pageIndex,
							int paletteIndex, int color) {
						hsvRect.setCurrentColor(color);
					}
				});

		switchPanelSet.setShowSelector(false);
		switchPanelSet
				.restoreSelection(0, 3);
		switchPanelSet.refreshUi();

		Button buttonOK = bottomLayout
				.createButton(R.string.confirm);
		// Confirming reports currentColor, which onColorChanged keeps in sync with hsvRect.
		buttonOK.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				notifyClosed(true);
			}
		});
		bottomLayout.addToRight(buttonOK);
	}

	void notifyClosed(boolean bOK) {
		if (closeListener != null)
			closeListener.onClosed(this, bOK, currentColor);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back is treated as confirmation too, passing true just like the OK button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			notifyClosed(true);
			return true;
		} else
			return super.onKeyUp(keyCode, event);
	}

	public void setOnHSVSelectViewClosedListener(OnClosedListener onClosed) {
		closeListener = onClosed;
	}
}
