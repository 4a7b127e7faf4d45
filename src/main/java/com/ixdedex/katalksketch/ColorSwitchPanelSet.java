/*
 * Wraps a ColorSwitchPanel in an inflated layout with two controls: a button that cycles palette
 * kinds, and an extension menu that offers an HSV dialog and the host's eyedropper. It tracks two
 * colours: lastColor from the last swatch tap and hsvColor from the extension menu.
 * getCurrentColor returns the one for the current mode. kindIndex is the palette on show and
 * selectedKind the palette of the last tap, and the arrow appears only while they match. Swatch
 * taps pass through onColorSelected to the outer listener, while extension-menu changes reach it
 * with kind and index -1.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdedex.katalksketch.colorpicker.ColorPickerTool;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.ColorSelectButton;

public class ColorSwitchPanelSet extends RelativeLayout implements ColorSwitchPanel.OnColorSelectListener {

	public ColorSwitchPanelSet(Context context) {
		this(context, null);
	}

	public ColorSwitchPanelSet(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ColorSwitchPanelSet(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	LinearLayout frameColors = null;
	ColorSwitchPanel colorPanel = null;
	int selectedKind;
	int csColorIndex;
	int hsvColor;
	int kindIndex = 0;
	Handler handler = null;
	View extensionMenu;
	boolean hsvMode = false;
	boolean extensionMenuEnabled = false;
	ColorSelectButton colorSelectButton;
	boolean showSelector = true;
	ColorSwitchPanel.OnColorSelectListener colorSelectListener;
	int lastColor;

	void notifyColorChanged() {
		if (colorSelectListener != null) {
			colorSelectListener.onColorSelected(-1, -1, getCurrentColor());
		}
	}

	/**
	 * setColorSwitchKind first picks the swatch closest to the old lastColor. The stored index
	 * then overrides that choice, and lastColor is reloaded from the chosen swatch.
	 */
	public void restoreSelection(int kind, int index) {
		kindIndex = kind;
		selectedKind = kindIndex;
		setColorSwitchKind(selectedKind);
		colorPanel.setSelectedIndex(index);
		csColorIndex = colorPanel.getSelectedColorIndex();
		lastColor = colorPanel.getColorAt(csColorIndex);
	}

	@Override
	public void onColorSelected(int kind, int index, int color) {
		lastColor = color;
		csColorIndex = index;
		selectedKind = kind;
		updateSelector();
		if (colorSelectListener != null) {
			colorSelectListener.onColorSelected(kind, index, color);
		}
	}

	ViewGroup container;

	void initViews(Context context) {
		handler = new Handler();
		LayoutInflater inflater = LayoutInflater.from(context);
		View contentView = inflater.inflate(R.layout.layout_colorswitch, this);
		frameColors = contentView.findViewById(R.id.frame_colors);
		colorPanel = new ColorSwitchPanel(context);
		colorPanel.setOnColorSelectListener(this);

		extensionMenu = contentView.findViewById(R.id.ll_extension_menu);
		colorSelectButton = extensionMenu.findViewById(R.id.btn_colorselect);

		if (isInEditMode() == false) {
			frameColors.addView(colorPanel);
		}

		contentView.findViewById(R.id.btn_change_colorswitch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With three kinds and the extension menu enabled, a press on kind 2 enters HSV
				// mode. The next press leaves it, and setColorSwitchKind(3) wraps to kind 0.
				// Without the menu, kind 2 goes straight to kind 0.
				if (extensionMenuEnabled && kindIndex + 1 == colorPanel.getColorSwitchKindCount() && !hsvMode) {
					setHsvMode(true);
				} else {
					setHsvMode(false);
					setColorSwitchKind(kindIndex + 1);
				}
				refreshUi();
			}
		});
		colorSelectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing opens until bindHost has supplied a container. The button stays disabled
				// while the dialog is showing, so a second dialog cannot be stacked on top.
				if (container != null) {
					colorSelectButton.setEnabled(false);
					final HSVColorSelectView hsvView = new HSVColorSelectView(getContext(), hsvColor);
					hsvView.setOnHSVSelectViewClosedListener(new HSVColorSelectView.OnClosedListener() {
						@Override
						public void onClosed(HSVColorSelectView hsv, boolean fromConfirm, int selectedColor) {
							// A cancelled dialog leaves hsvColor unchanged. In both cases the
							// dialog is removed from the container.
							if (fromConfirm) {
								colorSelectButton.setColor(selectedColor);
								hsvColor = selectedColor;
								notifyColorChanged();
							}
							container.removeView(hsvView);
							colorSelectButton.setEnabled(true);
						}
					});
					container.addView(hsvView);
				}
			}
		});

		extensionMenu.findViewById(R.id.btn_colorspoid).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// restore the previous listener once a color has been picked
				final ColorPickerTool.OnPickListener origListener = activity.eyedropper.getListener();
				// The previous listener is put back after the first callback, whatever was picked.
				// Only a pick flagged istemp updates hsvColor.
				activity.eyedropper.setOnPickListener(new ColorPickerTool.OnPickListener() {
					@Override
					public void onPicked(boolean istemp, int color) {
						if (istemp) {
							hsvColor = color;
							colorSelectButton.setColor(hsvColor);
							notifyColorChanged();
						}
						activity.eyedropper.setOnPickListener(origListener);
					}
				});
				// Needs activity to have been set by bindHost; the eyedropper button is hidden
				// while it is null.
				activity.setBrush(activity.eyedropper);
			}
		});
		// Both host-dependent buttons start hidden until a host and a container are bound.
		bindHost(null, null);
	}

	Act_KatalkSketch activity;

	public void bindHost(Act_KatalkSketch contextActivity, ViewGroup container) {
		activity = contextActivity;
		this.container = container;
		extensionMenu.findViewById(R.id.btn_colorspoid).setVisibility(activity != null ? View.VISIBLE : View.GONE);
		extensionMenu.findViewById(R.id.btn_colorselect).setVisibility(this.container != null ? View.VISIBLE : View.GONE);
	}

	public void setHsvMode(boolean enabled) {
		// Without the extension menu the mode stays as it is, but the listener is still told the
		// current colour.
		if (extensionMenuEnabled) {
			hsvMode = enabled;
		}
		if (colorSelectListener != null) {
			colorSelectListener.onColorSelected(-1, -1, getCurrentColor());
		}
		refreshUi();
	}

	public boolean isHsvMode() {
		return hsvMode;
	}

	public void refreshUi() {
		updateSelector();
		extensionMenu.setVisibility(hsvMode ? View.VISIBLE : View.GONE);
		colorPanel.setVisibility(hsvMode ? View.GONE : View.VISIBLE);
		// The label shows E in HSV mode and otherwise the 1-based kind number.
		String label = hsvMode ? "E" : String.valueOf(kindIndex + 1);
		((Button) findViewById(R.id.btn_change_colorswitch)).setText(label);
		colorSelectButton.setColor(hsvColor);
	}

	public void scrollToSelectedColor() {
		if (hsvMode == false) {
			// Posted to run on a later turn of the message loop. The scroll puts the block before
			// the selection at the left edge, so index 5 with 100-pixel blocks scrolls to 400.
			handler.post(new Runnable() {
				@Override
				public void run() {
					View csPanel = findViewById(R.id.hsv_frame_colors);
					csPanel.scrollTo(colorPanel.getCurrentSelectedColorX() - colorPanel.getColorBlockWidth(), 0);
				}
			});
		}
	}

	void updateSelector() {
		// Hides the arrow when the palette on show is not the one the selected colour came from.
		colorPanel.setShowSelector(showSelector && kindIndex == selectedKind);
	}

	public int getCSColorIndex() {
		return csColorIndex;
	}

	public int getColorSwitchKindIndex() {
		return kindIndex;
	}

	public int getCurrentColor() {
		return (hsvMode) ? hsvColor : lastColor;
	}

	public int getHSVColor() {
		return hsvColor;
	}

	public void setColorSwitchKind(int kind) {
		// Keeps the current colour's place by choosing the swatch nearest to lastColor in the new
		// palette.
		kindIndex = kind % colorPanel.getColorSwitchKindCount();
		colorPanel.setColorSwitchKind(kindIndex);
		int index = colorPanel.findClosestColorIndex(lastColor);
		colorPanel.setSelectedIndex(index);
		scrollToSelectedColor();
		updateSelector();
	}

	public void setExtensionMenuEnable(boolean enable) {
		extensionMenuEnabled = enable;
	}

	public void setInitHSVColor(int color) {
		hsvColor = color;
	}

	public void setOnColorSelectListener(ColorSwitchPanel.OnColorSelectListener listener) {
		this.colorSelectListener = listener;
	}

	public void setShowSelector(boolean show) {
		this.showSelector = show;
		updateSelector();
	}

}
