/*
 * Lays user text along a finger stroke on the paint view's composite bitmap. onTouch collects
 * points into the shared PaintView.strokePoints array. drawStroke smooths them and turns them into
 * short Catmull-Rom polylines, which it appends to guidePath and textPath, and drawSegment draws
 * each polyline faintly and, in FreePath mode, the text that fits so far. On ACTION_UP the guide
 * path is copied into savedPath, and refreshText redraws the whole text either along savedPath or
 * along a horizontal line from its start. The options bar, inflated in attach, lets the user
 * change mode, text and effect; Done records history and clear resets the brush.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.EventNames;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.SettingsCache;
import com.ixdedex.katalksketch.StrokePoint;
import com.ixdedex.katalksketch.TextEffectDialog;
import com.ixdedex.katalksketch.TextEffectDialog.TextEffectStyle;
import com.ixdedex.katalksketch.TextInputDialog;
import com.ixdedex.katalksketch.googlemarket.R;

public class TextPathBrush extends BaseBrush implements
		TextEffectDialog.TextEffectListener, TextInputDialog.TextInputListener {

	Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	float fontSize = 1;
	float baselineOffset = 0;
	int textHeight = 0;
 	/**
 	 * Starts as the dialog's shared settings object; onApply replaces it with the dialog result.
 	 */
 	TextEffectStyle style = TextEffectDialog.settings;
	enum PathMode {FreePath, HorzPath};
	/**
	 * Although it starts as HorzPath, attach calls clear, which sets FreePath. An ACTION_UP within
	 * 20 px of the stroke start switches it to HorzPath.
	 */
	PathMode pathMode = PathMode.HorzPath;
	RectF pathBounds = new RectF();
	Path textPath = new Path();
	Path guidePath = new Path(); //path from stroke
	/**
	 * Copy of guidePath taken at the end of a stroke. It stays null until a stroke finishes and is
	 * set back to null by clear, and drawAlongPath draws nothing while it is null.
	 */
	Path savedPath = null; //path from stroke

	String text = "";
	/**
	 * Text confirmed with Done; it is offered as the default when the input dialog opens after an
	 * empty stroke.
	 */
	String committedText = "";
	String remainingText = "";//text not yet drawn along the stroke
	CatmullRomSpline	xSpline = new CatmullRomSpline();
	CatmullRomSpline	ySpline = new CatmullRomSpline();
	float[] screenPos = new float[2];
	float[] canvasPos = new float[2];
	StrokePoint		currentPoint = new StrokePoint();
	StrokePoint		historyPoint = new StrokePoint();
	View	optionsBar = null;

	@Override
	public void onApply(TextEffectStyle result, boolean cancel) {
		if(!cancel) {
			style = result;
			refreshText();
		}
	}
	/**
	 * refreshText runs even on cancel, so the existing text is redrawn after the dialog closes.
	 */
	@Override
	public void onResult(String resultText, boolean cancel) {
		if(!cancel) {
			text = resultText;
		}
		refreshText();
	}

	public TextPathBrush(String name) {
		super(name);
	}

	@Override
	public float getMinDistance() {
		return 1;
	}

	/**
	 * Returns null when the path has no measurable contour, for example an empty path, because
	 * getPosTan then reports false.
	 */
	PointF getStartPoint(Path p) {
		pathMeasure.setPath(p, false);
		float posTan[] = {0, 0};
		if(pathMeasure.getPosTan(0, posTan, null)) {
			return new PointF(posTan[0], posTan[1]);
		}
		return null;
	}//getStartPoint

	//only reports the dirty region around the point
	@Override
	public Rect drawDot(Canvas canvas, Bitmap bitmap, StrokePoint p) {
		dirtyRect.set((int)p.x-halfWidth, (int)p.y-halfHeight, (int)p.x+halfWidth, (int)p.y+halfHeight);
		return dirtyRect;
	}//drawDot

	//return dirty region
	@Override
	public Rect drawStroke(Canvas canvas, Bitmap bitmap, boolean last) {
		Rect dirty = null;
		// The dirty rect starts as a zero-size rect at the first point and grows as drawSegment
		// unions in each segment's bounds.
		StrokePoint firstPoint = PaintView.strokePoints[0];
		dirtyRect.set((int)firstPoint.x, (int)firstPoint.y, (int)firstPoint.x, (int)firstPoint.y);

		//special care at the end of a stroke
		if(last && PaintView.strokePointCount > 2) {
			final int kernelSize = 3;
			//insert fake points to prevent smoothing it to zero-size
			for(int i=0; i<kernelSize*2; i++) {
				// The last point is copied six times so that the window below can reach the real
				// final points. This needs six free slots past strokePointCount.
				PaintView.strokePoints[PaintView.strokePointCount + i].copyFrom(PaintView.strokePoints[PaintView.strokePointCount-1]);
			}
			PaintView.strokePointCount += kernelSize*2;
		}
		if(PaintView.strokePointCount >= 6) {
			//smooth with a 5-point average, then draw a Catmull-Rom segment
			final int kernelSize = 3;
			// Each window needs two points before j and three after it. With 6 points only j=2
			// runs; with 9 points j runs from 2 to 5.
			int j = kernelSize-1;
			for(; j+kernelSize <PaintView.strokePointCount; j++) {
				StrokePoint q1 = PaintView.strokePoints[j-2];
				StrokePoint q2 = PaintView.strokePoints[j-1];
				StrokePoint center = PaintView.strokePoints[j];
				StrokePoint p2 = PaintView.strokePoints[j+1];
				StrokePoint p3 = PaintView.strokePoints[j+2];
				StrokePoint p4 = PaintView.strokePoints[j+3];
				// cx averages points j-2..j+2, and ncx averages j-1..j+3, which is the next
				// centre. Both are written back in place, so later windows and later calls read
				// points that are already smoothed.
				float cx = (q1.x + q2.x + center.x + p2.x + p3.x)/5;
				float cy = (q1.y + q2.y + center.y + p2.y + p3.y)/5;
				float ncx = (p4.x + q2.x + center.x + p2.x + p3.x)/5;
				float ncy = (p4.y + q2.y + center.y + p2.y + p3.y)/5;
				p2.x = ncx;
				p2.y = ncy;
				center.x = cx;
				center.y = cy;

				// Using q1, q2, center and p2 as control points makes the segment run from q2 at
				// t=0 to the new centre at t=1.
				xSpline.setControlPoints(q1.x, q2.x, center.x, p2.x);
				ySpline.setControlPoints(q1.y, q2.y, center.y, p2.y);
				// path holds only this segment for drawSegment, while guidePath and textPath keep
				// the whole stroke and the unwritten tail.
				path.rewind();
				path.moveTo(xSpline.evaluate(0), ySpline.evaluate(0));
				if(guidePath.isEmpty()) {
					guidePath.moveTo(xSpline.evaluate(0), ySpline.evaluate(0));
					textPath.moveTo(xSpline.evaluate(0), ySpline.evaluate(0));
				}
				final float delta = 0.1f;
				// Samples are taken at 0.1 steps, and the endpoint at t=1 is then added explicitly
				// so consecutive segments join.
				for(float t=delta; t < 1; t += delta) {
					float px = xSpline.evaluate(t);
					float py = ySpline.evaluate(t);
					path.lineTo(px, py);
					guidePath.lineTo(px, py);
					textPath.lineTo(px, py);
				}
				float px = xSpline.evaluate(1);
				float py = ySpline.evaluate(1);
				path.lineTo(px, py);
				guidePath.lineTo(px, py);
				textPath.lineTo(px, py);
				drawSegment(canvas, bitmap);
			}
			// After the loop j is strokePointCount-3, and j-2 is the first point the next window
			// still reads as its q1.
			dropPoints(j-2);
			dirty = dirtyRect;
		}//if enough points

		// The rect is padded by the half tile size so that anything drawn at the ends is included.
		if(dirty != null) {
			dirty.left -= halfWidth;
			dirty.right += halfWidth;
			dirty.top -= halfHeight;
			dirty.bottom += halfHeight;
		}
		return dirty;
	}//drawStroke

	@Override
	protected void drawSegment(Canvas canvas, Bitmap bitmap) {
		// textPath holds only the part of the stroke not yet covered by text, so its length is the
		// room left for new characters.
		pathMeasure.setPath(textPath, false);
		float total = pathMeasure.getLength();
		int skip = 0;

		canvas.save();
			path.computeBounds(pathBounds, false);
			// The padding of textHeight covers text drawn beside the path, because baselineOffset
			// shifts the glyphs off the line.
			dirtyRect.union((int)pathBounds.left-textHeight, (int)pathBounds.top-textHeight,
					(int)pathBounds.right+textHeight, (int)pathBounds.bottom+textHeight);
			canvas.drawPath(path, pathPaint);

		if(pathMode == PathMode.FreePath) {
			if(text.length()!=0) {
				// breakText counts how many characters fit in the available length, e.g. 6 for 120
				// px of path with 20 px glyphs. Those characters are drawn, then textPath is cut
				// to the remainder after usedLen, so later segments continue where this text
				// ended.
				int num = textPaint.breakText(remainingText, true, total, null);
				if(num > 0) {
					String partText =  remainingText.substring(0, num);
					float usedLen = textPaint.measureText(partText);
					Path np = new Path();
					pathMeasure.getSegment(usedLen, total, np, true);

					canvas.drawTextOnPath(remainingText.substring(0, num), textPath, skip, baselineOffset, textPaint);
					if(style.outlined) {
						canvas.drawTextOnPath(remainingText.substring(0,num), textPath, skip, baselineOffset, outlinePaint);
					}
					textPath = np;
					remainingText = remainingText.substring(num);
				}
			}
		}
		else if(pathMode == PathMode.HorzPath) {
		}
		canvas.restore();
	}//drawSegment

	@Override
	protected void drawTile(Canvas canvas, Bitmap bitmap, Bitmap tileBitmap, float centerX, float centerY, Paint paint) {
		//draws nothing
	}

	@Override
	public boolean onTouch(PaintView view, MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		screenPos[0] = event.getX() ;
		screenPos[1] = event.getY() ;
		// Touch coordinates are mapped from screen to canvas space before being stored, so zoom
		// and scroll do not distort the stroke.
		view.mapPoints(canvasPos, screenPos);
		currentPoint.set(canvasPos[0], canvasPos[1], event.getPressure(), System.currentTimeMillis());

		if(action == MotionEvent.ACTION_DOWN) {
			// A new stroke restarts the text and both paths. It stores the first point twice so
			// that the smoothing window has history behind it.
			remainingText = text;
			view.refreshOverlay();
			guidePath.reset();
			textPath.reset();
			currentPoint.size = 0;
			currentPoint.tilt = 0;
			strokeRect.set((int)currentPoint.x, (int)currentPoint.y, (int)currentPoint.x, (int)currentPoint.y);
			PaintView.strokePoints[0].copyFrom(currentPoint);	//repeat first 2 points
			PaintView.strokePoints[1].copyFrom(currentPoint);
			PaintView.strokePointCount = 2;
			view.invalidate();
		}
		else if( action == MotionEvent.ACTION_MOVE) {
			StrokePoint prevCommit = PaintView.strokePoints[PaintView.strokePointCount-1];
			// A move shorter than the minimum only refreshes the last point's time, and no point
			// is added.
			if(currentPoint.distanceSquaredTo(prevCommit) < getMinDistance()) {
				PaintView.strokePoints[PaintView.strokePointCount-1].time = System.currentTimeMillis();
				return true;
			}
			optionsBar.setVisibility(View.INVISIBLE);
			// size is the screen-space speed in pixels per second. For example, 10 canvas px at
			// scale 2 over 40 ms gives 500.
			currentPoint.size = (float) (Math.sqrt(currentPoint.distanceSquaredTo(prevCommit))*view.scale)*1000/(currentPoint.time-prevCommit.time);

			int historySize = event.getHistorySize();
			for(int i=0; i<historySize; i++) {
				// Batched historical samples get times spread evenly between the previous and
				// current point. With prev 1000, current 1040 and 3 samples, the times are 1010,
				// 1020 and 1030.
				long currentTime = prevCommit.time + (currentPoint.time-prevCommit.time)*(i+1)/(historySize+1);
				screenPos[0] = event.getHistoricalX(i);
				screenPos[1] = event.getHistoricalY(i);
				view.mapPoints(canvasPos, screenPos);
				historyPoint.set(canvasPos[0], canvasPos[1], event.getHistoricalPressure(i), currentTime);
				historyPoint.size = currentPoint.size;

				// Points beyond the array's capacity are dropped rather than stored.
				if(PaintView.strokePointCount < PaintView.strokePoints.length) {
					PaintView.strokePoints[PaintView.strokePointCount].copyFrom(historyPoint);
					PaintView.strokePointCount++;
				}
			}
			if(PaintView.strokePointCount < PaintView.strokePoints.length) {
				PaintView.strokePoints[PaintView.strokePointCount].copyFrom(currentPoint);
				PaintView.strokePointCount++;
			}
			BitmapRef bmpRef = view.compositeBitmap.lockForWrite();
			Canvas canvas = new Canvas(bmpRef.getBitmap());
			Rect dirty = drawStroke(canvas, bmpRef.getBitmap(), false);
			if(dirty!=null) {
				strokeRect.union(dirty);
				view.invalidateRect(dirty);
			}
			bmpRef.release();
		}
		else if(action == MotionEvent.ACTION_UP) {
			StrokePoint prevPoint = PaintView.strokePoints[PaintView.strokePointCount-1];
			if(currentPoint.distanceSquaredTo(prevPoint) >= getMinDistance()) {
				PaintView.strokePoints[PaintView.strokePointCount].copyFrom(currentPoint);
				PaintView.strokePointCount++;
			}
			BitmapRef bmpRef = view.compositeBitmap.lockForWrite();
			Canvas canvas = new Canvas(bmpRef.getBitmap());
			// last=true pads and flushes the remaining points; the count is then reset to 0 for
			// the next stroke.
			Rect dirty = drawStroke(canvas, bmpRef.getBitmap(), true);
			if(dirty!=null) {
				strokeRect.union(dirty);
			}
			PaintView.strokePointCount = 0;
			bmpRef.release();
			PointF start = getStartPoint(guidePath);
			// If the stroke produced no path, the guide becomes a horizontal line from the
			// lift-off point.
			if(start==null) {
				guidePath.reset();
				guidePath.moveTo(currentPoint.x, currentPoint.y);
				guidePath.lineTo(10000, currentPoint.y);
				start = new PointF(currentPoint.x, currentPoint.y);
			}
			// A stroke ending within 20 px of its start is treated as a tap or a closed shape, so
			// it switches to horizontal layout.
			if(PointF.length(currentPoint.x - start.x, currentPoint.y-start.y) < 20) {
				pathMode = PathMode.HorzPath;
				updateFlowButtons();
			}
			optionsBar.setVisibility(View.VISIBLE);
			activity.sendButton.setVisibility(View.INVISIBLE);
			// This is a separate copy, so resetting guidePath on the next ACTION_DOWN does not
			// change the text layout.
			savedPath = new Path(guidePath);
			refreshText();
			if(text.length()==0) {
				TextInputDialog.showTextInputDialog(view.getContext(), committedText, this);
		    }
		}//action up

		return true;
	}//onTouch

	@Override
	public void detach(Act_KatalkSketch activity) {
		// The options bar is removed and the send button restored using the passed activity before
		// the base detach runs.
		activity.optionLayout.removeAllViews();
		activity.sendButton.setVisibility(View.VISIBLE);
		optionsBar = null;
		super.detach(activity);
	}

	@Override
	public void attach(final Act_KatalkSketch act, BaseBrush fromBrush) {
		super.attach(act, fromBrush);

		act.getPaintView();
		act.optionLayout.removeAllViews();
		// The bar is inflated once per attach. clear then hides it and sets FreePath until a
		// stroke ends.
		optionsBar = View.inflate(act, R.layout.layout_bar_textoption, null);
		act.optionLayout.addView(optionsBar);

		optionsBar.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Done commits only non-empty text and records strokeRect, which refreshText last
				// set to the text bounds, as an undo history region; clear runs in both cases.
				if(text.length() > 0) {
					committedText = text;
					PaintView view = activity.getPaintView();
					if(!strokeRect.isEmpty()) {
						view.addHistory(strokeRect);
					}
				}
				clear();
			}
		});
		optionsBar.findViewById(R.id.btn_edit_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextInputDialog.showTextInputDialog(activity, text, TextPathBrush.this);
			}
		});
		optionsBar.findViewById(R.id.btn_effect_font).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextEffectDialog.showTextEffectDialog(activity, TextPathBrush.this);
			}
		});
		optionsBar.findViewById(R.id.btn_flow_free).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pathMode = PathMode.FreePath;
				updateFlowButtons();
				refreshText();
			}
		});
		optionsBar.findViewById(R.id.btn_flow_horz).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pathMode = PathMode.HorzPath;
				updateFlowButtons();
				refreshText();
			}
		});
		clear();
		updateFlowButtons();
		
		// The help toast shows on the first two attaches, and the count is kept in SettingsCache.
		int countHelp = SettingsCache.getInstance().getInt("help_brush_text_count", 0);
		if(countHelp < 2) {//at most 2 times
			SettingsCache.getInstance().putInt("help_brush_text_count", countHelp+1);
			Toast.makeText(act, R.string.helptext_brush_text, Toast.LENGTH_LONG).show();
		}
	}//attach

	@Override
	public boolean handleCommand(String cmd, boolean byUser) {
		boolean handled=false;
		// Back, or an undo made by the user, while the bar is visible discards the pending text
		// and consumes the command. Every other command returns false.
		if(cmd.equalsIgnoreCase(EventNames.backButtonEvent)
			|| (cmd.equalsIgnoreCase(EventNames.undoEvent) && byUser)) {
			if(optionsBar!=null && optionsBar.getVisibility()==View.VISIBLE) {
				clear();
				handled=true;
			}
		}
		else if (cmd.equalsIgnoreCase(EventNames.scrollModeEvent)) {
			// After scroll mode the text is redrawn, and the bar comes back if a finished stroke
			// is still pending.
			refreshText();
			if(savedPath!=null) {
				optionsBar.setVisibility(View.VISIBLE);
				activity.sendButton.setVisibility(View.INVISIBLE);
			}
		}
		return handled;
	}

	@Override
	public float getSpacing() {
		return 1;
	}

	@Override
	public Paint createPaint() {
		return pathPaint;
	}

	/**
	 * Returns the area the text was drawn into, or an empty rect when nothing was drawn.
	 */
	Rect drawAlongPath(Canvas canvas) {
		Rect dirty = new Rect();
		if(pathMode == PathMode.FreePath) {
			pathMeasure.setPath(savedPath, false);
			if(savedPath!=null) {
				savedPath.computeBounds(pathBounds, false);
				dirty.set((int)pathBounds.left-textHeight, (int)pathBounds.top-textHeight,
						(int)pathBounds.right+textHeight, (int)pathBounds.bottom+textHeight);
				float total = pathMeasure.getLength();
				// In FreePath the text is cut to what fits along the saved path's length, and the
				// rest is not drawn.
				int num = textPaint.breakText(text, true, total, null);
				String partText = text.substring(0, num);
				canvas.drawTextOnPath(partText, savedPath, 0, baselineOffset, textPaint);
				if(style.outlined) {
					canvas.drawTextOnPath(partText, savedPath, 0, baselineOffset, outlinePaint);
				}
			}
		}
		else if(pathMode == PathMode.HorzPath) {
			float h = outlinePaint.getTextSize();
			if(savedPath!=null) {
				Path path = new Path();
				PointF start = getStartPoint(savedPath);
				if(start!=null) {
					//horizontal line starting at the stroke's first point
					path.moveTo(start.x, start.y);
					path.lineTo(9999, start.y);
					canvas.drawTextOnPath(text, path, 0, baselineOffset, textPaint);
					if(style.outlined) {
						canvas.drawTextOnPath(text, path, 0, baselineOffset, outlinePaint);
					}
					float w = outlinePaint.measureText(text);
					dirty.set((int)start.x, (int)(start.y-h), (int)(start.x+w), (int)(start.y+h));
				}
			}
		}
		return dirty;
	}//drawAlongPath

	@Override
	protected void clearState() {
		// The font size is three times the brush scale, with a minimum of 10.
		fontSize = Math.max(10, PaintView.brushScale*3);
		pathPaint.setStrokeWidth(2);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setAlpha(50);
		refreshText();
	}
	void	refreshText() {
		PaintView view = activity.getPaintView();
		textPaint.setTextSize(fontSize);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(PaintView.brushColor);
		textPaint.setTypeface(style.typeface);

		outlinePaint.setTextSize(fontSize);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setColor(style.outlineColor);
		outlinePaint.setTypeface(style.typeface);
		// With ascent -30 and descent 8, textHeight is 38 and baselineOffset is 4+19=23. The
		// positive offset moves the glyphs 23 px below the path.
		baselineOffset = textPaint.descent()/2+(textPaint.descent()-textPaint.ascent())/2;
		textHeight = (int)(textPaint.descent()-textPaint.ascent());

		// The overlay is reset before redrawing, so changing mode, text or style replaces the
		// previous rendering. strokeRect becomes the new text bounds.
		view.refreshOverlay();
		if(text.length()>0 && activity!=null) {
			BitmapRef bmpRef = view.compositeBitmap.lockForWrite();
			Canvas canvas = new Canvas(bmpRef.getBitmap());
			strokeRect = drawAlongPath(canvas);
			bmpRef.release();
		}
		view.invalidate();
	}//refreshText

	/**
	 * This discards the pending text and saved path and resets the mode to FreePath, but keeps
	 * committedText.
	 */
	public void clear() {
		if(optionsBar!=null) {
			optionsBar.setVisibility(View.INVISIBLE);
		}
		activity.sendButton.setVisibility(View.VISIBLE);
		pathMode = PathMode.FreePath;
		updateFlowButtons();
		savedPath = null;
		text = "";
		activity.getPaintView().refreshOverlay();
		activity.getPaintView().invalidate();
	}
	/**
	 * Does nothing while the bar is not inflated, e.g. during clear before attach has created it.
	 */
	void updateFlowButtons() {
		if(optionsBar!=null) {
			View btnHorz = optionsBar.findViewById(R.id.btn_flow_horz);
			View btnFree = optionsBar.findViewById(R.id.btn_flow_free);
			btnFree.setSelected(pathMode==PathMode.FreePath);
			btnHorz.setSelected(pathMode==PathMode.HorzPath);
		}
	}
}//TextPathBrush
