package com.ixdedex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * A check box whose listener is handed this class. As with android's CheckBox, a click toggles
 * it, and setChecked calls the listener when the state changes.
 */
public class CheckBox extends android.widget.CheckBox {

	public interface CheckBoxListener {
		public void onCheckedChanged(CheckBox box, boolean checked);
	}

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnCheckedChangeListener(final CheckBoxListener listener) {
		super.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				listener.onCheckedChanged(CheckBox.this, checked);
			}
		});
	}
}
