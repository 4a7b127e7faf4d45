/*
 * A tap-to-fill tool. On touch up, floodFill reads the composite bitmap and marks the region
 * connected to the tapped pixel whose color lies within a tolerance. It then writes brushColor
 * into those pixels, records history for the dirty rectangle and re-renders. The visited array
 * holds one byte row per bitmap row, built lazily and padded by one cell on every side. A cell
 * holds 0 when unmatched, 1 when matched but not yet filled, and 2 when filled. visited persists
 * after a fill, so a second tap inside it can undo the fill and retry with a wider tolerance. It
 * is cleared on detach, user undo or redo, and layer invalidation.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.widget.Toast;

import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.ConvolutionKernel;
import com.ixdedex.katalksketch.EventNames;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.SettingsCache;
import com.ixdedex.katalksketch.googlemarket.R;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.sysavan.sspatcher.DebugLog;

public class FillBrush extends BaseBrush {

	Paint paint = new Paint();
	
	public FillBrush(String key) {
		super(key);
		paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_OVER ));
	}
	
	/**
	 * The center pixel is weighted by pixelIntensity and each of its eight neighbours by 1,
	 * divided by their total. With pixelIntensity 8, the center contributes half.
	 */
	public static Bitmap applySharpen(Bitmap b, double pixelIntensity) {
		ConvolutionKernel kernel = new ConvolutionKernel(3);
		kernel.fill(1.0d);
		kernel.kernel[1][1] = pixelIntensity;
		kernel.divisor = 8.0d + pixelIntensity;
		kernel.offset = 1.0d;
		return ConvolutionKernel.filter(b, kernel);
	}

	@Override
	public float getMinDistance() {
		return 10000;
	}

	@Override
	public void detach(Act_KatalkSketch activity) {
		super.detach(activity);
		visited = null;
		activity.getPaintView().setSuppressOverlay(false);
	}
	

	
	@Override
	public void attach(Act_KatalkSketch activity, BaseBrush previousTool) {
		super.attach(activity, previousTool);
		PaintView view = activity.getPaintView();
		view.setSuppressOverlay(true);
		// Called only for its side effect of rendering the layers into the composite bitmap that
		// floodFill reads.
		isEraser();
		
		view.invalidate();
		// The help toast appears on the first and third attach (counts 0 and 2). The count stops
		// rising at 4.
		int helpCount = SettingsCache.getInstance().getInt("help_brush_filling_count", 0);
		if(helpCount < 4) {
			SettingsCache.getInstance().putInt("help_brush_filling_count", helpCount+1);
			if(helpCount % 2 == 0)
				Toast.makeText(activity, R.string.helptext_brush_filling, Toast.LENGTH_LONG).show();
		}
	}
	
	
	byte[][] visited = null;
	/**
	 * Starts at 20 for a new fill and rises by 30 on each retry, up to a cap of 250.
	 */
	int threshold = 0;
	static final String TAG = "Brush_filling";
	
	void floodFill(PaintView view) {
		BitmapRef bitmapRef = view.compositeBitmap.lockForWrite();
		Bitmap bitmap = bitmapRef.getBitmap();

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		
		int startX = Math.max(0, Math.min((int)current.x, bitmapWidth -1));
		int startY = Math.max(0, Math.min((int)current.y, bitmapHeight -1));
		// Alpha is stripped here and compared separately through targetAlpha.
		int targetColor = bitmap.getPixel(startX, startY) & 0x00ffffff;
		// Sized for ten rows so the write-back pass copies ten rows per call. getFillRow uses only
		// the first row.
		int[] rowBuffer = new int[bitmap.getWidth() * 10];

		// Tapping an area just filled undoes that fill and retries with a wider tolerance.
		if(visited != null && visited[startY+1] != null && visited[startY+1][startX+1] > 1 && targetColor == (PaintView.brushColor & 0x00ffffff)) {
			bitmapRef.release();
			// The undo and re-render run before resampling, so the retry compares against the
			// colors from before the fill. Successive retries use thresholds of 50, 80 and so on.
			view.undo();
			view.renderLayers(view.compositeBitmap);
			bitmapRef = view.compositeBitmap.lockForWrite();
			bitmap = bitmapRef.getBitmap();
			targetColor = bitmap.getPixel(startX, startY) & 0x00ffffff;
			threshold += 30;
		} else {
			threshold = 20;
		}
		int targetAlpha = Color.alpha(bitmap.getPixel(startX, startY));
		

		// Height + 2 rows, because entries 0 and height + 1 stand for rows outside the bitmap.
		visited = new byte[bitmapHeight+2][];
		
		threshold = Math.min(250, threshold);
		Rect dirtyRect = new Rect(startX-1, startY-1,startX+1,startY+1);
		DebugLog.debug(TAG, "mid1") ;
		ArrayList<Point> queue = new ArrayList<Point>();
		queue.add(new Point(startX, startY));
		
		DebugLog.debug(TAG, "mid1-2") ;
		int pixelCount = 0;
		// Each queued point is a seed. Its row is scanned right and then left, marking cells as 2
		// and stopping at the first cell that is not 1. In the rows above and below, a seed is
		// queued only at the start of each run of matching cells, which gives one seed per run
		// rather than one per pixel.
		while(queue.isEmpty() == false) {
			Point point = queue.get(0);
			queue.remove(0);
			pixelCount++;
			// Row indexes are offset by one, so upper is pixel row y-1, mid is row y, and lower is
			// row y+1.
			byte[] upper = getFillRow(bitmap, targetColor, targetAlpha, point.y, rowBuffer, bitmapWidth, bitmapHeight);
			byte[] mid   = getFillRow(bitmap, targetColor, targetAlpha, point.y+1, rowBuffer, bitmapWidth, bitmapHeight);
			byte[] lower = getFillRow(bitmap, targetColor, targetAlpha, point.y+2, rowBuffer, bitmapWidth, bitmapHeight);
			int x;
			boolean beforeUpper =false;
			boolean beforeLower =false;
			// Columns also use x+1. Cells 0 and width+1 stay 0, so the scans stop at the bitmap
			// edges.
			for(x = point.x; x < bitmapWidth; x++) {
				if(mid[x + 1] != 1) {
					break;
				}
				dirtyRect.union(x, point.y);
				mid[x + 1] = 2;
				boolean matchUpper = (upper[x+1] == 1);
				boolean matchLower = (lower[x+1] == 1);
				if(!beforeUpper && matchUpper) queue.add(new Point(x, point.y-1));
				if(!beforeLower && matchLower) queue.add(new Point(x, point.y+1));
				beforeUpper = matchUpper;
				beforeLower = matchLower;
			}
		
			beforeUpper =false;
			beforeLower =false;
			for(x = point.x - 1; x >= 0; x--) {
				if(mid[x + 1] != 1) {
					break;
				}
				dirtyRect.union(x, point.y);
				mid[x+1] = 2;
				boolean matchUpper = (upper[x+1] == 1);
				boolean matchLower = (lower[x+1] == 1);
				if(!beforeUpper && matchUpper) queue.add(new Point(x, point.y-1));
				if(!beforeLower && matchLower) queue.add(new Point(x, point.y+1));
				beforeUpper = matchUpper;
				beforeLower = matchLower;			
			}
		}
		view.updateCompositeCache();
		
		DebugLog.debug(TAG, "mid2 = " +pixelCount) ;
		
		// For width 720, the buffer holds 7200 ints, and h is 10 except in the last block. Only
		// cells marked 2 take brushColor; all other pixels are written back unchanged.
		for(int y = 0; y < bitmapHeight; y+= rowBuffer.length / bitmapWidth) {
			int h = Math.min(rowBuffer.length / bitmapWidth, bitmapHeight - y);
			bitmap.getPixels(rowBuffer, 0, bitmapWidth, 0, y, bitmapWidth, h);
			for(int j = 0; j < h; j++) {
				if(visited[y+j+1] != null) {
					for(int x = 0; x < bitmapWidth; x++) {
						if(visited[y+j+1][x+1] ==2) {
							rowBuffer[j * bitmapWidth + x] = PaintView.brushColor;
						}
					}
				}
			}
			bitmap.setPixels(rowBuffer, 0, bitmapWidth, 0, y, bitmapWidth, h);
		}
		
		
		// Grows the rectangle by one pixel on each side before it is recorded and invalidated.
		dirtyRect.left--;
		dirtyRect.top--;
		dirtyRect.right++;
		dirtyRect.bottom++;
		this.dirtyRect.set(dirtyRect);
		view.addHistory(this.dirtyRect);
		view.renderLayers(view.compositeBitmap);
		PaintView.strokePointCount = 0;
		view.invalidateRect(this.dirtyRect);
		bitmapRef.release();
		DebugLog.debug(TAG, "end-") ;
	}
	
	

	@Override
	public boolean onTouch(PaintView view, MotionEvent event) {
		
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		touchPoint[0] = event.getX();
		touchPoint[1] = event.getY();
		// Touch points are mapped into canvas coordinates, so current indexes composite-bitmap
		// pixels directly.
		view.mapPoints(canvasPoint, touchPoint);
		
		current.set( canvasPoint[0] ,  canvasPoint[1] , event.getPressure(), System.currentTimeMillis() );
		PaintView.strokePointCount = 0;
		
		// Only touch up fills. Down and move events just update current.
		if(action == MotionEvent.ACTION_UP) {
			floodFill(view);
		} else {
			return true;
		}
		return true;
	}
	

	
	@Override
	public boolean handleCommand(String command, boolean byUser) {
		PaintView view = activity.getPaintView();
		// Each of these events makes the remembered fill stale, so the next tap starts a new fill
		// at threshold 20. This method returns false and never passes commands to the base class.
		if( ((command.equals( EventNames.undoEvent ) || command.equals( EventNames.redoEvent )) && byUser) ) {
			visited = null;
		} else if(command.equals( EventNames.invalidatedLayersEvent)) {
			visited = null;
		}
		return false;
	}
	
	// Rows are offset by one so that the rows above and below the bitmap stay unmatched.
	byte[] getFillRow(Bitmap bitmap, int targetColor, int targetAlpha, int row, int[] rowBuffer, int bitmapWidth, int bitmapHeight) {
		// Each row is built once per fill and cached in visited, so marks of 2 survive when the
		// row is revisited from other seeds.
		if(visited[row] == null) {
			byte[] cur = new byte[bitmapWidth+2];
			visited[row] = cur;
			Arrays.fill(cur, (byte)0);
			
			// Rows 0 and height + 1 are padding and stay all zero.
			if(row > 0 && row-1 < bitmapHeight) {
				bitmap.getPixels(rowBuffer, 0, bitmapWidth, 0, row-1, bitmapWidth, 1);
				
				// A transparent target matches by alpha alone, whatever the color. Threshold 20
				// accepts alphas 0 to 19.
				if(targetAlpha == 0) {
					for(int x = 0; x < bitmapWidth; x++) {
						int pixel = rowBuffer[x];
						int alpha = Color.alpha(pixel);
						if(alpha < threshold)
							cur[x+1] = 1;
					} 
				} else {
					// Bounds are exclusive and pixels, the tapped one too, are premultiplied
					// against black before comparing. Target red 100 with threshold 20 accepts
					// red 81 to 119.
					targetColor = Color.rgb(Color.red(targetColor) * targetAlpha/255, Color.green(targetColor) * targetAlpha/255, Color.blue(targetColor) * targetAlpha/255);
					int sr = Color.red(targetColor) - threshold, er =Color.red(targetColor) + threshold;
					int sg = Color.green(targetColor) - threshold, eg =Color.green(targetColor) + threshold;
					int sb = Color.blue(targetColor) - threshold, eb =Color.blue(targetColor) + threshold;
					
					for(int x = 0; x < bitmapWidth; x++) {
						int pixel = rowBuffer[x];
						int alpha = Color.alpha(pixel);
						int red = Color.red(pixel) * alpha/255;
						int green = Color.green(pixel) * alpha/255;
						int blue = Color.blue(pixel) * alpha/255;
						
						if(sr < red && red < er && sg < green && green < eg && sb < blue && blue < eb)
							cur[x+1] = 1;
					} 
				}
			}
		}
		return visited[row];
	}
	
	@Override
	public float getSpacing() {
		return 100;
	}
	
	@Override
	public Paint createPaint() {
		return paint;
	}

	@Override
	protected void clearState() {
		halfWidth =halfHeight = 0;
	}

	@Override
	public boolean isEraser() {
		PaintView view = activity.getPaintView();
		view.renderLayers(view.compositeBitmap);
		return true;
	}
	
}
