package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixdedex.bitmaputil.BitmapFuncLoader;
import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.StrokePoint;

/**
 * Abstract stamp brush. A stroke is drawn by stamping a tile bitmap at even spacing along smoothed
 * curves through touch points buffered in PaintView.strokePoints.
 */
public abstract class BaseBrush {
	protected static final int GRID_SIZE = 4;
	public static MutableLoader.MutableBitmap[] tiles = new MutableLoader.MutableBitmap[GRID_SIZE * GRID_SIZE];
	public static boolean useTiles = false;

	protected int halfWidth;
	protected int halfHeight;
	Path path = new Path();
	PathMeasure pathMeasure = new PathMeasure();
	Rect dirtyRect = new Rect();
	Rect strokeRect = new Rect();
	boolean attached = false;

	Act_KatalkSketch activity = null;

	float leftover = 0.0f;

	String label = null;

	float[] pos = new float[] { 0, 0 };

	CatmullRomSpline curveX = new CatmullRomSpline();
	CatmullRomSpline curveY = new CatmullRomSpline();

	float[] touchPoint = new float[2];
	float[] canvasPoint = new float[2];
	StrokePoint current = new StrokePoint();
	StrokePoint historical = new StrokePoint();

	public BaseBrush(String label) {
		this.label = label;
	}

	/**
	 * Draw a dot in bitmap (during tapevent) returns a rect in bitmap coords.
	 * 
	 */
	public Rect drawDot(Canvas canvas, Bitmap bitmap, StrokePoint c) {

		Paint brush = createPaint();
		float x = c.x - halfWidth;
		float y = c.y - halfHeight;
		BitmapRef ref = tileFor(x, y).lockForWrite();
		drawTile(canvas, bitmap, ref.getBitmap(), (int) x, (int) y, brush);
		ref.release();
		dirtyRect.set((int) c.x - halfWidth, (int) c.y - halfHeight, (int) c.x
				+ halfWidth, (int) c.y + halfHeight);
		return dirtyRect;
	}

