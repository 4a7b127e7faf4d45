package com.ixdedex.halib.img;

import android.graphics.Bitmap;
import android.util.Log;

import com.ixdedex.halib.img.ImageSource.BitmapRef;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The image cache: one ImageSource a key, kept while a handle holds it. Bitmaps are loaded on
 * demand by the source's loader, and the loaded bytes are kept under the limit set by
 * setMaxMemory by dropping the bitmaps of unlocked sources, least recently used first.
 */
public class ImageManager	{
	private static final String TAG = "ImageManager";
	private static ImageManager	instance = null;

	/**
	 * What a loader keeps on a source to load it again.
	 */
	public static class ImageState	{
	}

	/**
	 * One holder of a source; the source is freed when its last handle is released.
	 */
	public static class ImageHandle	{
		protected final ImageSource	source;
		private boolean	released = false;

		protected ImageHandle(ImageSource source)	{
			this.source = source;
			synchronized(source.manager)	{
				source.handles++;
			}
		}

		public ImageSource	getSource()	{
			return	source;
		}

		/**
		 * A new handle on the same source, released on its own.
		 */
		public ImageHandle	duplicate()	{
			return	new ImageHandle(source);
		}

		public boolean	isReleased()	{
			return	released;
		}

		public void	release()	{
			synchronized(source.manager)	{
				if(released)
					return;
				released = true;
				if(--source.handles == 0)
					source.manager.free(source);
			}
		}

		/**
		 * Locks the bitmap into a new ref; null when nothing can be loaded.
		 */
		public BitmapRef	lockForRead()	{
			BitmapRef	ref = new BitmapRef();
			return	lockInto(ref) ? ref : null;
		}

		/**
		 * Locks the bitmap into the caller's ref; false when nothing can be loaded.
		 */
		public boolean	lockInto(BitmapRef ref)	{
			return	source.loadInto(ref);
		}
	}

	private final HashMap<String, ImageSource>	sources = new HashMap<String, ImageSource>();
	// loaded sources, least recently locked first
	private final LinkedHashMap<ImageSource, Boolean>	loaded = new LinkedHashMap<ImageSource, Boolean>(16, 0.75f, true);
	private long	usedMemory = 0;
	private int		maxMemory = Integer.MAX_VALUE;

	public static synchronized ImageManager	getInstance()	{
		if(instance == null)
			instance = new ImageManager();
		return	instance;
	}

	public synchronized void	setMaxMemory(int bytes)	{
		maxMemory = bytes;
		trim();
	}

	public synchronized int	getMemoryLimit()	{
		return	maxMemory;
	}

	public synchronized ImageHandle	obtainHandle(String key)	{
		return	new ImageHandle(obtainSource(key));
	}

	/**
	 * The source under key, made when there is none; it lives while a handle holds it.
	 */
	public synchronized ImageSource	obtainSource(String key)	{
		ImageSource	s = sources.get(key);
		if(s == null)	{
			s = new ImageSource(this, key);
			sources.put(key, s);
		}
		return	s;
	}

	synchronized boolean	lock(ImageSource s, BitmapRef ref)	{
		ref.release();
		if(s.freed || s.loader == null)
			return	false;
		if(s.bitmap == null)	{
			Bitmap	b = load(s);
			if(b == null)
				return	false;
			s.bitmap = b;
			usedMemory += b.getByteCount();
		}
		loaded.put(s, Boolean.TRUE);
		s.locks++;
		ref.source = s;
		ref.bitmap = s.bitmap;
		trim();
		return	true;
	}

	synchronized void	unlock(BitmapRef ref)	{
		ref.source.locks--;
		ref.source = null;
		ref.bitmap = null;
	}

	private Bitmap	load(ImageSource s)	{
		while(true)	{
			try	{
				return	s.loader.loadBitmap(s);
			}	catch(OutOfMemoryError e)	{
				Log.w(TAG, "out of memory loading " + s.key);
				dropUnlocked(0);
				if(!s.loader.advanceSampleSize(s))
					return	null;
			}	catch(Exception e)	{
				Log.w(TAG, "failed to load " + s.key, e);
				if(!s.loader.handleError(s, e))
					return	null;
			}
		}
	}

	private void	trim()	{
		if(usedMemory > maxMemory)
			dropUnlocked(maxMemory);
	}

	private void	dropUnlocked(long limit)	{
		Iterator<ImageSource>	it = loaded.keySet().iterator();
		while(usedMemory > limit && it.hasNext())	{
			ImageSource	s = it.next();
			if(s.locks == 0)	{
				it.remove();
				unload(s, true);
			}
		}
	}

	synchronized void	drop(ImageSource s, boolean keep)	{
		if(s.bitmap != null)	{
			loaded.remove(s);
			unload(s, keep);
		}
	}

	private void	unload(ImageSource s, boolean keep)	{
		if(keep)
			s.loader.onDrop(s, s.bitmap);
		usedMemory -= s.bitmap.getByteCount();
		s.bitmap = null;
	}

	synchronized void	free(ImageSource s)	{
		drop(s, false);
		s.freed = true;
		sources.remove(s.key);
		if(s.loader != null)
			s.loader.evict(s, s.state);
	}
}
