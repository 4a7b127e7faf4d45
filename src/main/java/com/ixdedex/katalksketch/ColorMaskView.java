/*
 * Draws one resource image stretched over the whole view and recolors it with a single color. The
 * SRC_IN filter keeps each pixel's alpha and replaces its color, so the image acts as a mask
 * shape. setMaskImage swaps the image handle loaded through ResourceLoader and releases the old
 * one. setColor swaps the paint's filter. Both methods trigger a redraw.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.ResourceLoader;

public class ColorMaskView extends View {
	static final String TAG = "ColorMaskView";
	Context		context = null;
	ImageHandle	loadHandle = null;
	Paint		paint = null;
	int			color = 0;
	Rect		bounds = new Rect();
	/**
	 * Reused as the lock target on every draw.
	 */
	ImageSource.BitmapRef frameRef = new ImageSource.BitmapRef();
	
	
	public ColorMaskView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	public ColorMaskView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}
	public ColorMaskView(Context context) {
		super(context);
		this.init(context);
	}
	
	{
		// Instance initialisers run before the constructor bodies, so the paint exists before init
		// and before any setColor.
		this.paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	}
	
	void	init(Context context)	{
		this.context = context;	        
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		bounds.set(0, 0, getWidth(), getHeight());
		if(loadHandle != null)	{
			// Nothing is drawn until the handle holds a bitmap.
			if(loadHandle.lockInto(this.frameRef))	{
				canvas.drawBitmap(frameRef.getBitmap(), null, bounds, paint);
				frameRef.release();
			}
		}
	}
	
	public void	setColor(int c)	{
		this.color = c;
		// Example: color 0xFF00FF00 turns the mask's opaque pixels green and leaves its
		// transparent pixels transparent.
		PorterDuffColorFilter	filter = new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_IN);
		paint.setColorFilter(filter);
		invalidate();
	}
		
	public void	setMaskImage(int mask)	{
		if(this.loadHandle != null)
			this.loadHandle.release();
		if(mask != 0)	{
			ResourceLoader loader = ResourceLoader.getInstance();
			// Fresh options with sampleMode None decode at full size. The same id maps to the same
			// "@Res:" key, so repeated loads share one source.
			this.loadHandle = loader.loadResource(ImageManager.getInstance(), context.getApplicationContext().getResources(), mask, new ResourceLoader.DecodeOptions());
		}
		else
			this.loadHandle = null;
		invalidate();
	}
	
}