	/**
	 * Draws the buffered stroke points into the bitmap. Returns the dirty rect
	 * in bitmap coords, or null if nothing was drawn.
	 * 
	 * @param commit
	 *            draw the remaining points to finish the stroke
	 */
	// dirtyRect in bitmap coords (pixelsize - bitmap pixels)
	public Rect drawStroke(Canvas canvas, Bitmap bitmap, boolean commit) {
		Rect dirty = null;
		StrokePoint first = PaintView.strokePoints[0];
		dirtyRect.set((int) first.x, (int) first.y, (int) first.x, (int) first.y);

		// Each pass needs a six-point window. After the loop i is strokePointCount - 3, so i -= 2
		// drops all but the last five points, which seed the next call. For example, 8 points give
		// windows i = 2..4, drop 3 and keep 5.
		if (PaintView.strokePointCount >= 6) {
			int i;
			for (i = 2; i + 3 < PaintView.strokePointCount; i++) {
				StrokePoint p1 = PaintView.strokePoints[i - 2];
				StrokePoint p2 = PaintView.strokePoints[i - 1];
				StrokePoint p3 = PaintView.strokePoints[i];
				StrokePoint p4 = PaintView.strokePoints[i + 1];
				StrokePoint p5 = PaintView.strokePoints[i + 2];
				StrokePoint p6 = PaintView.strokePoints[i + 3];
				// average list of 5 points
				float avgX = (p1.x + p2.x + p3.x + p4.x + p5.x) / 5;
				float avgY = (p1.y + p2.y + p3.y + p4.y + p5.y) / 5;
				float nextAvgX = (p2.x + p3.x + p4.x + p5.x + p6.x) / 5;
				float nextAvgY = (p2.y + p3.y + p4.y + p5.y + p6.y) / 5;
				// The averages are written back into p3 and p4, so later windows see neighbours
				// that are already smoothed.
				p4.x = nextAvgX;
				p4.y = nextAvgY;
				p3.x = avgX;
				p3.y = avgY;
				curveX.setControlPoints(p1.x, p2.x, p3.x, p4.x);
				curveY.setControlPoints(p1.y, p2.y, p3.y, p4.y);
				path.rewind();
				path.moveTo(curveX.evaluate(0.0f), curveY.evaluate(0.0f));
				for (float t = 0.01f; t < 1.0f; t += 0.1f) {
					path.lineTo(curveX.evaluate(t), curveY.evaluate(t));
				}
				path.lineTo(curveX.evaluate(1.0f), curveY.evaluate(1.0f));
				drawSegment(canvas, bitmap);
			}
			i -= 2;
			dropPoints(i);
			// return stroke within bitmap coords
			dirty = dirtyRect;
		}
		if (commit) {
			if (PaintView.strokePointCount > 2) {
				// Six copies of the last point are padded after the buffer so the windows below,
				// which reach index strokePointCount + 2, stay in range. strokePoints needs room for
				// strokePointCount + 6 entries.
				for (int i = 0; i < 6; i++) {
					PaintView.strokePoints[PaintView.strokePointCount + i].copyFrom(PaintView.strokePoints[PaintView.strokePointCount - 1]);
				}
				for (int i = 0; i < PaintView.strokePointCount - 2; i++) {
					StrokePoint p1 = PaintView.strokePoints[i + 0];
					StrokePoint p2 = PaintView.strokePoints[i + 1];
					StrokePoint p3 = PaintView.strokePoints[i + 2];
					StrokePoint p4 = PaintView.strokePoints[i + 3];
					StrokePoint p5 = PaintView.strokePoints[i + 4];
					StrokePoint p6 = PaintView.strokePoints[i + 5];
					// average list of 5 points
					float avgX = (p1.x + p2.x + p3.x + p4.x + p5.x) / 5;
					float avgY = (p1.y + p2.y + p3.y + p4.y + p5.y) / 5;
					float nextAvgX = (p2.x + p3.x + p4.x + p5.x + p6.x) / 5;
					float nextAvgY = (p2.y + p3.y + p4.y + p5.y + p6.y) / 5;
					p4.x = nextAvgX;
					p4.y = nextAvgY;
					p3.x = avgX;
					p3.y = avgY;
					curveX.setControlPoints(p1.x, p2.x, p3.x, p4.x);
					curveY.setControlPoints(p1.y, p2.y, p3.y, p4.y);
					path.rewind();
					path.moveTo(curveX.evaluate(0.0f), curveY.evaluate(0.0f));
					for (float t = 0.08f; t < 1.0f; t += 0.08f) {
						path.lineTo(curveX.evaluate(t), curveY.evaluate(t));
					}
					path.lineTo(curveX.evaluate(1.0f), curveY.evaluate(1.0f));
					drawSegment(canvas, bitmap);
				}
			}
			// return stroke within bitmap coords
			dirty = dirtyRect;
		}
		// dirtyRect collected stamp centres. It grows by half the stamp size plus one pixel so the
		// whole stamp and its sub-pixel spill are covered.
		if (dirty != null) {
			dirty.left -= halfWidth + 1;
			dirty.right += halfWidth + 1;
			dirty.top -= halfHeight + 1;
			dirty.bottom += halfHeight + 1;
		}
		return dirty;
	}

	// trick to avoid blitting images at crazy offsets
	protected MutableLoader.MutableBitmap tileFor(float fdx, float fdy) {
		// Only the fractional part is kept, mapped into [0, 1) even for negative offsets. For
		// example, fdx 10.6 and fdy -2.3 give fx 0.6 (column 2) and fy 0.7 (row 2), which is tile
		// 10.
		float fx = fdx - (int) fdx;
		float fy = fdy - (int) fdy;
		if (fx < 0)
			fx = 1 + fx;
		if (fy < 0)
			fy = 1 + fy;
		int index = ((int) (fy * GRID_SIZE)) * GRID_SIZE + (int) (fx * GRID_SIZE);
		return tiles[index];
	}

