package com.ixdedex.halib.img;

import android.graphics.Canvas;

/**
 * A Canvas drawing into the bitmap of a locked BitmapRef.
 */
public class BitmapCanvas extends Canvas	{
	public BitmapCanvas(ImageSource.BitmapRef ref)	{
		super(ref.getBitmap());
	}
}
