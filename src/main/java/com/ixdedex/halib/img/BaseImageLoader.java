package com.ixdedex.halib.img;

import android.graphics.Bitmap;

import com.ixdedex.halib.img.ImageManager.ImageState;

/**
 * Loads the bitmaps of the sources attached to it. ImageManager calls these hooks: loadBitmap
 * when a locked source has no bitmap, advanceSampleSize after an OutOfMemoryError, handleError
 * after any other failure, onDrop before an unlocked bitmap is dropped to free memory, onPut when
 * a state is attached and evict when the source's last handle is released.
 */
public abstract class BaseImageLoader	{

	protected abstract Bitmap loadBitmap(ImageSource src);

	protected void	evict(ImageSource s, ImageState st)	{
	}

	protected void	onPut(ImageSource s, ImageState st, ImageState oldState, boolean useNewState)	{
	}

	/**
	 * Returns true when the load is to be tried again.
	 */
	protected boolean handleError(ImageSource src, Exception t)	{
		return false;
	}

	/**
	 * Returns true when a smaller decode can be tried.
	 */
	protected boolean	advanceSampleSize(ImageSource src)	{
		return false;
	}

	protected void cancelDecode(ImageSource src)	{
	}

	/**
	 * The bitmap is about to be dropped; a loader whose bitmaps can't be decoded again keeps
	 * them here.
	 */
	protected void	onDrop(ImageSource src, Bitmap bitmap)	{
	}
}
