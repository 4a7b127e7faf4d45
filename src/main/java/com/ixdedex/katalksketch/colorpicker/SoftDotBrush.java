/*
 * Builds a soft round dot tile whose colour comes from the shared brush colour and scale, then
 * stamps it at stroke points into the target bitmap through BitmapFuncLoader's native drawing
 * call. clearState renders the tile and hands it to the base class with buildTiles. It also sets
 * the spacing that getSpacing and getMinDistance report. attach switches the paint view into erase
 * mode and detach switches it back. isEraser also wipes the composite bitmap whenever an activity
 * is attached.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;

import com.ixdedex.bitmaputil.BitmapFuncLoader;
import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;

public class SoftDotBrush extends BaseBrush {
	Paint blendPaint = new Paint();
	float spacing = 1;
	float[] srcPoint={0,0},dstPoint={0,0};

	public SoftDotBrush(String name) {
		super(name);
		blendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
	}
	@Override
	protected void drawTile(Canvas canvas, Bitmap bitmap, Bitmap tileBitmap, float centerX, float centerY, Paint paint) {
		// The native call receives the bitmap rather than the canvas, so the canvas transform must
		// be applied to the centre here; the mapped result is truncated to whole pixels.
		Matrix matrix = canvas.getMatrix();
		srcPoint[0] = centerX; srcPoint[1] = centerY;
		matrix.mapPoints(dstPoint, srcPoint);
		BitmapFuncLoader.instance.DrawBitmapAlphaMax(bitmap, tileBitmap, (int)dstPoint[0], (int)dstPoint[1]);
	}

	@Override
	public void detach(Act_KatalkSketch activity) {
		super.detach(activity);
		activity.getPaintView().setEraseMode(false);
	}
	@Override
	public void attach(Act_KatalkSketch activity, BaseBrush fromBrush) {
		super.attach(activity, fromBrush);
		activity.getPaintView().setEraseMode(true);
	}
	@Override
	public boolean isEraser() {
		// Besides reporting true, this clears the composite bitmap under a write lock; with no
		// attached activity it only returns true.
		BitmapRef bmpRef;
		if(activity!=null) {
			bmpRef = activity.getPaintView().compositeBitmap.lockForWrite();
			ImageUtils.clearCanvasImage(bmpRef);
			bmpRef.release();
		}
		return true;
	}
	@Override
	public float getSpacing() {
		return spacing;
	}

	@Override
	public float getMinDistance() {
		// Squared to match squared-distance comparisons. A spacing of 5 gives 25, a 5 px distance.
		return spacing*spacing;
	}
	@Override
	public Paint createPaint() {
		return blendPaint;
	}

	@Override
	protected void clearState() {
		// The tile is twice the truncated brush scale and at least 1 pixel wide. For example, a
		// brushScale of 7.6 gives a 14 px tile with halfSize 7.
		int tileSize = Math.max(1, 2*(int)PaintView.brushScale);
		float halfSize = tileSize/2.f;
		MutableLoader.MutableBitmap loaderTile = ImageUtils.newMutableLoader(tileSize, tileSize, Bitmap.Config.ARGB_8888);
		BitmapRef tileBmp = loaderTile.lockForWrite();
		BitmapCanvas canvas = new BitmapCanvas(tileBmp);
		Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
		ImageUtils.clearCanvasImage(tileBmp);
		// The core keeps the brush RGB with a fixed partial alpha, and the edge keeps the same RGB
		// with zero alpha. The gradient holds the core colour out to a quarter of the radius, then
		// fades to transparent at the rim.
		int coreColor = (PaintView.brushColor&0xffffff | 0x46000000);
		int edgeColor = PaintView.brushColor&0xffffff;
		Shader shader = new RadialGradient(halfSize, halfSize, halfSize, new int[] {coreColor, coreColor, edgeColor }, new float[] { 0, 0.25f,1}, Shader.TileMode.CLAMP);
		//small tiles are rendered at 60x60 and scaled down
		if(halfSize < 30) {
			// Large tiles are drawn directly with the gradient. Small ones are drawn at 60x60 and
			// then filtered down, so the gradient still gets enough pixels.
			MutableLoader.MutableBitmap loaderBig = ImageUtils.newMutableLoader(60, 60, Bitmap.Config.ARGB_8888);
			BitmapRef bmpRef = loaderBig.lockForWrite();
			int bigHalf=30;
			ImageUtils.clearCanvasImage(bmpRef);
			tilePaint.setShader(new RadialGradient(bigHalf, bigHalf, bigHalf, new int[] { coreColor, coreColor, edgeColor }, new float[] { 0, 0.25f,1}, Shader.TileMode.CLAMP));
			new BitmapCanvas(bmpRef).drawCircle(bigHalf, bigHalf, bigHalf, tilePaint);
			// A null source rect takes the whole 60x60 bitmap and scales it into the tileSize
			// square. A 14 px tile therefore shrinks it by about 4x.
			canvas.drawBitmap(bmpRef.getBitmap(), null, new Rect(0,0,tileSize,tileSize), tilePaint);
			bmpRef.release();
			loaderBig.release();
		}
		else {
			tilePaint.setShader(shader);
			canvas.drawCircle(halfSize, halfSize, halfSize, tilePaint);
		}

		// tileBmp stays locked until after buildTiles and the size updates have run.
		buildTiles(loaderTile, true);
		halfWidth = halfHeight = tileSize/2;
		// The spacing is a quarter of the radius and at least 1. halfSize 7 gives 1.75, while
		// halfSize 2 clamps to 1; getMinDistance squares this value.
		spacing = Math.max(1, halfSize/4);
		tileBmp.release();
	}//clearState

}