	protected void swap(int i, int j) {
		StrokePoint tmp = PaintView.strokePoints[i];
		PaintView.strokePoints[i] = PaintView.strokePoints[j];
		PaintView.strokePoints[j] = tmp;
	}

	/**
	 * Draw segment of path in bitmap coords
	 * 
	 */
	protected void drawSegment(Canvas canvas, Bitmap bitmap) {
		Paint p = createPaint();
		// leftover is the distance walked since the last stamp, carried across segments so spacing
		// stays even at the joins. For example, len 10, gap 3 and leftover 1 stamp at 2, 5 and 8,
		// and leave 2.
		pathMeasure.setPath(path, false);
		float len = pathMeasure.getLength();
		canvas.save();
		// Stamps are drawn by their top-left corner, so the canvas shifts by half the stamp to
		// centre them on the path.
		canvas.translate(-halfWidth, -halfHeight);
		float gap = getSpacing();
		float distance;
		for (distance = gap - leftover; distance < len; distance += gap) {
			if (pathMeasure.getPosTan(distance, pos, null)) {
				int posx = (int) pos[0];
				int posy = (int) pos[1];
				// The integer part sets the draw position and the fraction picks the pre-shifted
				// tile.
				BitmapRef ref = tileFor(pos[0] - posx, pos[1] - posy).lockForWrite();
				drawTile(canvas, bitmap, ref.getBitmap(), posx, posy, p);
				ref.release();
				dirtyRect.union((int) pos[0], (int) pos[1]); // store stroke in
																// composite
																// bitmap pixels
			}
		}
		leftover = len - (distance - gap);
		canvas.restore();
	}

	protected void drawTile(Canvas canvas, Bitmap bitmap, Bitmap tile, float posx, float posy,
			Paint p) {
		canvas.drawBitmap(tile, posx, posy, p);
	}

	/**
	 * Sets the source as the first tile and fills the remaining tiles, either
	 * with sub-pixel shifted copies (small brushes) or with further references
	 * to the source.
	 */
	protected void buildTiles(MutableLoader.MutableBitmap source, boolean blur) {
		recycleTiles();
		BitmapRef tileRef = source.lockForWrite();
		Bitmap b = tileRef.getBitmap();

		int width = b.getWidth();
		int height = b.getHeight();
		// Only small stamps without blur get shifted variants. Otherwise every slot refers to the
		// source and sub-pixel offsets are simply truncated.
		if (width < 30 && !blur) {
			useTiles = true;
		} else {
			useTiles = false;
		}
		
		// tiles[0] takes the caller's handle itself, and recycleTiles later releases it along with
		// the rest.
		tiles[0] = source;
		Bitmap.Config config = b.getConfig();
		
		// super-cheap anti aliased drawing
		int[] pixels = new int[width * height];
		if (useTiles) {
			int index = -1;
			for (int fyi = 0; fyi < GRID_SIZE; fyi++) {
				float fy = fyi * 1.0f / GRID_SIZE;
				for (int fxi = 0; fxi < GRID_SIZE; fxi++) {
					index++;
					if (fxi == 0 && fyi == 0) // already have it
						continue;
					float fx = fxi * 1.0f / GRID_SIZE;
					// The source pixels are reloaded each time because the buffer still holds the
					// previous variant.
					b.getPixels(pixels, 0, width, 0, 0, width, height);
					int prev; // alpha spilled over from the previous pixel
					for (int y = 0; y < height; y++) {
						prev = 0;
						for (int x = 0; x < width; x++) {
							int a = Color.alpha(pixels[y * width + x]);
							// Each pixel keeps (1 - fx) of its alpha and passes fx on to the next
							// one. For example, alpha 200 with fx 0.25 keeps 150 and adds 50 to
							// its right neighbour, capped at 255. Spill past the last pixel is
							// lost.
							int newA = Math.min(255, prev + (int) (a * (1 - fx)));
							prev = (int) (a * fx);
							// copy rgb
							pixels[y * width + x] = (newA << 24)
									| (pixels[y * width + x] & 0x00ffffff);
						}
					}
					// same shift along each column
					for (int x = 0; x < width; x++) {
						prev = 0;
						for (int y = 0; y < height; y++) {
							int a = Color.alpha(pixels[y * width + x]);
							int newA = Math.min(255, prev + (int) (a * (1 - fy)));
							prev = (int) (a * fy);
							// copy rgb
							pixels[y * width + x] = (newA << 24)
									| (pixels[y * width + x] & 0x00ffffff);
						}
					}
					tiles[index] = MutableLoader.getInstance().create(ImageManager.getInstance(), width, height,
							config);
					BitmapRef ref = tiles[index].lockForWrite();
					ref.getBitmap().setPixels(pixels, 0, width, 0, 0, width, height);
					ref.release();
				}
			}
		} else {
			for (int i = 1; i < tiles.length; i++) {
				tiles[i] = source.duplicate();
			}
		}
		tileRef.release();
	}

