/*
 * Builds a brush tile: a black radial gradient fills a square, small sizes are rendered larger and
 * block-averaged down, a one-pixel transparent border is added, and the result is tinted to
 * PaintView.brushColor. clearState does all of this and also sets halfWidth, halfHeight and
 * spacing from the tile size.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;

public class SquareBrush extends BaseBrush {

	public SquareBrush(String name) {
		super(name);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}
	
	Paint paint = new Paint();
	float spacing = 1.0f;
	
	@Override
	public float getMinDistance() {
		return spacing * spacing;
	}
	
	@Override
	public void attach(Act_KatalkSketch activity,BaseBrush oldBrush)
	{
		super.attach(activity,oldBrush);
		activity.getPaintView();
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
		// This is the tile side, with the cast after the doubling. For example, brushScale 3.7
		// gives 7.
		int radius = (int)(PaintView.brushScale * 2.0f);
		radius = Math.max(1,radius);
		// The side plus a one-pixel border on each side.
		int paddI = radius + 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		
		// Small tiles are drawn at a multiple of the radius and averaged down
		int newRadius = radius;
		// A small side is raised to the largest multiple of itself not over 60. For example, 7
		// gives 56, a ratio of 8. Sides 31 to 59 stay unchanged, giving a ratio of 1.
		if (newRadius < 60)
		{
			newRadius = 60/radius * radius;
		}
		
		MutableLoader.MutableBitmap tileRes = ImageUtils.newMutableLoader(newRadius, newRadius,Bitmap.Config.ARGB_8888);
		BitmapRef tileRef = tileRes.lockForWrite();
		ImageUtils.clearCanvasImage(tileRef);
		// Black at the center fades to transparent at half the side. CLAMP keeps the corners
		// outside that circle transparent.
		paint.setShader(new RadialGradient(newRadius/2.0f, newRadius/2.0f, newRadius/2.0f, Color.BLACK, 0, Shader.TileMode.CLAMP));
		new BitmapCanvas(tileRef).drawRect(new Rect(0,0,newRadius,newRadius), paint);
		
		MutableLoader.MutableBitmap padTileRes = ImageUtils.newMutableLoader(paddI, paddI, Bitmap.Config.ARGB_8888);
		BitmapRef padTileRef = padTileRes.lockForWrite();
		BitmapCanvas padCanvas = new BitmapCanvas(padTileRef);
		int ratio = newRadius / radius;
		if (ratio != 1)
		{	
			// The returned array must hold radius * radius pixels in row order, because setPixels
			// below reads it with stride radius.
			int[] pixels = ImageUtils.averageAlphaBlocks(tileRef.getBitmap(), ratio);
			tileRef.release();
			tileRes.release();
			// tileRes now refers to the small radius x radius bitmap, which the releases after the
			// branch act on.
			tileRes = ImageUtils.newMutableLoader(radius, radius, Bitmap.Config.ARGB_8888);
			BitmapRef tempPadTileRef = tileRes.lockForWrite();
			tempPadTileRef.getBitmap().setPixels(pixels, 0, radius, 0, 0, radius, radius);
			// Drawing at (1, 1) leaves the transparent border on every side.
			ImageUtils.drawBitmapAt(padCanvas, tempPadTileRef.getBitmap(), 1, 1);
			tempPadTileRef.release();
		}
		else
		{
			ImageUtils.drawBitmapAt(padCanvas, tileRef.getBitmap(), 1, 1);
		}
		
		padTileRef.release();

		tileRef.release();
		tileRes.release();
		
		buildTiles(padTileRes, false);
		// The tile is drawn in black, and its color comes only from this tint.
		tintTiles(PaintView.brushColor);
		
		// For example, radius 7 gives paddI 9, and 9 / 2 + 1 = 5.
		halfWidth = halfHeight = paddI/2 + 1;
		
		// Spacing is one sixth of the side, at least 1. For example, 7 gives about 1.17 and 12
		// gives 2.
		spacing = Math.max(1.0f, radius / 2.0f / 3.0f);
	}
}
