/*
 * A sticker placement tool: it loads sticker sets from the asset directory, builds a selection
 * panel (set tabs, a pager of sticker pages, page dots) plus bottom buttons, and draws the chosen
 * sticker as an overlay the user can drag or rotate and scale. The sticker's transform is a chain:
 * center on its own midpoint, apply baseMatrix, then the in-progress rotateMatrix, then translate
 * to translation. A touch down picks Move or RotateScale, moves update translation or
 * rotateMatrix, and touch up folds the gesture into baseMatrix. Apply draws the sticker into the
 * paint view's composite bitmap and records history. attach must run before the panel and
 * selection methods, since they use the activity and the views buildPanel creates.
 */
package com.ixdedex.katalksketch.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource.BitmapRef;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageManager.ImageHandle;
import com.ixdedex.halib.img.ThumbnailDrawable;
import com.ixdedex.halib.img.loaders.ResourceLoader;
import com.ixdedex.halib.img.loaders.ResourceLoader.DecodeOptions;
import com.ixdedex.katalksketch.Act_KatalkSketch;
import com.ixdedex.katalksketch.EventNames;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.PaintView;
import com.ixdedex.katalksketch.googlemarket.R;
import com.ixdedex.katalksketch.utilview.CommonOptionLayout;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Scanner;

import kr.co.sysavan.sspatcher.LogUtil;

public class StickerTool extends BaseBrush {

	static final String TAG = "Brush_Sticker";

	static final String ASSET_DIR = "sticker";
	static ArrayList<String> stickerFiles = null;

	/**
	 * One set per subdirectory of the sticker asset folder; tabView is held weakly, so get() can
	 * return null and every caller checks for that.
	 */
	static class StickerSet {
		public WeakReference<View> tabView = new WeakReference<View>(null);
		public ThumbnailDrawable icon;
		public ArrayList<StickerPage> pages = new ArrayList<StickerPage>();
		public String info;
	}

	/**
	 * thumbnail is decoded for a 128x128 target for the pager, while image is the full-size bitmap
	 * that gets placed and drawn.
	 */
	static class StickerPage {
		public ThumbnailDrawable thumbnail;
		public ImageHandle image;
		public WeakReference<View> view = new WeakReference<View>(null);
	}

	Context context;
	ViewPager pager;
	LinearLayout pageIndicatorLayout;
	CommonOptionLayout optionLayout;
	View cancelButton, showButton, hideButton, applyButton, infoButton;
	BaseBrush previousTool;

	Paint paint = new Paint();

	ArrayList<StickerSet> stickers = new ArrayList<StickerSet>();

	ImageHandle handleImage = ResourceLoader.getInstance().loadResource(ImageManager.getInstance(), null, R.drawable.btn_transform, new DecodeOptions());

	boolean selectFirst = true;
	View panel = null;
	/**
	 * Turns true on each touch down and false after apply; updateButtons uses it to enable the
	 * apply button.
	 */
	boolean transformed = false;
	boolean wasSelected = false;

	/**
	 * translation is the sticker center in canvas coordinates, baseMatrix holds the committed
	 * scale and rotation, rotateMatrix holds only the current rotate/scale gesture, and size holds
	 * the sticker bitmap's pixel dimensions.
	 */
	PointF translation = new PointF();
	Matrix baseMatrix = new Matrix();
	Matrix rotateMatrix = new Matrix();
	PointF size = new PointF();

	StickerSet selectedSet = null;
	StickerPage selectedPage = null;
	/**
	 * In sticker-local pixels and centered on the bottom-right corner (size.x, size.y); it is
	 * rebuilt on each selectItem.
	 */
	RectF handleRect = null;

	static enum TouchMode {
		None,
		Move,
		RotateScale,
	}
	TouchMode touchMode = TouchMode.None;

