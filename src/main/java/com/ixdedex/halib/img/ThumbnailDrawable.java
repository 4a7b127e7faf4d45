/*
 * Draws a handle's bitmap stretched over the drawable's bounds, locking it through one reused
 * BitmapRef only for the span of each draw or size query and releasing it at once, so the cache
 * stays free to drop it between frames. A null handle, or one whose bitmap can't be loaded, draws
 * nothing and gives -1 for both sizes, which Drawable reads as having no intrinsic size.
 */
package com.ixdedex.halib.img;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.ixdedex.halib.img.ImageManager.ImageHandle;

/**
 * Draws the current bitmap of a handle, stretched to its bounds; its size is the bitmap's.
 * The handle stays its owner's.
 */
public class ThumbnailDrawable extends Drawable	{
	final ImageHandle	handle;
	final ImageSource.BitmapRef	ref = new ImageSource.BitmapRef();
	final Paint	paint = new Paint();

	public ThumbnailDrawable(Resources res, ImageHandle handle, boolean filter, boolean dither)	{
		this.handle = handle;
		paint.setFilterBitmap(filter);
		paint.setDither(dither);
	}

	@Override
	public void	draw(Canvas canvas)	{
		if(handle != null && handle.lockInto(ref))	{
			canvas.drawBitmap(ref.getBitmap(), null, getBounds(), paint);
			ref.release();
		}
	}

	/**
	 * Locks only to read one side of the bitmap; -1 when the lock fails.
	 */
	private int	size(boolean width)	{
		int	size = -1;
		if(handle != null && handle.lockInto(ref))	{
			size = width ? ref.getBitmap().getWidth() : ref.getBitmap().getHeight();
			ref.release();
		}
		return	size;
	}

	@Override
	public int	getIntrinsicWidth()	{
		return	size(true);
	}

	@Override
	public int	getIntrinsicHeight()	{
		return	size(false);
	}

	@Override
	public void	setAlpha(int alpha)	{
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void	setColorFilter(ColorFilter cf)	{
		paint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int	getOpacity()	{
		// Reported translucent whatever the bitmap holds.
		return	PixelFormat.TRANSLUCENT;
	}
}
