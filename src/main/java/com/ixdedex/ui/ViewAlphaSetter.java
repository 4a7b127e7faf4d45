package com.ixdedex.ui;

import android.view.View;

public class ViewAlphaSetter {

	/**
	 * alpha runs from 0 (invisible) to 255 (opaque).
	 */
	public static void setAlpha(View view, int alpha) {
		view.setAlpha(alpha / 255.0f);
	}
}