	/**
	 * Scratch objects reused by drawSticker on every frame.
	 */
	BitmapRef tempBitmap = new BitmapRef();
	Matrix drawMatrix = new Matrix();
	RectF handleDest = new RectF();

	Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG) {
		{
			setStyle(Style.STROKE);
		}
	};
	Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
	Paint highlightPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG) {
		{
			setColorFilter(new PorterDuffColorFilter(0x90000000,
					PorterDuff.Mode.SRC_ATOP)); // darkens the handle while it is being dragged
		}
	};
	float[] axisPoints = new float[] {0,0,1,0};

	/**
	 * Maps the points (0,0) and (1,0) and returns their distance, which is the matrix's scale
	 * along x. For example, a 2x scale with a 90 degree turn maps them to (0,0) and (0,2), giving
	 * 2.
	 */
	float measureScale(Matrix m) {
		axisPoints[0] = 0;
		axisPoints[1] = 0;
		axisPoints[2] = 1;
		axisPoints[3] = 0;
		m.mapPoints(axisPoints,0,axisPoints,0,2);
		float dx = axisPoints[0] - axisPoints[2];
		float dy = axisPoints[1] - axisPoints[3];
		return (float)Math.sqrt(dx*dx + dy*dy);
	}

	/**
	 * The matrix order here must match the one onTouch rebuilds for hit testing, or the handle
	 * would be hit-tested somewhere other than where it is drawn. When dstRect is given, it
	 * receives the sticker bounds mapped through the canvas's full matrix.
	 */
	void drawSticker(Canvas c, boolean isTransform, RectF dstRect) {
		drawMatrix.reset();
		drawMatrix.postTranslate(-size.x/2,-size.y/2);
		drawMatrix.postConcat(baseMatrix);
		drawMatrix.postConcat(rotateMatrix);
		drawMatrix.postTranslate(translation.x, translation.y);

		c.save();
		c.concat(drawMatrix);
		if (selectedPage.image.lockInto(tempBitmap)) {
			c.drawBitmap(tempBitmap.getBitmap(), 0, 0, imagePaint);
			tempBitmap.release();
		}

		if (dstRect != null) {
			dstRect.set(0,0,size.x,size.y);
			c.getMatrix().mapRect(dstRect);
		}

		if (isTransform) {
			// Overwrites drawMatrix with the canvas's total matrix, so scl covers both the sticker
			// transform and any view transform on the canvas.
			c.getMatrix(drawMatrix);

			float scl = measureScale(drawMatrix);

			// Dividing the dash lengths by scl keeps the dashes at a fixed on-screen length: at
			// scl 2, dashes of 6 and 4 local units appear as 12 and 8 pixels.
			borderPaint.setPathEffect(new DashPathEffect(new float[]{12 / scl,8 / scl},0));
			borderPaint.setStrokeWidth(4);
			borderPaint.setColor(0xffffffff);
			c.drawRect(0, 0, size.x, size.y, borderPaint);

			// Both patterns have a 20-unit period (12+8 and 10+10), so the black dashes stay
			// aligned with the white ones at every zoom.
			borderPaint.setPathEffect(new DashPathEffect(new float[]{10 / scl,10 / scl},-1 / scl));
			borderPaint.setStrokeWidth(2);
			borderPaint.setColor(0xff000000);
			c.drawRect(0, 0, size.x, size.y, borderPaint);

			// The handle is hidden while moving and highlighted while rotating. It is sized at
			// 34dp on screen by dividing by scl.
			if (touchMode != TouchMode.Move) {
				if (handleImage.lockInto(tempBitmap)) {
					float halfH = ImageUtils.dpToPx(activity, 34) / 2 / scl;
					handleDest.set(handleRect.centerX() - halfH, handleRect.centerY() - halfH,
							handleRect.centerX() + halfH, handleRect.centerY() + halfH);
					c.drawBitmap(tempBitmap.getBitmap(), null, handleDest,
							touchMode == TouchMode.RotateScale ? highlightPaint : imagePaint);
					tempBitmap.release();
				}
			}
		}
		c.restore();
	}

	PointF touchStart = null;
	PointF moveOrigin = null;

	// rotation and scale that take the vector (x0, y0) onto (x1, y1)
	void setRotateScale(Matrix m, float x0, float y0, float x1, float y1) {
		float dx0 = (float)Math.sqrt(x0 * x0 + y0 * y0);
		float dx1 = (float)Math.sqrt(x1 * x1 + y1 * y1);
		x0 /= dx0;
		y0 /= dx0;
		x1 /= dx1;
		y1 /= dx1;
		float scl = dx1 / dx0;

		m.reset();
		float sin = x0 * y1 - y0 * x1;
		float cos = x0 * x1 + y0 * y1;
		m.setSinCos(sin, cos);
		m.postScale(scl,scl);
	}

	@Override
	public float getMinDistance() {
		return 1.0f;
	}

	@Override
	public float getSpacing() {
		return 1f;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	/**
	 * With discard set, the gesture's rotation is dropped and baseMatrix is kept as it was;
	 * otherwise the gesture is folded into baseMatrix. In both cases the shared stroke point count
	 * that touch down set to 2 is cleared.
	 */
	void finishTransform(boolean discard) {
		if (!discard) {
			baseMatrix.postConcat(rotateMatrix);
		}
		rotateMatrix.reset();
		PaintView.strokePointCount = 0;
		touchMode = TouchMode.None;
		PaintView pv = activity.getPaintView();
		pv.invalidate();
	}

	@Override
	public void drawOverlay(Canvas canvas) {
		// The overlay is always drawn in transform style (border and handle); applyTransform draws
		// the same sticker without them.
		if (selectedPage != null) {
			drawSticker(canvas, true, null);
		}
	}

	@Override
	public Paint createPaint() {
		return paint;
	}

	@Override
	protected void drawTile(Canvas canvas, Bitmap bitmap, Bitmap tileBitmap,
			float x, float y, Paint paint) {
	}

	@Override
	protected void clearState() {
	}

	/**
	 * Commands are compared by reference, so only the EventNames constants themselves match.
	 * Scroll mode discards the current gesture and still reaches super. Back restores the previous
	 * tool and skips super.
	 */
	@Override
	public boolean handleCommand(String command, boolean byUser) {
		boolean handled = true;
		if (command == EventNames.scrollModeEvent) {
			finishTransform(true);
		} else if (command == EventNames.backButtonEvent) {
			if (activity != null)
				activity.setBrush(previousTool);
			return handled;
		}
		handled = super.handleCommand(command, byUser);
		return handled;
	}
	@Override
	public boolean onTouch(PaintView view, MotionEvent event) {
		boolean used = false;
		int action = (event.getAction() & MotionEvent.ACTION_MASK);

		if (this.selectedPage != null) {
			touchPoint[0] = event.getX();
			touchPoint[1] = event.getY();
			view.mapPoints(canvasPoint, touchPoint);
			current.set(canvasPoint[0], canvasPoint[1], event.getPressure(), System.currentTimeMillis());

			if (action == MotionEvent.ACTION_DOWN) {
				// Seeding two identical stroke points marks a stroke in progress for PaintView;
				// finishTransform resets the count.
				PaintView.strokePoints[0].copyFrom(current);
				PaintView.strokePoints[1].copyFrom(current);
				PaintView.strokePointCount = 2;
				if (panel != null)
					panel.setVisibility(View.GONE);
				transformed = true;
				updateButtons();
				touchStart = null;
				touchMode = TouchMode.None;

				if (this.selectedPage != null) {
					rotateMatrix.reset();
					// The same chain as drawSticker, but without rotateMatrix (just reset) and
					// followed by the view's current matrix, so handleCenter lands in view
					// coordinates comparable with the raw touchPoint.
					Matrix m = new Matrix();
					m.postTranslate(-size.x/2,-size.y/2);
					m.postConcat(baseMatrix);
					m.postTranslate(translation.x, translation.y);
					m.postConcat(view.getCurrentMatrix());

					float[] handleCenter = new float[] {handleRect.centerX(),handleRect.centerY()};
					m.mapPoints(handleCenter);

					float dx = handleCenter[0] - touchPoint[0];
					float dy = handleCenter[1] - touchPoint[1];
					float d = PointF.length(dx,dy);
					// The screen distance is compared with half of handleRect's width; outside
					// that radius the touch moves the sticker instead.
					if (d <= handleRect.width()/2) {
						touchMode = TouchMode.RotateScale;
						// Stored relative to the sticker center, so setRotateScale turns and
						// scales about the center.
						touchStart = new PointF(current.x - translation.x, current.y - translation.y);
						rotateMatrix.reset();
					} else {
						touchMode = TouchMode.Move;
						moveOrigin = new PointF(translation.x, translation.y);
						touchStart = new PointF(current.x, current.y);
					}
				}

				view.invalidate();
			} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
				if (touchMode == TouchMode.RotateScale) {
					setRotateScale(rotateMatrix, touchStart.x, touchStart.y, current.x - translation.x, current.y - translation.y);

					view.invalidate();
				} else if (touchMode == TouchMode.Move) {
					// Example: origin (100,50), touch start (200,200), current touch (230,190)
					// gives translation (130,40).
					translation.set(
						moveOrigin.x + current.x - touchStart.x,
						moveOrigin.y + current.y - touchStart.y);
					view.invalidate();
				}

				if (action == MotionEvent.ACTION_UP) {
					finishTransform(false);
				}
			}

			used = true;
		}
		return used;
	}

	/**
	 * Runs only while the list is empty, so sets are loaded once per tool instance, in sorted name
	 * order. An IOException from listing the folder keeps whatever sets were loaded before it.
	 */
	void loadStickers() {
		if (stickers.isEmpty()) {
			AssetManager am = context.getResources().getAssets();
			try {
				ArrayList<String> files = new ArrayList<String>(Arrays.asList(am.list(ASSET_DIR)));
				Collections.sort(files);
				for (String fn : files) {
					String path = ASSET_DIR + "/" + fn;
					StickerSet set = loadSticker(path);
					if (set != null) {
						stickers.add(set);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * icon.png becomes the tab icon and info.txt the HTML info text; every other .png becomes a
	 * page. The icon test comes first, so icon.png is never also added as a page. Any exception
	 * escaping the loop returns null, and the caller skips that set.
	 */
	StickerSet loadSticker(String path) {
		try {
			StickerSet set = new StickerSet();
			Resources res = context.getResources();

			ArrayList<String> files = new ArrayList<String>(Arrays.asList(res.getAssets().list(path)));
			Collections.sort(files);
			ResourceLoader loader = new ResourceLoader(context.getApplicationContext());
			for (String fn : files) {
				String fullName = path + "/" + fn;
				if (fullName.endsWith("/icon.png")) {
					ImageHandle h = loader.loadAsset(ImageManager.getInstance(), fullName, new DecodeOptions());
					set.icon = new ThumbnailDrawable(res, h, true, true);
				} else if (fullName.endsWith("/info.txt")) {
					InputStream is = null;
					try {
						is = res.getAssets().open(fullName);
						// The \A delimiter makes next() return the whole stream as one token. For
						// an empty file next() throws, the catch logs it, and info stays null,
						// which hides the info button.
						set.info = new Scanner(is,"UTF-8").useDelimiter("\\A").next();
					} catch(Exception e) {
						LogUtil.e(TAG,"",e);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch(IOException e) {
								LogUtil.e(TAG,"",e);
							}
						}
					}
				} else if (fullName.endsWith(".png")) {
					StickerPage page = new StickerPage();
					DecodeOptions options = new DecodeOptions();
					options.setTargetSize(128, 128);
					options.sampleMode = DecodeOptions.SampleMode.Normal;
					// The thumbnail and the full image are loaded under names that differ only by
					// the _thumb suffix, with separate decode options.
					ImageHandle h = loader.loadAssetWithResources(ImageManager.getInstance(), res,
							"@Asset:" + fullName + "_thumb", fullName,options);
					page.thumbnail = new ThumbnailDrawable(res, h, true, true);
					page.image = loader.loadAssetWithResources(ImageManager.getInstance(), res,
							"@Asset:" + fullName, fullName, new DecodeOptions());
					set.pages.add(page);
				}
			}
			return set;
		} catch(Exception e) {
			Log.e(TAG,"",e);
		}
		return null;
	}

	/**
	 * Order matters: the stickers must be loaded before buildPanel creates their tabs, and the
	 * panel must exist before setPanelVisible and showStickerPages use its views. stickers.get(0)
	 * expects at least one loaded set and throws when there are none.
	 */
	@Override
	public void attach(Act_KatalkSketch activity, BaseBrush prev) {
		super.attach(activity, prev);
		loadStickers();

		previousTool = prev;

		PaintView paintView = activity.getPaintView();
		buildPanel();

		setPanelVisible(true);
		resetScale();
		selectItem(null);

		selectFirst = true;
		showStickerPages(stickers.get(0));
		paintView.invalidate();
		activity.sendButton.setVisibility(View.INVISIBLE);

		// The brush-size button's selection is saved here so detach can restore it.
		wasSelected = activity.brushSizeButton.isSelected();
		activity.brushSizeButton.setSelected(false);
		activity.toggleBrushSizeLayout();
	}

	@Override
	public void detach(Act_KatalkSketch activity) {
		super.detach(activity);
		activity.optionLayout.removeView(panel);
		panel = null;
		activity.frameBottomOptionLayout.removeView(optionLayout);
		pager = null;
		pageIndicatorLayout = null;
		optionLayout = null;
		// Drops the references to the panel's views so a later attach rebuilds them.
		cancelButton = showButton = hideButton = applyButton = hideButton = showButton = null;
		selectedSet = null;
		activity.sendButton.setVisibility(View.VISIBLE);

		activity.brushSizeButton.setSelected(wasSelected);
		activity.toggleBrushSizeLayout();
	}

	void setPanelVisible(boolean v) {
		if (v) {
			panel.setVisibility(View.VISIBLE);
		} else {
			panel.setVisibility(View.GONE);
		}
		updateButtons();
	}

	/**
	 * Scale and position are reset only when no page was selected before. Switching from one
	 * sticker to another keeps the current size factor and place.
	 */
	void selectItem(StickerPage page) {
		boolean resetScl = false;
		if (this.selectedPage != null) {
			View v = this.selectedPage.view.get();
			if (v != null)
				v.setSelected(false);
		} else {
			resetScl = true;
		}
		this.selectedPage = page;
		if (this.selectedPage != null) {
			View v = this.selectedPage.view.get();
			if (v != null)
				v.setSelected(true);

			BitmapRef ref = page.image.lockForRead();
			Bitmap bmp = ref.getBitmap();
			float w = bmp.getWidth(), h = bmp.getHeight();
			size.set(w,h);
			// Example: a 200x100 bitmap with halfHandle 75 px gives handleRect (125,25,275,175).
			float halfHandle = ImageUtils.dpToPx(activity, 50) / 2;
			handleRect = new RectF(w - halfHandle,h - halfHandle,w + halfHandle,h+halfHandle);
			ref.release();
		} else {
			size.set(0,0);
		}
		if (resetScl) {
			resetScale();
		}
		activity.getPaintView().invalidate();
	}

	void showStickerPages(StickerSet set) {
		this.selectedSet = set;
		infoButton.setVisibility(this.selectedSet.info != null ? View.VISIBLE : View.INVISIBLE);
		for (StickerSet s : stickers) {
			View v = s.tabView.get();
			if (v != null)
				v.setSelected(set == s);
		}

		pageIndicatorLayout.removeAllViews();
		// One indicator dot per adapter page is created. The listener indexes that array by
		// position, so the dot count must match the adapter's page count.
		BrushPagerAdapter adapter = new BrushPagerAdapter(context, this, this.pager, set, 4, 2);
		int count = adapter.getCount();
		final ImageView[] indicators = new ImageView[count];
		for (int i = 0; i < count; i++) {
			ImageView iv = new ImageView(context);
			int dotSize = ImageUtils.dpToPx(context, 17);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
			lp.leftMargin = lp.rightMargin = ImageUtils.dpToPx(context, 3);
			iv.setLayoutParams(lp);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			iv.setImageResource(R.drawable.page_indicator);
			iv.setSelected(false);
			indicators[i] = iv;
			pageIndicatorLayout.addView(iv);
		}
		if (indicators.length > 0) {
			indicators[0].setSelected(true);
		}

		this.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (ImageView iv : indicators) {
					iv.setSelected(false);
				}
				indicators[position].setSelected(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		this.pager.setAdapter(adapter);
		// Re-runs selection for the current page so its highlight, size and handle are refreshed
		// after the tab switch.
		selectItem(selectedPage);
	}

	void buildPanel() {
		panel = View.inflate(context, R.layout.layout_bar_sticker_select, null);
		LinearLayout tab = panel.findViewById(R.id.ll_sticker_tab);
		// Each set gets a tab button with a weak back reference; clicking the tab shows that set's
		// pages.
		for (final StickerSet s: stickers) {
			View v = CommonOptionLayout.createImageButton(context, s.icon);
			s.tabView = new WeakReference<View>(v);
			int p = ImageUtils.dpToPx(context,3);
			v.setPadding(p,p,p,p);
			tab.addView(v);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)v.getLayoutParams();
			lp.rightMargin = ImageUtils.dpToPx(context,5);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showStickerPages(s);
				}
			});
		}

		pager = panel.findViewById(R.id.vp_pager);
		pageIndicatorLayout = panel.findViewById(R.id.ll_page_indicator);
		infoButton = panel.findViewById(R.id.btn_info);

		optionLayout = new CommonOptionLayout(activity);

		cancelButton = optionLayout.createButton(R.string.cancel);
		applyButton = optionLayout.createButton(R.string.apply);

		showButton = optionLayout.createButton(R.string.show);
		hideButton = optionLayout.createButton(R.string.hide);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.setBrush(previousTool);
			}
		});
		applyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				applyTransform();
			}
		});
		showButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				panel.setVisibility(View.VISIBLE);
				updateButtons();
			}
		});
		hideButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				panel.setVisibility(View.GONE);
				updateButtons();
			}
		});
		infoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selectedSet != null && selectedSet.info != null) {
					TextView textView = new TextView(context);
					textView.setMovementMethod(LinkMovementMethod.getInstance());
					textView.setText(Html.fromHtml(selectedSet.info));
					new AlertDialog.Builder(context).setView(textView)
						.setTitle(R.string.info)
						.setPositiveButton(R.string.confirm, null)
						.show();
				}
			}
		});

		infoButton.setVisibility(View.INVISIBLE);

		optionLayout.addToRight(cancelButton);
		optionLayout.addToRight(applyButton);
		optionLayout.addToLeft(showButton);
		optionLayout.addToLeft(hideButton);

		// Both views added here are removed again in detach.
		activity.frameBottomOptionLayout.addView(optionLayout);
		activity.optionLayout.addView(panel);
	}

	/**
	 * The show and hide buttons are never visible together; which one shows follows the panel's
	 * current visibility.
	 */
	void updateButtons() {
		if (panel.getVisibility() == View.VISIBLE) {
			hideButton.setVisibility(View.VISIBLE);
			showButton.setVisibility(View.GONE);
		} else {
			hideButton.setVisibility(View.GONE);
			showButton.setVisibility(View.VISIBLE);
		}
		applyButton.setEnabled(transformed);
	}

	/**
	 * A sticker is shrunk only when both of its dimensions exceed a quarter of the canvas, and it
	 * is never enlarged. Example: on an 800x1200 canvas the limits are 200x300, so 400x600 scales
	 * by min(0.5,0.5)=0.5, while 400x100 stays unscaled.
	 */
	void resetScale() {
		baseMatrix.reset();
		float maxWidth = PaintView.canvasWidth/4,
			  maxHeight = PaintView.canvasHeight/4;

		if (this.selectedPage != null) {
			if (size.x > maxWidth && size.y > maxHeight) {
				float scl = Math.min(maxWidth/size.x,maxHeight/size.y);
				baseMatrix.postScale(scl,scl);
			}
		}
		resetPosition();
	}

	/**
	 * X is always the canvas center. Without a page, y is a sixth of the canvas height; with a
	 * page, it is half the height scaled by the matrix's y-scale entry, which puts an unrotated
	 * sticker's top edge at the canvas top.
	 */
	void resetPosition() {
		int centerX = PaintView.canvasWidth/2,
			centerY = PaintView.canvasHeight/6;

		if (this.selectedPage != null) {
			float[] v = new float[9];
			baseMatrix.getValues(v);
			centerY = (int)((v[Matrix.MSCALE_Y]*size.y)/2);
		}
		translation = new PointF(centerX,centerY);

	}

	void applyTransform() {
		if (selectedPage != null) {
			PaintView pv = activity.getPaintView();
			// The bitmap stays locked for writing until release, after the draw and the history
			// entry.
			BitmapRef r = pv.compositeBitmap.lockForWrite();
			BitmapCanvas c = new BitmapCanvas(r);

			RectF rect = new RectF();
			drawSticker(c, false, rect);
			// The bounds are widened by one pixel on each side to cover the float-to-int
			// truncation and antialiased edges.
			pv.addHistory(new Rect((int)rect.left-1,(int)rect.top-1,(int)rect.right+1,(int)rect.bottom+1));
			pv.invalidate();
			r.release();

			// Only the position is reset, so baseMatrix keeps the scale and rotation for placing
			// the sticker again.
			resetPosition();
			transformed = false;
			updateButtons();
		}
	}

	/**
	 * Only the context is stored here; the panels, the stickers and the activity links are set up
	 * in attach.
	 */
	public StickerTool(Context context, String key) {
		super(key);

		this.context = context;
	}
}
