package com.ixdedex.halib.img.loaders;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.ixdedex.halib.img.BaseImageLoader;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ImageManager.ImageState;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.ImageSource.BitmapRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Blank bitmaps to draw on. When the cache drops one that was written, it is first saved to a
 * "tmp_" file under the base path, and the next lock reads it back.
 */
public class MutableLoader extends BaseImageLoader	{
	private static final String TAG = "MutableLoader";
	private static MutableLoader	instance = null;

	static class MutableState extends ImageState	{
		int				width, height;
		Bitmap.Config	config;
		File			file;
		boolean			dirty = false;
	}

	/**
	 * A handle whose bitmap may be written.
	 */
	public static class MutableBitmap extends ImageHandle	{
		MutableBitmap(ImageSource source)	{
			super(source);
		}

		@Override
		public MutableBitmap	duplicate()	{
			return	new MutableBitmap(source);
		}

		/**
		 * Locks the bitmap for drawing into it; release the ref when done.
		 */
		public BitmapRef	lockForWrite()	{
			BitmapRef	ref = lockForRead();
			if(ref != null)
				((MutableState) source.getState()).dirty = true;
			return	ref;
		}
	}

	final String	basePath;
	final boolean	swapToFile;
	static int		counter = 0;

	MutableLoader(String basePath, boolean swapToFile)	{
		this.basePath = basePath;
		this.swapToFile = swapToFile;
	}

	/**
	 * basePath is the prefix of the swap files; without swapToFile a dropped bitmap comes back
	 * blank. clearOld deletes the files left by an earlier run.
	 */
	public static void	init(String basePath, boolean swapToFile, boolean clearOld)	{
		if(clearOld)	{
			File	prefix = new File(basePath);
			File[]	old = prefix.getParentFile().listFiles();
			if(old != null)
				for(File f : old)
					if(f.getName().startsWith(prefix.getName()))
						f.delete();
		}
		instance = new MutableLoader(basePath, swapToFile);
	}

	public static MutableLoader	getInstance()	{
		return	instance;
	}

	public MutableBitmap	create(ImageManager mgr, int width, int height, Bitmap.Config config)	{
		MutableState	st = new MutableState();
		st.width = width;
		st.height = height;
		st.config = config;
		String	key;
		synchronized(MutableLoader.class)	{
			key = String.valueOf(++counter);
		}
		st.file = new File(basePath + key);
		MutableBitmap	h = new MutableBitmap(mgr.obtainSource("@Mutable:" + key));
		h.getSource().attach(this, st);
		return	h;
	}

	/**
	 * A new bitmap holding the image of source, scaled to width x height.
	 */
	public MutableBitmap	createCopy(ImageManager mgr, int width, int height, Bitmap.Config config, ImageHandle source)	{
		MutableBitmap	h = create(mgr, width, height, config);
		BitmapRef	src = source.lockForRead();
		if(src != null)	{
			BitmapRef	dst = h.lockForWrite();
			new Canvas(dst.getBitmap()).drawBitmap(src.getBitmap(), null, new Rect(0, 0, width, height), null);
			dst.release();
			src.release();
		}
		return	h;
	}

	@Override
	protected Bitmap	loadBitmap(ImageSource src)	{
		MutableState	st = (MutableState) src.getState();
		Bitmap	b = Bitmap.createBitmap(st.width, st.height, st.config);
		if(st.file.exists())	{
			try	{
				FileInputStream	in = new FileInputStream(st.file);
				try	{
					ByteBuffer	buf = ByteBuffer.allocate(b.getByteCount());
					in.getChannel().read(buf);
					buf.rewind();
					b.copyPixelsFromBuffer(buf);
				}	finally	{
					in.close();
				}
			}	catch(IOException e)	{
				Log.e(TAG, "can't read " + st.file, e);
			}
		}
		return	b;
	}

	@Override
	protected void	onDrop(ImageSource src, Bitmap bitmap)	{
		MutableState	st = (MutableState) src.getState();
		if(!st.dirty || !swapToFile)
			return;
		try	{
			ByteBuffer	buf = ByteBuffer.allocate(bitmap.getByteCount());
			bitmap.copyPixelsToBuffer(buf);
			buf.rewind();
			FileOutputStream	out = new FileOutputStream(st.file);
			try	{
				out.getChannel().write(buf);
			}	finally	{
				out.close();
			}
			st.dirty = false;
		}	catch(IOException e)	{
			Log.e(TAG, "can't write " + st.file, e);
		}
	}

	@Override
	protected void	evict(ImageSource s, ImageState st)	{
		((MutableState) st).file.delete();
	}
}
