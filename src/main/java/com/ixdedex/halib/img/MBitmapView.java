/*
 * An ImageView whose scale type can also be set through ScaleMode, an enum wrapping android's
 * ScaleType; FIT_CENTER is its only value.
 */
package com.ixdedex.halib.img;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView for the library's images.
 */
public class MBitmapView extends ImageView	{
	public static enum ScaleMode	{
		FIT_CENTER(ScaleType.FIT_CENTER);

		final ScaleType	type;

		ScaleMode(ScaleType type)	{
			this.type = type;
		}
	}

	public MBitmapView(Context context)	{
		super(context);
	}

	public MBitmapView(Context context, AttributeSet attrs)	{
		super(context, attrs);
	}

	/**
	 * Hands the wrapped ScaleType to ImageView's own setter.
	 */
	public void	setScaleType(ScaleMode mode)	{
		setScaleType(mode.type);
	}
}
