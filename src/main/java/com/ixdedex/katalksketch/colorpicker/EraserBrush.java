/*
 * An eraser stamps a soft round tile drawn with MULTIPLY blending. clearState builds a white
 * square whose side is twice PaintView.brushScale and punches a graded hole into it with a radial
 * gradient. The tile then goes to buildTiles, and the spacing is derived from its radius.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;

public class EraserBrush extends BaseBrush {
	Paint paint = new Paint();
	float spacing = 1; 
	
	public EraserBrush(String key) {
		super(key);
		paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.MULTIPLY ));
	}

	@Override
	public float getMinDistance() {
		return spacing * spacing;
	}

	@Override
	public void detach(Act_KatalkSketch activity) {
		super.detach(activity);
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
		// For example, brushScale 10 gives s = 20 and hs = 10, and the spacing below becomes
		// max(1, 2.5) = 2.5.
		int s = Math.max(1, (int)(PaintView.brushScale * 2.0f));
		float hs = s/2.0f;
		
		
		MutableLoader.MutableBitmap loader = ImageUtils.newMutableLoader(s, s, Bitmap.Config.ARGB_8888);
		BitmapRef bitmap = loader.lockForWrite();
		bitmap.getBitmap().eraseColor(0xffffffff);
		
		BitmapCanvas canvas = new BitmapCanvas(bitmap);
		Paint taperPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
		// The gradient radius is s, twice the circle radius hs. Under DST_OUT, the white is fully
		// removed at the center and about half removed at the circle's edge, while the corners
		// outside the circle stay opaque white.
		taperPaint.setShader(new RadialGradient(hs,hs, s, new int[] {0xffffffff,0xffffffff,0x00ffffff},new float[] {0,0,1}, Shader.TileMode.CLAMP));
		taperPaint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.DST_OUT));
		canvas.drawCircle(hs, hs, hs, taperPaint);
		bitmap.release();
		buildTiles(loader, true);
		
		spacing = Math.max(1, hs/4);
		halfWidth = halfHeight = s/2;
	}
}
