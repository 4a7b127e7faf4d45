/*
 * A draggable loupe samples a color from the rendered canvas. attach centers the loupe, renders
 * the layers into the composite bitmap with the overlay suppressed, and adds confirm and cancel
 * buttons. onTouch moves the loupe by the finger's offset from where it went down, and drawUnder
 * draws it through drawPicker. The upper half of the loupe shows the live color under its center,
 * and the lower half shows the color sampled at the last touch down or up. finishPicking switches
 * back to the previous brush and hands currentColor to the OnPickListener.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader.DecodeOptions;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.EventNames;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.CommonOptionLayout;

public class ColorPickerTool extends BaseBrush {
	Paint paint = new Paint();
	
	/**
	 * The loupe is built from three resource images: a frame, plus two shapes that are tinted with
	 * colors. All three are drawn stretched into fullRect.
	 */
	ImageManager.ImageHandle frameImage = ResourceLoader.getInstance().loadResource(ImageManager.getInstance(), null, R.drawable.color_picker_frame, new DecodeOptions());
	ImageManager.ImageHandle colorUpImage = ResourceLoader.getInstance().loadResource(ImageManager.getInstance(), null, R.drawable.color_picker_color_up, new DecodeOptions());
	ImageManager.ImageHandle colorDownImage = ResourceLoader.getInstance().loadResource(ImageManager.getInstance(), null, R.drawable.color_picker_color_down, new DecodeOptions());

	/**
	 * Holds the loupe center in view coordinates. sampleColor maps it into composite-bitmap
	 * coordinates before it reads a pixel.
	 */
	PointF position = new PointF();
	CommonOptionLayout pickerOptionLayout;
	CommonOptionLayout confirmOptionLayout;
	TouchMode touchMode = TouchMode.None;
	
	public ColorPickerTool(Context context, String key) {
		super(key);
	}
	
	@Override
	public float getMinDistance() {
		return 1;
	}
	
	/**
	 * A single holder is shared by every lock in this class, so each lock is released before the
	 * next one is taken.
	 */
	BitmapRef bitmapHolder = new BitmapRef();
	/**
	 * fullRect is the loupe square centered on the origin. upperRect and lowerRect split it at y =
	 * 0, so each color fills one half.
	 */
	RectF fullRect = new RectF();
	RectF upperRect = new RectF();
	RectF lowerRect = new RectF();
	Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	Paint colorPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	PointF samplePoint = new PointF();
	
	float[] colorStops = new float[] {0,0,1,0};
	void drawPicker(Canvas canvas) {
		canvas.save();
		canvas.translate(position.x, position.y);
		
		// Resampling on every draw keeps the upper half tracking the pixel under the loupe while
		// it is dragged.
		currentColor = sampleColor();
		
		if(frameImage.lockInto(bitmapHolder)) {
			canvas.drawBitmap(bitmapHolder.getBitmap(), null, fullRect, framePaint);
			bitmapHolder.release();
		}
		
		if(colorUpImage.lockInto(bitmapHolder)) {
			canvas.save();
			canvas.clipRect(upperRect);
			// SRC_IN keeps the image's alpha shape but replaces its color, so the shape appears in
			// the live color.
			colorPaint.setColorFilter(new PorterDuffColorFilter(currentColor, PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmapHolder.getBitmap(), null, fullRect, colorPaint);
			bitmapHolder.release();
			canvas.restore();
		}
		if(colorDownImage.lockInto(bitmapHolder)) {
			canvas.save();
			canvas.clipRect(lowerRect);
			// The lower half is tinted with pickedColor, which changes only on touch down, touch
			// up and attach.
			colorPaint.setColorFilter(new PorterDuffColorFilter(pickedColor, PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmapHolder.getBitmap(), null, fullRect, colorPaint);
			bitmapHolder.release();
			canvas.restore();
		}
		
		
		canvas.restore();
	}

	@Override
	protected void drawTile(Canvas canvas, Bitmap bitmap, Bitmap tile, float x,
			float y, Paint paint) {
	}
	
	@Override
	public void detach(Act_KatalkSketch activity) {
		super.detach(activity);
		activity.frameTopOptionLayout.removeView(pickerOptionLayout);
		activity.frameBottomOptionLayout.removeView(confirmOptionLayout);
		activity.getPaintView().setSuppressOverlay(false);
	}
	
	@Override
	public void attach(Act_KatalkSketch activity, BaseBrush previousTool) {
		super.attach(activity, previousTool);
		PaintView view = activity.getPaintView();
		
		// The loupe starts at the view center. A 100 dp loupe gives hw = 50 dp, so fullRect spans
		// -50 to 50 dp around position.
		position= new PointF(view.getWidth()/2, view.getHeight()/2);	
		float hw = ImageUtils.dpToPx(this.activity, 100)/2;
		fullRect.set(-hw,-hw,hw,hw);
		upperRect.set(-hw,-hw,hw,0);
		lowerRect.set(-hw,0,hw,hw);
		
		// The composite bitmap is rendered here so sampling reads the current layers. The overlay
		// stays suppressed until detach turns it back on.
		view.setSuppressOverlay(true);
		view.renderLayers(view.compositeBitmap);
		view.invalidate();
		
		pickerOptionLayout = new CommonOptionLayout(activity);
		activity.frameTopOptionLayout.addView(pickerOptionLayout);
		
		confirmOptionLayout = new CommonOptionLayout(activity);
		Button confirmButton = confirmOptionLayout.createButton(R.string.confirm);
		Button cancelButton = confirmOptionLayout.createButton(R.string.cancel);
		// Saved so that finishPicking can switch back to this brush.
		this.previousTool  = previousTool;
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPicking(true);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPicking(false);
			}
		});
		confirmOptionLayout.addToRight(cancelButton);
		confirmOptionLayout.addToRight(confirmButton);
		activity.frameBottomOptionLayout.addView(confirmOptionLayout);
		
		
		// Both colors start at the pixel under the centered loupe.
		currentColor = pickedColor = sampleColor();
	}

	public interface OnPickListener {
		public void onPicked(boolean done, int color);
	}

	OnPickListener listener;
	public void setOnPickListener(OnPickListener listener) {
		this.listener=  listener;
	}
	
	/**
	 * Does nothing while activity is null. The listener receives currentColor on both confirm and
	 * cancel, and done tells the two apart.
	 */
	void finishPicking(boolean done) {
		if(activity != null) {
			activity.setBrush(previousTool);
			previousTool = null;
			if(listener != null)
				listener.onPicked(done, currentColor);
		}
	}

	BaseBrush previousTool;


	PointF originPoint = null;
	PointF touchDownPoint = null;
	int currentColor;
	int pickedColor;
	enum TouchMode {
		None,
		Move, 
	}
	
	@Override
	public boolean onTouch(PaintView view, MotionEvent event) {
		
		// Masking removes the pointer-index bits. Secondary-pointer down and up events then match
		// neither branch below.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		touchPoint[0] = event.getX();
		touchPoint[1] = event.getY();
		
		
		// Touch points stay in view coordinates, the same space as position.
		current.set( touchPoint[0] ,  touchPoint[1] , event.getPressure(), System.currentTimeMillis() );
		
		if(action == MotionEvent.ACTION_DOWN) {
			PaintView.strokePoints[0].copyFrom(current);
			PaintView.strokePoints[1].copyFrom(current);
			PaintView.strokePointCount = 2;
				
			touchDownPoint = null;
			touchMode = TouchMode.Move;
			originPoint = new PointF(position.x, position.y);
			touchDownPoint = new PointF(current.x, current.y);
			// touchDownPoint equals current at this point, so position is unchanged. The loupe
			// moves by the drag offset rather than jumping to the finger.
			position.set(originPoint.x + current.x - touchDownPoint.x, originPoint.y + current.y - touchDownPoint.y);
			pickedColor = currentColor = sampleColor();
			view.invalidate();
		} else if(action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			if(touchMode == TouchMode.Move) {
				// For example, a loupe at (200,300), a touch down at (50,60) and a move to (70,40)
				// give position (220,280).
				position.set(originPoint.x + current.x - touchDownPoint.x, originPoint.y + current.y - touchDownPoint.y);
				view.invalidate();
			}
			if(action == MotionEvent.ACTION_UP) {
				resetState(false);
			}
		}
		
		// Clamping runs after every event, keeping the center inside the view. A width of 720
		// limits x to 0..719.
		position.x = Math.max(0, Math.min(view.getWidth()-1, position.x));
		position.y = Math.max(0, Math.min(view.getHeight()-1, position.y));
		return true;
	}
	
	void resetState(boolean finished) {
		// Resampling on release makes the lower half catch up with the live color.
		pickedColor = currentColor = sampleColor();	
		
		PaintView.strokePointCount = 0;
		touchMode = TouchMode.None;
		activity.getPaintView().invalidate();
	}

	@Override
	public Paint createPaint() {
		return paint;
	}

	@Override
	protected void clearState() {
	}
	
	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public boolean isEraser() {
		return true;
	}
	
	int sampleColor() {
		// Stays transparent black if the composite bitmap cannot be locked, and the premultiply
		// step below turns that into opaque black.
		int color = 0x00000000;
		PaintView view = activity.getPaintView();
		if(view.compositeBitmap.lockInto(bitmapHolder)) {
			view.mapPoint(samplePoint, position);
			Bitmap bitmap = bitmapHolder.getBitmap();
			// The mapped point is clamped to the bitmap, so a position that maps outside it reads
			// the nearest edge pixel.
			color = bitmap.getPixel(Math.min(bitmap.getWidth()-1, Math.max(0, (int)samplePoint.x)), 
									Math.min(bitmap.getHeight()-1, Math.max(0, (int)samplePoint.y)));
			bitmapHolder.release();
		}
		// Premultiply translucent colors against black and make them opaque.
		int ca = Color.alpha(color);
		if(ca < 255) {
			// For example, alpha 128 with red 200 gives 200*128/255 = 100, drawn fully opaque.
			color = Color.argb(255, Color.red(color) * ca / 255, Color.green(color) * ca / 255, Color.blue(color) * ca / 255);
		}
		return color;
	}
	
	@Override
	public boolean handleCommand(String command, boolean byUser) {
		// Commands are compared with ==, so only the identical EventNames string instances match.
		// Back cancels the pick and consumes the event; all other commands reach the base class.
		if(command == EventNames.scrollModeEvent) {
			resetState(true);
		} else if(command == EventNames.backButtonEvent) {
			finishPicking(false);
			return true;
		}
		return super.handleCommand(command, byUser);
	}

	@Override
	public float getSpacing() {
		return 1;
	}
	
	@Override
	public void drawUnder(Canvas canvas) {
		drawPicker(canvas);
	}

			
	public OnPickListener getListener() {
		return listener;
	}
}
