/*
 * Shows a small preview of the painting built from three cached thumbnail bitmaps. One merges all
 * layers below the current layer, one holds the current layer alone, and one merges the layers
 * above. setActivity must come first, since renderThumbnails and onDraw reach the layers through
 * activity.paintView. renderThumbnails rebuilds the three bitmaps and invalidates, and onDraw then
 * stacks them bottom, current, top, scaled to the view size.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;

public class MergedThumbnailView extends View {
	public MergedThumbnailView(Context context) {
		super(context);
	}

	public MergedThumbnailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MergedThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	Act_KatalkSketch activity = null;
	MutableLoader.MutableBitmap topLoader = null;
	MutableLoader.MutableBitmap currentLoader = null;
	MutableLoader.MutableBitmap bottomLoader = null;

	public void renderThumbnails() {
		// The three bitmaps are created once at thumbnail size and reused by later renders.
		if (topLoader == null) {
			topLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), PaintView.getThumbnailWidth(),
					PaintView.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		}
		if (currentLoader == null) {
			currentLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), PaintView.getThumbnailWidth(),
					PaintView.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		}
		if (bottomLoader == null) {
			bottomLoader = MutableLoader.getInstance().create(ImageManager.getInstance(), PaintView.getThumbnailWidth(),
					PaintView.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
		}

		final Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		final PaintView paintView = activity.paintView;
		Rect thumbnailRect = new Rect(0, 0, PaintView.getThumbnailWidth(), PaintView.getThumbnailHeight());

		// layers below, the current layer, and layers above
		loaders = new MutableLoader.MutableBitmap[] { bottomLoader, currentLoader, topLoader };
		// Holds a start and end layer index for each group. With 5 layers and layer 2 current,
		// bottom covers 0 and 1, current covers 2, and top covers 3 and 4.
		int[] blockOffsets = new int[] { 0, paintView.getCurrentLayerIdx(), paintView.getCurrentLayerIdx(),
				paintView.getCurrentLayerIdx() + 1, paintView.getCurrentLayerIdx() + 1, paintView.getLayerCount() };

		ImageSource.BitmapRef layerRef = new ImageSource.BitmapRef();
		for (int groupIndex = 0; groupIndex < 3; ++groupIndex) {
			ImageSource.BitmapRef thumbnail = loaders[groupIndex].lockForWrite();
			ImageUtils.clearCanvasImage(thumbnail);
			final BitmapCanvas thumbnailCanvas = new BitmapCanvas(thumbnail);

			int idx = blockOffsets[groupIndex * 2];
			final int maxIdx = blockOffsets[groupIndex * 2 + 1];

			while (idx < maxIdx) {
				Layer layer = paintView.layers.get(idx);
				// Skips layers that are hidden, fully transparent, or whose thumbnail cannot be
				// locked.
				if (layer.visible && layer.opacity > 0 && layer.getThumbnail().lockInto(layerRef)) {
					// The current layer is stored at full alpha so onDraw can apply its opacity on
					// each draw. An opacity change then shows after a redraw without rebuilding
					// the bitmaps.
					if (groupIndex != 1) {
						layerPaint.setAlpha(layer.opacity);
					} else {
						layerPaint.setAlpha(255);
					}
					thumbnailCanvas.drawBitmap(layerRef.getBitmap(), null, thumbnailRect, layerPaint);
					layerRef.release();
				}
				++idx;
			}
			// Releases the write lock taken for this group before moving on to the next.
			thumbnail.release();
		}

		invalidate();
	}

	MutableLoader.MutableBitmap[] loaders = null;
	Rect destRect = new Rect();
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

	public void setActivity(Act_KatalkSketch contextActivity) {
		activity = contextActivity;
		renderThumbnails();
	}

	ImageSource.BitmapRef br = new ImageSource.BitmapRef();

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until renderThumbnails has run once.
		if (loaders != null) {
			for (int i = 0; i < 3; ++i) {
				if (loaders[i].lockInto(br)) {
					if (i == 1) {
						paint.setAlpha(activity.paintView.getCurrentLayerItem().opacity);
					} else {
						paint.setAlpha(255);
					}
					canvas.drawBitmap(br.getBitmap(), null, destRect, paint);
					br.release();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The thumbnails are stretched to fill the whole view.
		destRect.set(0, 0, w, h);
	}
}
