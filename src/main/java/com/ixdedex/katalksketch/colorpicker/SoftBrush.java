/*
 * Builds a soft round brush mask and writes its tiles straight into the target bitmap through
 * BitmapFuncLoader instead of drawing them with the canvas. The mask fades the brush color from
 * the center out to transparent at the rim, with a white core drawn on top. Attaching the brush
 * puts the paint view into erase mode and detaching takes it out again. clearState rebuilds the
 * mask from PaintView.brushScale and brushColor, so the tiles reflect the values read when it last
 * ran.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.MotionEvent;

import com.ixdedex.bitmaputil.BitmapFuncLoader;
import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;

public class SoftBrush extends BaseBrush {

	public SoftBrush(String name) {
		super(name);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}
	
	Paint paint = new Paint();
	float spacing = 1.0f;
	float[] srcPoint = new float[]{0,0};
	float[] dstPoint = new float[]{0,0};
	
	/**
	 * With an activity attached, this locks the composite bitmap, clears it and releases the lock
	 * before it reports true. Without an activity it only reports true.
	 */
	@Override
	public boolean isEraser()
	{
		if (activity != null)
		{
			BitmapRef compositeRef = activity.getPaintView().compositeBitmap.lockForWrite();
			ImageUtils.clearCanvasImage(compositeRef);
			compositeRef.release();
		}
		return true;
	}
	
	@Override
	public float getMinDistance() {
		// Squared spacing, which is 1 for this brush.
		return spacing * spacing;
	}

	/**
	 * The canvas is used only for its matrix. The tile goes to the bitmap pixel that the canvas
	 * would map (x, y) to, and fractions are truncated.
	 */
	@Override
	protected void drawTile(Canvas dstCanvas, Bitmap dstBmp,
			Bitmap tile, float x, float y, Paint tilePaint) {
		// Map the point through the canvas matrix to bitmap coordinates
		Matrix curMatrix = dstCanvas.getMatrix();
		// These are reused point buffers, so no array is allocated for each stamp.
		srcPoint[0] = x;
		srcPoint[1] = y;
		curMatrix.mapPoints(dstPoint, srcPoint);
		BitmapFuncLoader.instance.DrawBitmapValueMax(dstBmp, tile, (int)dstPoint[0], (int)dstPoint[1]);
	}
	
	@Override
	public void detach(Act_KatalkSketch activity)
	{
		// Erase mode is turned off after the base detach has run.
		super.detach(activity);
		activity.getPaintView().setEraseMode(false);
	}
	
	@Override
	public void attach(Act_KatalkSketch activity,BaseBrush oldBrush)
	{
		super.attach(activity,oldBrush);
		activity.getPaintView().setEraseMode(true);
	}

	@Override
	public boolean onTouch(PaintView pv, MotionEvent e) 
	{
		return super.onTouch(pv, e);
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
		//SoftBrush likes even radius
		int size = Math.max(1,(int)PaintView.brushScale * 2);
		// The cast binds before the doubling, so size is always even unless brushScale is below 1,
		// where max gives 1. For example, brushScale 3.7 gives 3 * 2 = 6 and a radius of 3.0.
		float radius = size / 2.0f;
		MutableLoader.MutableBitmap maskRes = ImageUtils.newMutableLoader(size, size, Bitmap.Config.ARGB_8888);
		BitmapRef maskRef = maskRes.lockForWrite();
		BitmapCanvas maskCanvas = new BitmapCanvas(maskRef);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		maskRef.getBitmap().eraseColor(Color.TRANSPARENT);
		int brushColor = PaintView.brushColor;
		// The outer gradient keeps brushColor out to 25% of the radius, then fades to the same RGB
		// with zero alpha at the rim.
		int[] colors = new int[] { brushColor, brushColor, PaintView.brushColor & 0x00ffffff };
		// The white core stays opaque to 80% of its own radius, then fades to transparent white.
		int[] inColors = new int[] { Color.WHITE, Color.WHITE, Color.WHITE & 0x00ffffff };
		float[] colorSteps = new float[] { 0.0f,0.25f,1.0f }; 
		float[] inColorSteps = new float[] { 0.0f,0.8f,1.0f }; 
		// A radius under 30 means a size under 60. Such masks are rendered at a fixed 60x60 with
		// core radius 7, then filtered down into size x size.
		if (radius < 30)
		{
			// Small brushes are drawn at 60x60 and scaled down
			MutableLoader.MutableBitmap srcRes = ImageUtils.newMutableLoader(60, 60, Bitmap.Config.ARGB_8888);
			BitmapRef srcRef = srcRes.lockForWrite();
			srcRef.getBitmap().eraseColor(Color.TRANSPARENT);
			paint.setShader(new RadialGradient(30.0f, 30.0f, 30.0f, colors, colorSteps, Shader.TileMode.CLAMP));
			new BitmapCanvas(srcRef).drawCircle(30.0f, 30.0f, 30.0f, paint);
			paint.setShader(new RadialGradient(30.0f, 30.0f, 7.0f, inColors, inColorSteps, Shader.TileMode.CLAMP));
			new BitmapCanvas(srcRef).drawCircle(30.0f, 30.0f, 7.0f, paint);
			
			// The destination Rect scales the 60x60 image to the mask size.
			maskCanvas.drawBitmap(srcRef.getBitmap(), null, new Rect(0,0,size,size), paint);
			// The lock is released before the resource that owns it.
			srcRef.release();
			srcRes.release();
		}
		else
		{	
			// Large brushes are drawn directly at mask resolution.
			paint.setShader(new RadialGradient(radius, radius, radius, colors, colorSteps, Shader.TileMode.CLAMP));
			maskCanvas.drawCircle(radius, radius, radius, paint);
			// Core radius is 25% of the brush radius, truncated. For example, radius 40 gives 10.
			int inFalloff = (int)(25.0f * radius / 100.0f);
			paint.setShader(new RadialGradient(radius, radius, inFalloff, inColors, inColorSteps, Shader.TileMode.CLAMP));
			maskCanvas.drawCircle(radius, radius, inFalloff, paint);
		}
		// The write lock is released before buildTiles reads the mask.
		maskRef.release();
		buildTiles(maskRes, true);
		// Half of the even mask size. For example, size 4 gives 2.
		halfWidth = halfHeight = size/2;
		spacing = 1.0f;
	}
}
