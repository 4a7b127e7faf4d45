/*
 * Draws strokes by stamping a tile along smoothed curves. drawStroke smooths the shared
 * PaintView.strokePoints buffer in place with five-point averages, flattens a curve through four
 * points per segment into path, and has drawAlongPath stamp a scaled tile at each unit of length.
 * The scale reached at the end of a segment is stored in StrokePoint.tilt so the next segment
 * starts from it. Points already drawn are dropped, and on the last frame the remaining points are
 * padded with copies of the final one and drawn out. clearState builds the tile from a gradient
 * that is opaque to 85% of its radius.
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

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.StrokePoint;

public class StrokeBrush extends BaseBrush {
	/**
	 * drawDot stamps at half size.
	 */
	final static float SCALE = 0.5f;
	
	public StrokeBrush(String name) {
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
	public Rect drawDot(Canvas canvas, Bitmap compositeBmp, StrokePoint p) {
		Paint tilePaint = createPaint();
		
		canvas.translate(p.x, p.y);
		canvas.scale(SCALE, SCALE);
		
		// A single dot always uses the first tile, with no subpixel choice.
		BitmapRef tileRef = tiles[0].lockForWrite();
		
		canvas.drawBitmap(tileRef.getBitmap(), -halfWidth,-halfHeight, tilePaint);
		tileRef.release();
		
		dirtyRect.set((int)p.x - halfWidth, (int)p.y - halfHeight, (int)p.x + halfWidth, (int)p.y + halfHeight);
		return dirtyRect;
	}
	
	Matrix drawMatrix = new Matrix();
	Matrix pathMatrix = new Matrix();
	/**
	 * Stamps one tile per unit of path length. The scale starts at inScale and changes by scaleStep
	 * per step, clamped to [0.5, 1]. The final scale is returned so the next segment continues
	 * from it. Below brushScale 1 the scale stays at 1.
	 */
	private float drawAlongPath(Canvas canvas, float inScale, float scaleStep) {
		Paint tilePaint = createPaint();
		
		if (PaintView.brushScale < 1.0f)
			inScale = 1.0f;
		float scale = inScale;

		// path holds the segment that drawStroke just built.
		pathMeasure.setPath(path, false);

		final float len = pathMeasure.getLength();
		canvas.getMatrix(drawMatrix);
		// The offset comes before the per-stamp scale, so the tile shrinks about its center. For
		// example, halfWidth 5 at scale 0.5 becomes an offset of -2.5.
		drawMatrix.postTranslate(-halfWidth, -halfHeight);

		for (float distance = 0; distance < len; distance += 1.0f) {

			if (pathMeasure.getPosTan(distance, this.pos, null)) {

				pathMatrix.set(drawMatrix);
				pathMatrix.postScale(scale, scale);

				final int drawX = (int)this.pos[0];
				final int drawY = (int)this.pos[1];

				// The integer part positions the matrix, and the fraction selects a
				// subpixel-shifted tile. For example, x 10.3 gives drawX 10 and interX 0.3.
				float interX = this.pos[0] - drawX;
				float interY = this.pos[1] - drawY;
				
				pathMatrix.postTranslate(drawX, drawY);
				
				// Anti-aliasing is on only when the tile is actually scaled down.
				tilePaint.setAntiAlias(scale < 0.999f);
				
				final BitmapRef tileRef = tileFor(interX, interY).lockForWrite();
				canvas.drawBitmap(tileRef.getBitmap(), pathMatrix, tilePaint);
				tileRef.release();

				// Only centers are collected here; drawStroke adds the half extents later.
				dirtyRect.union((int)this.pos[0], (int)this.pos[1]);
			}
			
			// The scale advances once per unit of length, even when getPosTan fails. For example,
			// starting at 1 with a step of -0.008 / 5, it reaches 0.84 after 100 units.
			if (PaintView.brushScale >= 1.0f)
				scale = Math.min(1.0f, Math.max(0.5f,scale + 1.0f * scaleStep));
		}

		return scale;
	}
	
	@Override
	public Rect drawStroke(Canvas canvas, Bitmap compositeBmp, boolean lastFrame)
	{
		float scaleStep;
		Rect fullRect = null;
		StrokePoint firstPoint = PaintView.strokePoints[0];
		// The dirty rect starts as an empty rect at the first point and is grown by union.
		dirtyRect.set((int)firstPoint.x,(int)firstPoint.y,(int)firstPoint.x,(int)firstPoint.y);
		// Each segment reads six points, i - 2 to i + 3, so at least six are needed.
		if (PaintView.strokePointCount >= 6)
		{
			// Smooth the points with a five-point average and draw a curve through them
			int i;
			// For example, a count of 8 runs i = 2, 3 and 4.
			for (i = 2; i + 3 < PaintView.strokePointCount; i++) 
			{
				StrokePoint p0 = PaintView.strokePoints[i - 2];
				StrokePoint p1 = PaintView.strokePoints[i - 1];
				StrokePoint p2 = PaintView.strokePoints[i - 0];
				StrokePoint p3 = PaintView.strokePoints[i + 1];
				StrokePoint p4 = PaintView.strokePoints[i + 2];
				StrokePoint p5 = PaintView.strokePoints[i + 3];
				
				// The average is taken while p3 still holds its old value; p3 is overwritten only
				// after that. Writing the results back means later segments read already smoothed
				// points.
				float avgX = (p0.x + p1.x + p2.x + p3.x + p4.x) / 5.0f;
				float avgY = (p0.y + p1.y + p2.y + p3.y + p4.y) / 5.0f;
				float avgS = (p0.size + p1.size + p2.size + p3.size + p4.size) / 5.0f;

				p3.x = (p5.x + p1.x + p2.x + p3.x + p4.x) / 5.0f;
				p3.y = (p5.y + p1.y + p2.y + p3.y + p4.y) / 5.0f;
				p3.size = (p5.size + p1.size + p2.size 
							+ p3.size + p4.size) / 5.0f;
				
				p2.x = avgX;
				p2.y = avgY;
				p2.size = avgS;
				
				curveX.setControlPoints(p0.x,p1.x,p2.x,p3.x);
				curveY.setControlPoints(p0.y,p1.y,p2.y,p3.y);
				// Stepping t by 0.08 adds about twelve interior samples between the two end
				// points.
				final float step = 0.08f;
				
				path.rewind();
				path.moveTo(curveX.evaluate(0), curveY.evaluate(0));
				for (float t = step; t < 1.0; t+= step) {
					path.lineTo(curveX.evaluate(t), curveY.evaluate(t));
				}
				path.lineTo(curveX.evaluate(1), curveY.evaluate(1));
				
				// Above size 2700 the scale shrinks slowly; otherwise it grows. Both rates are
				// divided by halfWidth.
				scaleStep = p2.size > 2700 ? (-0.008f / halfWidth) : 0.06f/halfWidth; 
				// The scale starts from p1.tilt, and its end value is stored in p2.tilt for the
				// next segment.
				p2.tilt = drawAlongPath(canvas, p1.tilt, scaleStep);
			}
			// One per segment drawn. For example, strokePointCount 6 runs only i = 2, giving 1.
			int dropCount = i - 2;
			dropPoints(dropCount);
			fullRect = dirtyRect;
		}

		// With two points, the base class drawDot stamps the first one. With fewer than two,
		// nothing is drawn, but the rect is still returned.
		if (lastFrame)
		{
			if (PaintView.strokePointCount == 2)
				super.drawDot(canvas, compositeBmp, PaintView.strokePoints[0]);
			else if (PaintView.strokePointCount > 2)
			{
				// Pad the end with copies of the last point so the stroke reaches it
				for (int i = 0; i < 6; i++)
					PaintView.strokePoints[PaintView.strokePointCount + i].copyFrom(PaintView.strokePoints[PaintView.strokePointCount - 1]);
				// Reads reach at most index count + 2, which falls inside the padding. Sizes are
				// not averaged here, and the fixed negative step tapers the scale toward the end.
				for (int i = 0; i < PaintView.strokePointCount - 2; i++)
				{
					final StrokePoint p0 = PaintView.strokePoints[i + 0];
					final StrokePoint p1 = PaintView.strokePoints[i + 1];
					final StrokePoint p2 = PaintView.strokePoints[i + 2];
					final StrokePoint p3 = PaintView.strokePoints[i + 3];
					final StrokePoint p4 = PaintView.strokePoints[i + 4];
					final StrokePoint p5 = PaintView.strokePoints[i + 5];
	
					float avgX = (p0.x + p1.x + p2.x + p3.x + p4.x) / 5.0f;
					float avgY = (p0.y + p1.y + p2.y + p3.y + p4.y) / 5.0f;
					p3.x = (p5.x + p1.x + p2.x + p3.x + p4.x) / 5.0f;
					p3.y = (p5.y + p1.y + p2.y + p3.y + p4.y) / 5.0f;
					p2.x = avgX;
					p2.y = avgY;
					
					curveX.setControlPoints(p0.x,p1.x,p2.x,p3.x);
					curveY.setControlPoints(p0.y,p1.y,p2.y,p3.y);
					final float step = 0.08f;
					
					path.rewind();
					path.moveTo(curveX.evaluate(0), curveY.evaluate(0));
					for (float t = step; t < 1.0; t+= step) {
						path.lineTo(curveX.evaluate(t), curveY.evaluate(t));
					}
					path.lineTo(curveX.evaluate(1), curveY.evaluate(1));
					
					p2.tilt = drawAlongPath(canvas, p1.tilt, -0.06f/halfWidth);
				}
			}
			fullRect = dirtyRect;
		}
		// The rect is null when fewer than six points arrive outside the last frame. Otherwise it
		// grows by the half extents, because it held only tile centers.
		if (fullRect != null)
		{
			fullRect.left -= halfWidth;
			fullRect.right += halfWidth;
			fullRect.top -= halfHeight;
			fullRect.bottom += halfHeight;
		}
		return fullRect;
	}

	@Override
	public void attach(Act_KatalkSketch activity,BaseBrush oldBrush) {
		super.attach(activity, oldBrush);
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
		int radius = (int)(PaintView.brushScale * 2.0f);
		radius = Math.max(1,radius);
		int paddI = radius + 2;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);

		// Solid black to 85% of the radius, then a fade to transparent at the edge.
		int[] colors = new int[] { Color.BLACK, Color.BLACK, Color.TRANSPARENT};
		float[] colorSteps = new float[] { 0.0f,0.85f,1.0f };
		// Small tiles are drawn at a multiple of the radius and averaged down
		int newRadius = radius;
		// For example, a side of 7 is rendered at 56 and averaged by 8.
		if (newRadius < 60)
		{
			newRadius = 60/radius * radius;
		}
		
		MutableLoader.MutableBitmap tileRes = ImageUtils.newMutableLoader(newRadius, newRadius,Bitmap.Config.ARGB_8888);
		BitmapRef tileRef = tileRes.lockForWrite();
		tileRef.getBitmap().eraseColor(Color.TRANSPARENT);
		paint.setShader(new RadialGradient(newRadius/2.0f, newRadius/2.0f, newRadius/2.0f, colors, colorSteps, Shader.TileMode.CLAMP));
		new BitmapCanvas(tileRef).drawRect(new Rect(0,0,newRadius,newRadius), paint);
		
		MutableLoader.MutableBitmap padTileRes = ImageUtils.newMutableLoader(paddI, paddI, Bitmap.Config.ARGB_8888);
		BitmapRef padTileRef = padTileRes.lockForWrite();
		BitmapCanvas padCanvas = new BitmapCanvas(padTileRef);
		int ratio = newRadius / radius;
		if (ratio != 1)
		{	
			int[] pixels = ImageUtils.averageAlphaBlocks(tileRef.getBitmap(), ratio);
			tileRef.release();
			tileRes.release();
			// The lock is released before tileRes is replaced by the radius x radius bitmap.
			tileRes = ImageUtils.newMutableLoader(radius, radius, Bitmap.Config.ARGB_8888);
			BitmapRef tempPadTileRef = tileRes.lockForWrite();
			tempPadTileRef.getBitmap().setPixels(pixels, 0, radius, 0, 0, radius, radius);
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
		// Color comes only from this tint over the black tile.
		tintTiles(PaintView.brushColor);
		
		// For example, radius 7 gives 5, and spacing is at least 1 or one sixth of radius.
		halfWidth = halfHeight = paddI/2 + 1;
		spacing = Math.max(1.0f, radius / 2.0f / 3.0f);
	}
}
