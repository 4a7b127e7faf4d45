/*
 * A crayon brush stamps a tip image tinted with the current brush color. The constructor reads
 * only the pixel bounds of each tip resource and sorts the tips by width. Each clearState call
 * builds a square stamp sized from PaintView.brushScale, fills it with brushColor masked by the
 * best-fitting tip, passes it to buildTiles, and sets spacing and the half size from it.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader.DecodeOptions;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.PaintView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.sysavan.sspatcher.DebugLog;

public class CrayonBrush extends BaseBrush {
	Paint paint = new Paint();
	float spacing =1; 
	Resources resources = null;
	
	/**
	 * Holds the bounds of one tip resource, recorded without decoding its pixels.
	 */
	static class TipInfo {
		public int width = 1;
		public int height = 1;
		public int resId = 0;
	}
	ArrayList<TipInfo> tips = new ArrayList<TipInfo>();
	
	public CrayonBrush(String key, Resources resources, int[] tipIds, float sizeRatio, int alpha) {
		super(key);
		this.resources = resources;
		paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
		paint.setAlpha(alpha);
		
		this.sizeRatio = sizeRatio; 
		
		for(int resId : tipIds) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// inJustDecodeBounds fills outWidth and outHeight without allocating a bitmap.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(this.resources, resId, options);
			TipInfo info = new TipInfo();
			info.width = options.outWidth;
			info.height = options.outHeight;
			info.resId = resId;
			tips.add(info);
		}
		// Ascending width order lets pickTip fall back to narrower tips by walking the indexes
		// downward.
		Collections.sort(tips, new Comparator() {
			public int compareTips(TipInfo item1, TipInfo item2) {
				if(item1.width < item2.width)
					return -1;
				else if(item1.width > item2.width)
					return 1;
				else
					return 0;
			}

			@Override
			public int compare(Object object1, Object object2) {
				return compareTips((TipInfo)object1, (TipInfo)object2);
			}
		});
	}
	/**
	 * Stamp size divided by sizeRatio gives the spacing. The constructor overwrites this default.
	 */
	float sizeRatio = 4;

	@Override
	public float getMinDistance() {
		return spacing * spacing;
	}
		
	// Picks the tip closest in width to the target, falling back to smaller tips if loading fails.
	ImageManager.ImageHandle pickTip(int targetSize) {
		// For example, widths 8, 16 and 32 with target 20 give distances 12, 4 and 12, so index 1
		// is chosen. On a tie the narrower tip wins, because the test is strict. With no tips,
		// get(0) throws inside the try, the exception is caught, and null is returned.
		int bestIndex = 0;
		int bestDistance = 9999999;
		for(int i = 0; i < tips.size(); i++) {
			int distance = Math.abs(tips.get(i).width - targetSize);
			if(distance < bestDistance) {
				bestIndex = i;
				bestDistance = distance;
			}
		}

		ImageManager.ImageHandle bitmap = null;
		for(int index = bestIndex; index >= 0; index--) {
			try {
				TipInfo info = tips.get(index);
				// A load failure, whether OutOfMemoryError or another exception, moves on to the
				// next narrower tip.
				bitmap = ResourceLoader.getInstance().loadResource(ImageManager.getInstance(), resources, info.resId, new DecodeOptions());
				DebugLog.debug("Crayon", "Selected "+ bestIndex + " want:" + targetSize) ;
				break;
			} catch(OutOfMemoryError error) {
				continue;
			} catch(Exception ex) {
				continue;
			}
		} 	
		return bitmap;
	}

	@Override
	public void attach(Act_KatalkSketch activity, BaseBrush previousTool) {
		super.attach(activity, previousTool);
	}
	
	@Override
	public float getSpacing() {
		return spacing;
	}
	@Override
	public Paint createPaint() {
		return paint;
	}

	@Override
	protected void clearState() {
		
		// The cast binds before the multiply, so brushScale 2.7 gives 2*3 = 6, and any scale below
		// 1 gives 1.
		int s = Math.max(1, (int)PaintView.brushScale * 3);
		MutableLoader.MutableBitmap loader = MutableLoader.getInstance().create(ImageManager.getInstance(), s, s, Bitmap.Config.ARGB_8888);
		BitmapRef bitmap = loader.lockForWrite();
		
		BitmapCanvas canvas = new BitmapCanvas(bitmap);
		Paint taperPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// The solid brushColor fill goes down first. DST_IN then keeps it only where the tip has
		// alpha, scaled by that alpha.
		canvas.drawColor(PaintView.brushColor);
		taperPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.DST_IN ));
		ImageManager.ImageHandle tipBitmap = pickTip(s);
		if(tipBitmap != null) {
			BitmapRef src = tipBitmap.lockForRead();
			// The tip is stretched to s by s regardless of its own aspect ratio.
			canvas.drawBitmap(src.getBitmap(), null, new Rect(0, 0, s, s), taperPaint);
			src.release(); tipBitmap.release();
		}
		bitmap.release();
		
		buildTiles(loader, true);
		
		// For example, s = 24 with sizeRatio 4 gives spacing 6, and the integer division gives
		// halfWidth 12.
		spacing = Math.max(1, s / sizeRatio);
		halfWidth = halfHeight = s/2;
	}
}
