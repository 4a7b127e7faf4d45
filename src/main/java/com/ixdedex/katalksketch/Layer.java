/*
 * Represents one drawing layer: an image handle it owns, a scaled thumbnail, visibility, lock,
 * opacity and modified flags, and a unique raw file path. setSource replaces and releases the old
 * handle and redraws the thumbnail; getSnapshot hands out read or write locks on the source, and
 * release frees both handles and deletes the backing file.
 */
package com.ixdedex.katalksketch;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;

import java.util.UUID;

import kr.co.sysavan.sspatcher.Logger;

class Layer {
	private ImageHandle source = null;
	public boolean visible = true;
	public boolean locked = false;
	public int opacity = 255;
	private MutableLoader.MutableBitmap thumbnail = null;
	public boolean modified = false;
	public String filePath = null;

	public Layer() {
		// A random UUID with dashes removed gives a 32-hex-character suffix, so each layer gets
		// its own file name.
		String rand = UUID.randomUUID().toString().replaceAll("-", "");
		filePath = KatalkSketchApplication.filesPath + "/" + String.format("layer_data_%s.raw", rand);
	}

	// Requesting a snapshot for a mutating operation marks the layer modified;
	// locked layers only hand out the read-only bitmap.
	public ImageSource.BitmapRef getSnapshot(boolean mutableOp) {
		if (mutableOp)
			modified = true;

		if (source == null)
			return null;
		
		// An unlocked mutable request casts source, which then must be a MutableBitmap. Callers
		// unlock the returned ref.
		if (locked || !mutableOp)
			return source.lockForRead();
		else
			return ((MutableLoader.MutableBitmap) source).lockForWrite();
	}

	public ImageHandle getSource() {
		return source;
	}

	public void setSource(ImageHandle handle) {
		// Takes ownership of handle and releases the previous handle.
		if (source != null)
			source.release();

		source = handle;

		updateThumbnail();
	}

	public boolean lockInto(ImageSource.BitmapRef ref) {
		if(source==null)
			return false;
		return source.lockInto(ref);
	}

	public ImageHandle getThumbnail() {
		return thumbnail;
	}

	public void updateThumbnail() {		
		// The thumbnail is created once at PaintView's thumbnail size and kept across source
		// changes.
		int width = PaintView.getThumbnailWidth();
		int height = PaintView.getThumbnailHeight();

		if (thumbnail == null) {
			thumbnail = MutableLoader.getInstance()
					.create(ImageManager.getInstance(), width, height, Bitmap.Config.ARGB_8888);
		}

		if (thumbnail != null && source != null) {
			ImageSource.BitmapRef br_thumb = thumbnail.lockForWrite();
			ImageSource.BitmapRef br_layer = source.lockForRead();
			Rect dstRect = new Rect(0, 0, width, height);
			// A null source rect draws the whole layer bitmap, scaled to fill the thumbnail.
			ImageUtils.drawBitmapRect(
					new BitmapCanvas(br_thumb),
					br_layer.getBitmap(), null, dstRect);
			br_thumb.release();
			br_layer.release();
		}
	}

	public void release() {
		if (source != null)
			source.release();
		if (thumbnail != null)
			thumbnail.release();

		// Nulling both handles makes later getSnapshot and lockInto calls return null and false.
		thumbnail = null;
		source = null;
		
		boolean deleted = ImageUtils.deleteFile(filePath);
		Logger.info("LayerItem", "Layer File delete result = " + deleted);
	}
}