	public void detach(Act_KatalkSketch activity) {
		this.activity = null;
		this.attached = false;
	}

	public void attach(Act_KatalkSketch activity, BaseBrush previousTool) {
		this.activity = activity;
		attached = true;
	}

	public boolean onTouch(PaintView view, MotionEvent event) {

		int action = event.getAction() & MotionEvent.ACTION_MASK;

		touchPoint[0] = event.getX();
		touchPoint[1] = event.getY();
		view.mapPoints(canvasPoint, touchPoint);

		current.set(canvasPoint[0], canvasPoint[1], event.getPressure(),
				System.currentTimeMillis());

		if (action == MotionEvent.ACTION_DOWN) {
			leftover = 0;
			current.size = 0;
			current.tilt = 0;
			// tap
			// start new stroke - first point & just copy it repeatedly
			BitmapRef ref = view.compositeBitmap.lockForWrite();
			// strokeRect starts as the dot's box and grows with every drawn segment until
			// ACTION_UP records it in history.
			strokeRect.set(drawDot(new BitmapCanvas(ref), ref.getBitmap(), current));
			ref.release();
			// The first point is stored twice so the first smoothing window has a start.
			PaintView.strokePoints[0].copyFrom(current);
			PaintView.strokePoints[1].copyFrom(current);
			PaintView.strokePointCount = 2;
			view.invalidateRect(strokeRect);
		} else if (action == MotionEvent.ACTION_MOVE) {

			StrokePoint lastAdded = PaintView.strokePoints[PaintView.strokePointCount - 1];
			// getMinDistance is compared with the squared distance, and shorter moves are dropped.
			if (current.distanceSquaredTo(lastAdded) < getMinDistance()) {
				// refresh the time of the last added point
				PaintView.strokePoints[PaintView.strokePointCount - 1].time = System.currentTimeMillis();
				return true;
			}
			// size holds speed: the distance scaled by view.scale, per second.
			current.size = (float) (Math.sqrt(current.distanceSquaredTo(lastAdded)) * view.scale)
					* 1000.0f / (current.time - lastAdded.time);

			for (int i = 0; i < event.getHistorySize(); i++) {
				// Historical samples get evenly spread times. For example, 3 samples over 40 ms
				// get +10, +20 and +30 ms.
				long interObservationTime = current.time - lastAdded.time;
				long time = lastAdded.time
						+ (interObservationTime * (i + 1) / (event.getHistorySize() + 1));
				touchPoint[0] = event.getHistoricalX(i);
				touchPoint[1] = event.getHistoricalY(i);
				view.mapPoints(canvasPoint, touchPoint);

				historical.set(canvasPoint[0], canvasPoint[1],
						event.getHistoricalPressure(i), time);
				historical.size = current.size;

				// Points beyond the pool's capacity are dropped.
				if (PaintView.strokePointCount < PaintView.strokePoints.length) {
					PaintView.strokePoints[PaintView.strokePointCount].copyFrom(historical);
					PaintView.strokePointCount++;
				}
			}
			if (PaintView.strokePointCount < PaintView.strokePoints.length) {
				PaintView.strokePoints[PaintView.strokePointCount].copyFrom(current);
				PaintView.strokePointCount++;
			}
			BitmapRef ref = view.compositeBitmap.lockForWrite();
			Rect strokeBounds = drawStroke(new BitmapCanvas(ref), ref.getBitmap(), false);
			if (strokeBounds != null) {
				strokeRect.union(strokeBounds);
				view.invalidateRect(strokeBounds);
			}
			ref.release();

		} else if (action == MotionEvent.ACTION_UP) {
			StrokePoint lastAdded = PaintView.strokePoints[PaintView.strokePointCount - 1];
			// The final point is added only when it is far enough from the last one. drawStroke
			// with commit then flushes every buffered point.
			if (current.distanceSquaredTo(lastAdded) >= getMinDistance()) {
				PaintView.strokePoints[PaintView.strokePointCount].copyFrom(current);
				PaintView.strokePointCount++;
			}
			BitmapRef ref = view.compositeBitmap.lockForWrite();
			Rect strokeBounds = drawStroke(new BitmapCanvas(ref), ref.getBitmap(), true);
			if (strokeBounds != null) {
				strokeRect.union(strokeBounds);
			}
			ref.release();
			view.addHistory(strokeRect);
			view.invalidate();
			// This empties the buffer; the next ACTION_DOWN reseeds it.
			PaintView.strokePointCount = 0;
		}
		return true;
	}

