package com.ixdedex.halib.img;

import android.graphics.Bitmap;

import com.ixdedex.halib.img.ImageManager.ImageState;

/**
 * One image under one key, shared by all of its handles. Its bitmap is loaded through its loader
 * while a BitmapRef locks it, and may be dropped by ImageManager while no ref locks it.
 */
public class ImageSource	{
	/**
	 * A lock on a source's bitmap; release it when done. One ref can be locked again after
	 * release.
	 */
	public static class BitmapRef	{
		Bitmap		bitmap = null;
		ImageSource	source = null;

		public Bitmap	getBitmap()	{
			return	bitmap;
		}

		public void	release()	{
			if(source != null)
				source.manager.unlock(this);
		}
	}

	final ImageManager	manager;
	final String		key;
	BaseImageLoader		loader = null;
	ImageState			state = null;
	Bitmap				bitmap = null;
	int					handles = 0;
	int					locks = 0;
	boolean				freed = false;

	ImageSource(ImageManager manager, String key)	{
		this.manager = manager;
		this.key = key;
	}

	public String	getKey()	{
		return	key;
	}

	public ImageState	getState()	{
		return	state;
	}

	/**
	 * Gives the source its loader and state; a bitmap loaded for an earlier state is dropped, so
	 * the next lock loads it anew.
	 */
	public void	attach(BaseImageLoader loader, ImageState state)	{
		synchronized(manager)	{
			ImageState	old = this.state;
			this.loader = loader;
			this.state = state;
			loader.onPut(this, state, old, true);
			if(locks == 0)
				manager.drop(this, false);
		}
	}

	/**
	 * Locks the bitmap into ref, loading it when needed; false when nothing can be loaded.
	 */
	public boolean	loadInto(BitmapRef ref)	{
		return	manager.lock(this, ref);
	}
}
