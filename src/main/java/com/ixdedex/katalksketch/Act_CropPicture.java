/*
 * Activity that lets the user position a picture under a fixed crop frame and saves the framed
 * area at a requested pixel size. onCreate reads the source URI, rotation, output URI and output
 * size from the launching intent. It then creates a mutable output bitmap, loads the source
 * through ResourceLoader with a custom decoder, and wires the confirm, cancel and color controls.
 * CropView draws the rotated image under its zoom matrix and dims everything outside the crop
 * rectangle. Confirm replays the same transforms onto the output bitmap on a worker thread and
 * compresses it. It then stores the color choice and finishes on the main thread.
 */
package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.ZoomScrollView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class Act_CropPicture extends Activity {
	static final String TAG = "Act_CropPicture";
	
	RelativeLayout	frame = null;
	CropView		cropView = null;
	
	/**
	 * Comes from the intent extras "outputX" and "outputY", 480 by default. This size sets both
	 * the crop frame's aspect ratio and the saved bitmap's size.
	 */
	int		outputWidth = 0, outputHeight = 0;
	Uri		sourceUri = null;
	Uri		outputUri = null;
	
	MutableLoader.MutableBitmap		outputBitmap = null;
	ImageHandle		imageHandle = null;
	
	/**
	 * In degrees. loadSource resets anything other than 0, 90, 180 or 270 to 0.
	 */
	int	rotation = 0;
	ColorSwitchPanelSet	colorPanels = null;
	
	Handler	handler = null;
	/**
	 * Becomes non-null once a save starts, and later confirm clicks return early, so only one save
	 * thread runs.
	 */
	Runnable saveTask = null;
	
	SharedPreferences	preferences;
	
	class CropView extends ZoomScrollView	{
		Paint			borderPaint = new Paint();
		/**
		 * A placeholder until onLayout sizes it. It is kept in view coordinates.
		 */
		RectF			cropRect = new RectF(0, 0, 1, 1);
		ImageSource.BitmapRef imageRef = new ImageSource.BitmapRef();
		Matrix			imageMatrix = new Matrix();
		
		public CropView(Context context) {
			super(context);
			configure();
		}
		public CropView(Context context, AttributeSet set) {
			super(context, set);
			configure();
		}
		public CropView(Context context, AttributeSet set, int defStyle) {
			super(context, set, defStyle);
			configure();
		}
		
		void	configure()	{
			this.initialize(true, false, true);
		}
		
		/**
		 * Rotates the bitmap about its centre and moves it into a box of the rotated size.
		 * Example: a 400x300 bitmap at 90 degrees has box 300x400. Corner (0,0) goes to
		 * (-200,-150), then (150,-200), then (300,0), so the image fills 0..300 by 0..400.
		 */
		public void updateImageMatrix()	{
			// a quarter turn swaps the image's width and height
			boolean	isSwap = rotation == 90 || rotation == 270;
			if(imageHandle != null)	{
				ImageSource.BitmapRef	ref = imageHandle.lockForRead();
				// While no bitmap is locked, the source size and matrix stay as they were.
				if(ref != null)	{					
					int	sourceW = isSwap ? ref.getBitmap().getHeight() : ref.getBitmap().getWidth();
					int sourceH = isSwap ? ref.getBitmap().getWidth() : ref.getBitmap().getHeight();

					this.setSourceSize(sourceW, sourceH);
					
					imageMatrix.reset();
					imageMatrix.postTranslate(-ref.getBitmap().getWidth()/2, -ref.getBitmap().getHeight()/2);
					imageMatrix.postRotate(rotation);
					imageMatrix.postTranslate(sourceW/2, sourceH/2);
					
					ref.release();
				}
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.save();
			// The image goes under the zoom matrix and then imageMatrix. The restore returns to
			// view coordinates, where the crop overlay is drawn.
			canvas.concat(mMatrix);
			if(imageHandle != null)	{
				if(imageHandle.lockInto(imageRef))	{
					canvas.drawBitmap(imageRef.getBitmap(), imageMatrix, borderPaint);
					imageRef.release();
				}
			}	
			canvas.restore();
			
			if(cropRect != null)	{
				canvas.save();
				// The DIFFERENCE clip dims only the area outside the frame before the outline is
				// drawn.
				canvas.clipRect(cropRect, Region.Op.DIFFERENCE);
				canvas.drawColor(0x99000000);	
				canvas.restore();

				borderPaint.setColor(0xFFFFA500);
				borderPaint.setStyle(Paint.Style.STROKE);
				borderPaint.setStrokeWidth(2);
				canvas.drawRect(cropRect, borderPaint);
			}
		}
		
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			if(changed)	{
				// Fits the output aspect ratio into 90% of the view and centres it. Example: a
				// 1080x1500 view with 480x480 output gives min(2.025, 2.8125) = 2.025, so the box
				// is 972x972 at (54, 264).
				int	boxW = (r - l), boxH = (b - t);
				float boxRatio = boxW * 0.9f / outputWidth;				
				boxRatio = Math.min(boxRatio, boxH * 0.9f / outputHeight);
					
				int	ow = (int) (outputWidth * boxRatio);
				int oh = (int) (outputHeight * boxRatio);
				
				float	x = (boxW - ow) / 2;
				float	y = (boxH - oh) / 2;
				cropRect.set(x, y, x + ow, y + oh);
				
				this.setFocusRect(cropRect);
				this.zoomAtCenter(this.getMinScale());
				
				colorPanels.scrollToSelectedColor();
			}
			
		}
	}
	
	void	applyBackgroundColor()	{
		if(cropView != null)	{
			cropView.setBackgroundColor(colorPanels.getCurrentColor());
		}
	}
	
	/**
	 * Releases the previous handle before loading. The target is three times the output size.
	 * Example: output 480 gives target 1440, so a 4000x3000 photo decodes at sample size
	 * round(3000/1440) = 2.
	 */
	void loadSource()	{
		if(imageHandle != null)
			imageHandle.release();
		imageHandle = null;
		
		ResourceLoader.DecodeOptions	opt = new ResourceLoader.DecodeOptions();
		opt.sampleMode = ResourceLoader.DecodeOptions.SampleMode.Normal;
		opt.setTargetSize(outputWidth * 3, outputHeight * 3);
	    ResourceLoader	loader = ResourceLoader.getInstance();
	    // The key is the URI string, so reopening the same URI reuses its handle. The decoder
	    // reopens the stream through the content resolver for each decode. A missing file is
	    // logged and null is returned.
	    imageHandle = loader.loadCustom(ImageManager.getInstance(), sourceUri.toString(), new ResourceLoader.CustomDecoder() {
			
			@Override
			public Bitmap decode(ImageSource s, ResourceLoader.LoadRequest req, ResourceLoader.DecodeOptions options) {
				Bitmap bitmap = null;
				InputStream is = null; 
				 try {
					 kr.co.sysavan.sspatcher.m.c(TAG, "decode - opt sample="+options.inSampleSize);
					 is = getContentResolver().openInputStream(sourceUri);
					 bitmap = BitmapFactory.decodeStream(is, null, options);
				 } catch (FileNotFoundException e) {
						Log.e(TAG, "File Not Found. ", e);
				 } finally {
					if(is != null) try {	is.close(); } catch(Exception e) {}
				}
				return bitmap;
			}
		} , opt);
		
		switch(rotation)	{
		case 0:
		case 90:
		case 180:
		case 270:
			break;
		default:
			rotation = 0;
			break;
		}
		
		// Runs after rotation is normalised, because the matrix is built from it.
		cropView.updateImageMatrix();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.act_croppicture);
		// Cancel is the default result, so leaving the screen or a failed save reports cancel.
		setResult(RESULT_CANCELED);
		
		this.handler = new Handler();
		this.preferences = this.getSharedPreferences("act_croppicture", Context.MODE_PRIVATE);
		
		frame = this.findViewById(R.id.frame_zoomscrollview);
		colorPanels = this.findViewById(R.id.layout_colorswitchpanelset);
		
		cropView = new CropView(this);
		RelativeLayout.LayoutParams	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		cropView.setLayoutParams(lp);
		frame.addView(cropView);
		
		Intent	launchIntent = this.getIntent();
		sourceUri = launchIntent.getData();
		rotation = launchIntent.getIntExtra("rotate", 0);
		
		kr.co.sysavan.sspatcher.m.c(TAG, " src: "+sourceUri.toString() + " rotate: "+rotation);
		
		outputUri =  launchIntent.getParcelableExtra("output");
		outputWidth = launchIntent.getIntExtra("outputX", 480);
		outputHeight = launchIntent.getIntExtra("outputY", 480);
		// The output bitmap is exactly the requested output size.
		outputBitmap = MutableLoader.getInstance().create(ImageManager.getInstance(), outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
		
		loadSource();
		
		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(saveTask != null)
					return;
				final ProgressDialog progressDialog = ProgressDialog.show(Act_CropPicture.this, "", Act_CropPicture.this.getText(R.string.msg_saving_now), true, false);
				saveTask = new Runnable() { 
					public void run() 
	                {
						// The output canvas replays the view's transforms. It scales by output
						// width over crop width, shifts the crop's top-left corner to the origin,
						// then applies the zoom matrix and the image matrix, so the output shows
						// what lies inside the frame. Example: a 972 px frame for 480 px output
						// gives sx of about 0.494.
						ImageSource.BitmapRef	outputRef = outputBitmap.lockForWrite();
						ImageSource.BitmapRef	refSource = imageHandle.lockForRead();
						
						BitmapCanvas	bCanvas = new BitmapCanvas(outputRef);
						float	sx = outputWidth / cropView.cropRect.width();
						bCanvas.scale(sx, sx);
						bCanvas.translate(-cropView.cropRect.left, -cropView.cropRect.top);
						
						bCanvas.concat(cropView.getCurrentMatrix());
						bCanvas.concat(cropView.imageMatrix);
						// drawColor fills the whole bitmap regardless of the matrix, so frame
						// areas the image does not cover take the selected color.
						bCanvas.drawColor(colorPanels.getCurrentColor());
						// A source that could not be decoded locks nothing, and nothing is saved.
						if(refSource != null)
							bCanvas.drawBitmap(refSource.getBitmap(), 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
				        
						OutputStream	outputStream = null;
						try	{						
							outputStream = getContentResolver().openOutputStream(outputUri);
							
							// The format is JPEG unless the URI string ends in ".png" in any case.
							// The quality of 90 matters only for JPEG.
							Bitmap.CompressFormat	fmt = Bitmap.CompressFormat.JPEG;
							String	url = outputUri.toString();
							if(url.toLowerCase().endsWith(".png"))
								fmt = Bitmap.CompressFormat.PNG;
							
							// Open and compress failures fall into the empty catch, which leaves
							// RESULT_CANCELED.
							boolean ok = refSource != null && outputRef.getBitmap().compress(fmt, 90, outputStream);
							if(ok)
								setResult(RESULT_OK);
						}	catch(Exception e)	{
							
						}finally	{
				            if (outputStream != null) {
				                try {
				                	outputStream.close();
				                } catch (Exception ex) {
				                }
				            }
						}
						
						if(refSource != null)
							refSource.release();
						outputRef.release();
						
						// Preference writes, dismissing the dialog and finishing are posted to the
						// main thread's handler, because this runs on the worker thread.
						handler.post(new Runnable() {							
							@Override
							public void run() {
								SharedPreferences.Editor editor = preferences.edit();
								editor.putInt("last_color", colorPanels.getCurrentColor());
								editor.putInt("last_coloridx", colorPanels.getCSColorIndex());
								editor.putInt("last_colorswitchkind", colorPanels.selectedKind);
								editor.commit();
								
								progressDialog.dismiss();
								Act_CropPicture.this.finish();								
							}
						});
					}				
				};
				new Thread(saveTask).start();
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Act_CropPicture.this.finish();
			}
		});
		
		this.colorPanels.setOnColorSelectListener(new ColorSwitchPanel.OnColorSelectListener() {
			@Override
			public void onColorSelected(int kind, int colorIndex, int color) {
				applyBackgroundColor();				
			}
		});
		
		// Restores the kind and index stored by the last save, with defaults 0 and 1.
		this.colorPanels.restoreSelection(preferences.getInt("last_colorswitchkind", 0), preferences.getInt("last_coloridx", 1));
		
		colorPanels.refreshUi();
		applyBackgroundColor();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases the source image and disposes of the output bitmap held since onCreate.
		if(imageHandle != null)
			imageHandle.release();
		if(outputBitmap != null)
			outputBitmap.release();
		imageHandle = null;
		outputBitmap = null;
	}
}