	public boolean handleCommand(String cmd, boolean byUser) {
		return false;
	}

	public abstract float getMinDistance();

	public void drawOverlay(Canvas c) {
	}

	public abstract float getSpacing();

	/**
	 * Tint all tiles
	 */
	protected void tintTiles(int color) {
		{
			BitmapRef ref = tiles[0].lockForWrite();
			BitmapFuncLoader.instance.tintNonTransparent(ref.getBitmap(), color);
			ref.release();
		}
		for (int i = 1; i < tiles.length; i++) {
			// Slots that are the very same handle as tiles[0] are skipped so the source is not
			// tinted twice.
			if (tiles[i] != null && tiles[i] != tiles[0]) {
				BitmapRef ref = tiles[i].lockForWrite();
				BitmapFuncLoader.instance.tintNonTransparent(ref.getBitmap(), color);
				ref.release();
			}
		}
	}

	public void drawUnder(Canvas c) {
	}

	/**
	 * Create base brush paint
	 */
	public abstract Paint createPaint();

	/**
	 * The points from index i onward move to the front by swapping, so the pool keeps its distinct
	 * StrokePoint objects. strokePointCount becomes the number kept.
	 */
	protected void dropPoints(int i) {
		if (i > 0) {
			int count = PaintView.strokePointCount - i;
			for (int j = 0; j < count; j++) {
				swap(j, j + i);
			}
			PaintView.strokePointCount = count;
		}
	}

	protected abstract void clearState();

	public boolean isEraser() {
		return false;
	}

	/**
	 * Is brush allow to be selected
	 */
	public boolean isSelectable() {
		return false;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Release the handles of the tiles
	 */
	protected void recycleTiles() {
		// useTiles is also cleared, so no tiles are available until buildTiles runs again.
		for (int i = 0; i < tiles.length; i++) {
			ImageManager.ImageHandle ref = tiles[i];
			if (null != ref && !ref.isReleased()) {
				ref.release();
			}
			tiles[i] = null;
		}
		useTiles = false;
	}

	public void release() {
		recycleTiles();
		clearState();
	}

	public boolean isAttached() {
		return this.attached;
	}
}
