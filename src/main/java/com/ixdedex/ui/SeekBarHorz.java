/*
 * Adapts android's seek bar callbacks so each of the three reaches a SeekBarHorzListener with this
 * bar in place of the SeekBar argument, passing progress and fromUser through unchanged. Setting a
 * listener replaces the earlier one, as the wrapped setter keeps only one.
 */
package com.ixdedex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A horizontal seek bar whose listener is handed this class rather than android's SeekBar.
 */
public class SeekBarHorz extends SeekBar {

	public interface SeekBarHorzListener {
		public void onProgressChanged(SeekBarHorz bar, int progress, boolean fromUser);
		public void onStartTrackingTouch(SeekBarHorz bar);
		public void onStopTrackingTouch(SeekBarHorz bar);
	}

	public SeekBarHorz(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The listener is called without a null check, so it must not be null.
	 */
	public void setOnSeekBarChangeListener(final SeekBarHorzListener listener) {
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				listener.onProgressChanged(SeekBarHorz.this, progress, fromUser);
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				listener.onStartTrackingTouch(SeekBarHorz.this);
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				listener.onStopTrackingTouch(SeekBarHorz.this);
			}
		});
	}
}
