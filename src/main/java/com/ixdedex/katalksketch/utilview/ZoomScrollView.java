/*
 * Shows a source area of mSourceRect's size through mMatrix, which maps source coordinates to view
 * pixels, and lets the user pinch-zoom, drag and fling while the content is kept fitted to
 * mFocusRect. A GestureDetector (PanListener) and a TwoFingerGestureDetector (ScaleListener) both
 * edit mMatrix directly. Flings and snap-backs run on four FlingAnimators that computeScroll
 * advances each frame. Each matrix change needs updateInverseMatrix, and initialize must run
 * before touch input.
 */
package com.ixdedex.katalksketch.utilview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedex.katalksketch.StoreConfig;
import com.ixdedex.katalksketch.TwoFingerGestureDetector;

public class ZoomScrollView extends View {
	/**
	 * Jerk given to a fling once the content is out of bounds, so that it stops sooner.
	 */
	protected static final float MAX_FLING_ACCEL = 400000.f;

	public ZoomScrollView(Context context) {
		super(context);
	}

	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	protected float mScaleFactor;

	// view state/input configuration
	boolean mScrollable = true;
	/**
	 * Gates drags and flings. It is cleared on every up or cancel and set again on the next touch
	 * when the view is scrollable or more than one pointer is down.
	 */
	boolean mTouchEnabled = true;
	DisplayMetrics mDisplayMetrics = null;
	boolean mAxisLock = false;
	boolean mFlingEnabled = false;
	boolean mScaling = false;
	boolean mPendingRedraw = false;

	// graphics state
	protected Matrix mMatrix = new Matrix();
	/**
	 * Inverse of mMatrix, mapping view pixels back to source coordinates; only updateInverseMatrix
	 * refreshes it.
	 */
	protected Matrix mInverseMatrix = new Matrix();
	protected Handler mHandler = new Handler();

	protected TwoFingerGestureDetector mScaleDetector;
	protected GestureDetector mGestureDetector;

	protected ScaleListener mScaleListener;
	protected PanListener mPanListener;

	/**
	 * Stays -1 until the first changed layout; setSourceSize waits for a positive width before
	 * fitting.
	 */
	protected int mViewWidth = -1;
	protected int mViewHeight = -1;
	/**
	 * Scratch buffer shared by getMatrixValue, overwritten on every call.
	 */
	protected float[] mMatrixValues = new float[9];
	protected RectF mSourceRect = new RectF(0.f, 0.f, 1.f, 1.f);

	/**
	 * mMinScale is the lower zoom bound and mBaseScale the scale at which the whole source fits
	 * the view; fitToView sets both.
	 */
	protected float mMinScale = 1;
	protected float mBaseScale = 1;
	protected Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG
			| Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	protected Paint mPaint = new Paint();

	/**
	 * A pinch may overshoot to half the minimum scale or twice the maximum; onTouchEvent animates
	 * back on release.
	 */
	static final float MIN_ZOOM_STEP = 0.5f;
	static final float MAX_ZOOM_STEP = 2.f;
	static final float MAX_ZOOM_LIMIT = 40;
	static final int ANIM_DURATION_MS = 250;

	/**
	 * cubic ease-out from startValue to finalValue for 0 <= elapsed <= duration
	 */
	protected static float easeOutCubic(float elapsed, float startValue,
			float finalValue, float duration) {
		// With t = elapsed/duration - 1 this returns start + (final - start)(1 + t³); halfway
		// through, t = -0.5 gives 87.5% of the way.
		return startValue
				+ (finalValue - startValue)
				* (1 + (elapsed = (elapsed / duration) - 1) * elapsed * elapsed);
	}

	/**
	 * mFlingX/Y drive flings and mSnapX/Y drive snap-backs. Each runs in its own coordinate
	 * starting at 0, which computeScroll applies as deltas.
	 */
	protected FlingAnimator mFlingX = new FlingAnimator();
	protected FlingAnimator mFlingY = new FlingAnimator();
	protected FlingAnimator mSnapX = new FlingAnimator();
	protected FlingAnimator mSnapY = new FlingAnimator();
	/**
	 * Last whole-pixel fling position already applied to the matrix.
	 */
	protected int mLastFlingX = 0;
	protected int mLastFlingY = 0;
	/**
	 * Region the source must cover, or be centered in when smaller; the first layout defaults it
	 * to the full view.
	 */
	RectF mFocusRect = null;

	protected float getScaleFromMatrix(Matrix m) {
		return getMatrixValue(m, Matrix.MSCALE_X);
	}

	protected float getMatrixValue(Matrix m, int valueIndex) {
		m.getValues(mMatrixValues);
		return mMatrixValues[valueIndex];
	}

	public int dipToPx(float dp) {
		// Rounds half up: density 2 and 120 dp give 240.5, cast to 240. mDisplayMetrics comes from
		// initialize.
		return (int) (mDisplayMetrics.density * dp + 0.5);
	}

	public void animateZoomToCenter(float targetScale, float durationMs) {
		animateZoom(targetScale, getWidth() / 2.f, getHeight() / 2.f, durationMs);
	}

	protected void zoomAround(float newScale, float x, float y) {
		// Uses a ratio to the current scale because postScale multiplies. Going from 2 to 3 posts
		// 1.5 around (x, y), which keeps that view point fixed.
		float z = newScale / getScale();
		mMatrix.postScale(z, z, x, y);
		onScaleChanged(getScale());
		translateIntoBounds(true, true);
		invalidate();
	}

	protected void animateZoom(final float targetScale, final float centerX,
			final float centerY, final float durationMs) {
		final long startTime = System.currentTimeMillis();
		// The zoom is linear, not eased: from 1 to 2 over 100 ms, delta is 0.01 per ms and the
		// scale is 1.4 at 40 ms.
		final float delta = (targetScale - getScale()) / durationMs;
		final float startScale = getScale();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// Clamping elapsed to durationMs makes the last frame land on targetScale, after
				// which reposting stops.
				float elapsed = Math.min(durationMs, currentTime - startTime);
				float newScale = startScale + (delta * elapsed);
				zoomAround(newScale, centerX, centerY);
				if (elapsed < durationMs) {
					mHandler.post(this);
				}
			}
		});
	}

	private RectF mTmpRectF = new RectF();
	private PointF mTmpPoint = new PointF();
	private PointF mTmpDelta = new PointF();

	/***
	 * calculates the 2D deltas to adjust the view so that the source lands
	 * within the focus rect
	 * 
	 * @param delta
	 *            receives the offset in ui space
	 */
	protected void getBoundsOffset(PointF delta) {
		RectF sourceRect;
		// The offset stays zero when mSourceRect is null or mapSourceRect fails; mFocusRect must
		// already be set by onLayout or setFocusRect.
		delta.set(0, 0);

		if (mSourceRect != null) {
			sourceRect = mTmpRectF;
			if (mapSourceRect(sourceRect)) {

				// On each axis, a source smaller than the focus rect is centered; otherwise a gap
				// at one edge is closed by moving that edge flush. Example: focus 0..1000 wide and
				// source mapped to 50..1250 give delta.x = -50.
				if (sourceRect.height() < mFocusRect.height()) {
					delta.y = mFocusRect.centerY() - sourceRect.centerY();
				} else if (sourceRect.top > mFocusRect.top) {
					delta.y = mFocusRect.top - sourceRect.top;
				} else if (sourceRect.bottom < mFocusRect.bottom) {
					delta.y = mFocusRect.bottom - sourceRect.bottom;
				}

				if (sourceRect.width() < mFocusRect.width()) {
					delta.x = mFocusRect.centerX() - sourceRect.centerX();
				} else if (sourceRect.left > mFocusRect.left) {
					delta.x = mFocusRect.left - sourceRect.left;
				} else if (sourceRect.right < mFocusRect.right) {
					delta.x = mFocusRect.right - sourceRect.right;
				}
			}
		}
	}

	/***
	 * Allows subclasses to adjust bounds during translation
	 */
	protected void onAdjustBounds(RectF viewedRect, PointF deltaUiSpace) {
	}

	/***
	 * translate contents into bounds
	 * 
	 * @param correctX
	 *            correct x translation
	 * @param correctY
	 *            correct y translation
	 */
	protected void translateIntoBounds(boolean correctX, boolean correctY) {
		getBoundsOffset(mTmpDelta);

		if (mTmpDelta.x != 0 || mTmpDelta.y != 0) {
			if (correctX == false) {
				mTmpDelta.x = 0;
			}
			if (correctY == false) {
				mTmpDelta.y = 0;
			}

			mMatrix.postTranslate(mTmpDelta.x, mTmpDelta.y);
		}

		// Runs even when there is no offset, because callers such as zoomAround changed mMatrix
		// just before.
		updateInverseMatrix();
	}

	public void initialize(boolean scrollable, boolean axisLock,
			boolean useFling) {
		mScrollable = scrollable;
		// A non-scrollable view starts with touch off; onTouchEvent turns it on when a second
		// pointer appears.
		if (!mScrollable) {
			mTouchEnabled = false;
		}
		mAxisLock = axisLock;
		mFlingEnabled = useFling;

		/* initialize initial view matrix */
		mDisplayMetrics = getContext().getResources().getDisplayMetrics();
		// The display metrics must be set before ScaleListener is built, because its span fields
		// call dipToPx.
		resetMatrix();
		mPanListener = new PanListener();
		mScaleListener = new ScaleListener();
		mScaleDetector = new TwoFingerGestureDetector(getContext(), mScaleListener);
		mGestureDetector = new GestureDetector(getContext(), mPanListener,
				null, false);
	}

	private float mTmpPts[] = new float[2];

	/***
	 * maps a point from UI to source space
	 */
	public boolean mapPoint(PointF dst, PointF src) {
		mTmpPts[0] = src.x;
		mTmpPts[1] = src.y;
		// Reads mInverseMatrix, so the result is current only if updateInverseMatrix followed the
		// last matrix change; always returns true.
		mInverseMatrix.mapPoints(mTmpPts);
		dst.x = mTmpPts[0];
		dst.y = mTmpPts[1];
		return true;
	}

	/**
	 * maps currently viewed source to ui space
	 * 
	 * @param dstRect
	 *            destination rectangle in ui space
	 */
	protected boolean mapSourceRect(RectF dstRect) {
		if (mSourceRect == null) {
			return false;
		}
		// Matrix.mapRect returns true only while the result stays axis-aligned, which holds for
		// the scales and translations used here.
		return mMatrix.mapRect(dstRect, mSourceRect);
	}

	/***
	 * maps a list of points from ui to source space
	 * 
	 * @param dst
	 *            receives the mapped points
	 * @param src
	 *            points in ui space
	 */
	public boolean mapPoints(/* modifies */float[] dst, float[] src) {
		mInverseMatrix.mapPoints(dst, src);
		return true;
	}

	/***
	 * override in subclasses to track scale changes
	 */
	protected void onScaleChanged(float newScale) {
	}

	/***
	 * starts physics-based variable-acceleration pan
	 * 
	 * @param accelTimeMs
	 *            duration of the pan
	 */
	protected void startFling(float initialVelocityX, float initialVelocityY,
			float accelTimeMs) {
		// Both animators start at 0, so their positions are offsets from the fling start. The
		// velocity arguments act as total travel distance, such as 240 px over 400 ms.
		mLastFlingX = 0;
		mLastFlingY = 0;
		mFlingX.startFling(0, initialVelocityX, accelTimeMs, 0);
		mFlingY.startFling(0, initialVelocityY, accelTimeMs, 0);
		invalidate();
	}

	/***
	 * 
	 * @param dx
	 * @param dy
	 * @return true if the pan was allowed
	 */
	protected boolean scrollBy(float dx, float dy) {
		RectF sourceRect;
		if (mapSourceRect(mTmpRectF2)) {
			sourceRect = mTmpRectF2;

			// At or below the minimum scale, panning is blocked and the method returns false.
			if (getScale() <= getMinScale()) {
				dx = dy = 0;
			} else {

				// Rubber band: when an edge has pulled inside the focus rect on an axis, movement
				// on that axis is cut to a third.
				if (sourceRect.left > mFocusRect.left
						|| sourceRect.right < mFocusRect.right) {
					dx /= 3.f;
				}

				if (sourceRect.top > mFocusRect.top
						|| sourceRect.bottom < mFocusRect.bottom) {
					dy /= 3.f;
				}

			}
			// Moves under 0.01 px are ignored, including the zero deltas computeScroll passes when
			// no fling moved.
			if (Math.abs(dx) > .01f || Math.abs(dy) > .01f) {

				mMatrix.postTranslate(dx, dy);
				updateInverseMatrix();
				return true;
			}

		}
		return false;
	}

	public void snapToBoundsX(float durationMs) {
		// Waits while a fling on this axis is running; computeScroll calls again when it ends.
		// Offsets under 0.1 px skip the animation.
		if (mFlingX.isFinished()) {
			getBoundsOffset(mTmpDelta);
			if (Math.abs(mTmpDelta.x) < 0.1f) {
				return;
			}
			mLastFlingX = 0;
			// Animates from 0 to the full offset; computeScroll posts each frame's change in
			// position.
			mSnapX.startFling(0, mTmpDelta.x, durationMs, 0);
			invalidate();
		}
	}

	public void snapToBoundsY(float durationMs) {
		if (mFlingY.isFinished()) {
			getBoundsOffset(mTmpDelta);
			if (Math.abs(mTmpDelta.y) < 0.1f) {
				return;
			}
			mLastFlingY = 0;
			mSnapY.startFling(0, mTmpDelta.y, durationMs, 0);
			invalidate();
		}
	}

	private RectF mTmpRectF2 = new RectF();

	@Override
	public void computeScroll() {
		float dx = 0, dy = 0;
		boolean scrollByNeeded = false;

		getBoundsOffset(mTmpDelta);

		// fling
		if (!mFlingX.isFinished()) {
			// set jerk toward objects bounds
			mFlingX.setJerk(Math.abs(mTmpDelta.x) > 0.1f ? MAX_FLING_ACCEL : 0f);
			if (mFlingX.advance()) {
				float newPosition = mFlingX.getPosition();
				// Only whole-pixel progress is applied: positions 3.7 then 5.2 yield dx of 3 then
				// 2, with mLastFlingX tracking the total applied.
				if (mLastFlingX != (int) newPosition) {
					dx = (int) newPosition - mLastFlingX;
					mLastFlingX = (int) newPosition;
				}
			} else {
				// When the fling ends, it snaps back if the content is out of bounds.
				snapToBoundsX(ANIM_DURATION_MS);
			}
			scrollByNeeded = true;
		}
		if (!mFlingY.isFinished()) {
			// set jerk toward objects bounds
			mFlingY.setJerk(Math.abs(mTmpDelta.y) > 0.1f ? MAX_FLING_ACCEL : 0f);
			if (mFlingY.advance()) {
				float newPosition = mFlingY.getPosition();
				if (mLastFlingY != (int) newPosition) {
					dy = (int) newPosition - mLastFlingY;
					mLastFlingY = (int) newPosition;
				}
			} else {
				// snap back at end of fling if needed
				snapToBoundsY(ANIM_DURATION_MS);
			}
			scrollByNeeded = true;
		}

		if (!mSnapX.isFinished()) {
			if (mSnapX.advance()) {
				// Applies only this frame's change. The jump to the final position on the last
				// advance is not posted; translateIntoBounds closes what remains on this axis.
				mMatrix.postTranslate(mSnapX.getPosition()
						- mSnapX.getLastPosition(), 0);
				updateInverseMatrix();
			} else {
				translateIntoBounds(true, false);
			}
			scrollByNeeded = true;
		}

		if (!mSnapY.isFinished()) {
			if (mSnapY.advance()) {
				mMatrix.postTranslate(0, mSnapY.getPosition()
						- mSnapY.getLastPosition());
				updateInverseMatrix();
			} else {
				translateIntoBounds(false, true);
			}
			scrollByNeeded = true;
		}

		if (scrollByNeeded) {
			// dx and dy carry the fling deltas and pass through the rubber-band damping in
			// scrollBy.
			scrollBy(dx, dy);
			invalidate();
		}
		super.computeScroll();
	}

	public void setSourceSize(int width, int height) {
		mSourceRect = new RectF(0, 0, width, height);

		// Before the first layout, onLayout does the fitting instead.
		if (mViewWidth > 0) {
			fitToView();
			translateIntoBounds(true, true);
			invalidate();
		}
	}

	protected void zoomAtCenter(float newScale) {
		zoomAround(newScale, getWidth() / 2.f, getHeight() / 2.f);
	}

	/** scale at which the source fits the view */
	public float getBaseScale() {
		return mBaseScale;
	}

	public Matrix getCurrentMatrix() {
		return mMatrix;
	}

	public float getMaxZoom() {
		// At least 40: base scale 0.5 gives max(20, 40) = 40, and base scale 2 gives 80.
		return Math.max(getBaseScale() * (MAX_ZOOM_LIMIT), MAX_ZOOM_LIMIT);
	}

	/** minimum scale to fit view */
	public float getMinScale() {
		return mMinScale;
	}

	public float getScale() {
		return getScaleFromMatrix(mMatrix);
	}

	/** returns a copy of the source rect */
	public RectF getViewedSrcRect() {
		// Copies the whole source extent, not the region currently visible.
		return new RectF(mSourceRect);
	}

	protected void resetMatrix() {
		// Color 0 is fully transparent.
		setBackgroundColor(0);
		mMatrix.reset();
		updateInverseMatrix();
	}

	protected void fitToView() {
		// Fits the whole source: a 1080×1920 view and a 2000×1000 source give min(0.54, 1.92) =
		// 0.54. Needs mViewWidth and mViewHeight from onLayout.
		float scale = Math.min(mViewWidth / mSourceRect.width(), mViewHeight
				/ mSourceRect.height());

		// pan and zoom
		mMatrix.reset();
		// Moves the source center to the origin, scales it there, then moves it to the view center
		// using integer half sizes.
		mMatrix.postTranslate(-mSourceRect.centerX(), -mSourceRect.centerY());
		mMatrix.postScale(scale, scale);
		mMatrix.postTranslate(mViewWidth / 2, mViewHeight / 2);
		mBaseScale = getMatrixValue(mMatrix, Matrix.MSCALE_X);

		mMinScale = mBaseScale;

		// allow zooming out until the source fits the focus rect
		if (mFocusRect != null) {
			// With a focus rect, the minimum scale fits the source inside the focus rect instead,
			// and may be below mBaseScale.
			mMinScale = Math.min(
					mFocusRect.width() / mSourceRect.width(),
					mFocusRect.height() / mSourceRect.height());
		}
		updateInverseMatrix();
	}

	public void stopFling() {
		// An interrupted fling leaves the content where it stopped, so it is pulled into bounds at
		// once; running snaps are just stopped.
		if (!mFlingX.isFinished() || !mFlingY.isFinished()) {
			translateIntoBounds(true, true);
		}
		mFlingX.stop();
		mFlingY.stop();
		mSnapX.stop();
		mSnapY.stop();
	}

	protected void updateInverseMatrix() {

		// A singular matrix, such as one with zero scale, cannot be inverted. The exception is
		// thrown only when StoreConfig.useMarketFlow is set.
		if (!mMatrix.invert(mInverseMatrix)) {
			if (StoreConfig.useMarketFlow) {
				throw new IllegalStateException("inverse failed");
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Size is recorded and the content refitted only when the bounds changed; a focus rect set
		// earlier is kept.
		if (changed) {
			mViewWidth = right - left;
			mViewHeight = bottom - top;

			if (mFocusRect == null) {
				mFocusRect = new RectF(0, 0, mViewWidth, mViewHeight);
			}

			if (mSourceRect != null) {
				fitToView();
				translateIntoBounds(true, true);
				invalidate();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Index of the pointer that went down or up, for multi-touch actions.
		final int pointIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		if (action == MotionEvent.ACTION_DOWN) {
			// A new touch halts all animations and pulls a cut-off fling into bounds.
			stopFling();
			mScaling = false;
		}
		// A non-scrollable view accepts touch only once more than one pointer is involved, so
		// pinches work but single-finger drags do not.
		if (pointIndex == 1 || mScrollable || event.getPointerCount() > 1) {
			mTouchEnabled = true;
		}

		// Read before the up/cancel case clears it. Returning false on ACTION_DOWN stops the rest
		// of that gesture reaching this view.
		boolean handled = mTouchEnabled;
		boolean didPan = mGestureDetector.onTouchEvent(event);
		// Both detectors see every event, so a drag and a pinch can act within the same gesture.
		mScaleDetector.onTouchEvent(event);
		if (mScaleDetector.isInProgress()) {
			mScaling = true;
		} else {
			mScaling = false;
		}

		switch (action) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			mTouchEnabled = false;

			// On release, didPan is true when a listener reports handling, such as onFling
			// starting a fling; computeScroll then snaps back after the fling.
			if (!didPan) {
				// fit in bounds
				snapToBoundsX(ANIM_DURATION_MS);
				snapToBoundsY(ANIM_DURATION_MS);
			}

			// Undoes a pinch overshoot past the scale limits over 100 ms, around the view center.
			if (getScale() < getMinScale()) {
				animateZoomToCenter(getMinScale(), 100);
			} else if (getScale() > getMaxZoom()) {
				animateZoomToCenter(getMaxZoom(), 100);
			}

			break;
		}

		return handled;
	}

	public void setFocusRect(RectF focusRect) {
		// Copied, so later changes to the caller's rect have no effect. The content is refitted at
		// once, which relies on the view size from onLayout.
		mFocusRect = new RectF(focusRect);
		fitToView();
		translateIntoBounds(true, true);
		invalidate();
	}

	class ScaleListener extends TwoFingerGestureDetector.SimpleTwoFingerGestureListener {
		float mStartScale = 1;
		float mStartSpan = 1;
		float mLastSpan = 1;
		float mLastFocusX = 0;
		float mLastFocusY = 0;
		// prevents zoom on "shaky finger" case, but not on pinch
		final int mMinSpan = dipToPx(120);
		final int mMinSpanDelta = dipToPx(10);

		@Override
		public boolean onGestureUpdate(TwoFingerGestureDetector detector) {
			float span = detector.getCurrentSpan();
			float focusX = detector.getFocusX();
			float focusY = detector.getFocusY();
			float focusXDelta = focusX - mLastFocusX;
			float focusYDelta = focusY - mLastFocusY;
			// Measured from the last applied zoom step, since the mLast fields update only when a
			// zoom is applied.
			float spanDelta = Math.abs(mLastSpan - span);
			float focusMovement = (float) Math.sqrt(focusXDelta * focusXDelta
					+ focusYDelta * focusYDelta);

			// prevent accidental zoom just from "shaky finger"
			final float FINGER_SHAKE_LIMIT = 5;
			// Focus drift under 5 px counts as none.
			if (focusMovement < FINGER_SHAKE_LIMIT) {
				focusMovement = 0;
			}

			// Zooms only when the span change is more than 1.5 times the focus drift, so moving
			// two fingers together without spreading them does not zoom.
			if (spanDelta > 1.5f * focusMovement && span > mMinSpan) {

				float viewWidth = ZoomScrollView.this.getWidth();
				float viewHeight = ZoomScrollView.this.getHeight();
				// Scale grows with the span change relative to the view diagonal: a 1080×1920 view
				// (diagonal about 2203), start span 400 and current span 800 give about 1.545
				// times the start scale.
				float newScale = (float) (mStartScale * (1 + 3
						* (detector.getCurrentSpan() - mStartSpan)
						/ Math.sqrt(viewWidth * viewWidth + viewHeight
								* viewHeight)));

				// if we're "bouncing", then correct the new scale back...
				if (newScale < getMinScale()) {
					// Below the minimum, the scale moves two thirds of the way back to it: a
					// minimum of 1 and a value of 0.7 give 0.9, so overshoot feels resisted.
					newScale = (newScale + 2 * getMinScale()) / 3.f;
				}

				newScale = Math.min(getMaxZoom() * MAX_ZOOM_STEP,
						Math.max(newScale, getMinScale() * MIN_ZOOM_STEP));

				zoomAround(newScale, focusX, focusY);
				ZoomScrollView.this.invalidate();

				mLastSpan = span;
				mLastFocusX = focusX;
				mLastFocusY = focusY;
			}

			return true;
		}

		@Override
		public boolean onGestureBegin(TwoFingerGestureDetector detector) {
			mStartScale = getScale();
			// The floor keeps span ratios from blowing up when the fingers start close together.
			mStartSpan = Math.max(Math.abs(detector.getCurrentSpan()), mMinSpan);
			mLastSpan = mStartSpan;
			mLastFocusX = detector.getFocusX();
			mLastFocusY = detector.getFocusY();
			return true;
		}
	}

	/**
	 * tan 22.5° ≈ 0.414 and tan 67.5° ≈ 2.414; a first drag step within 22.5° of an axis locks to
	 * that axis.
	 */
	private static final float MIN_HORIZONTAL_RATIO = (float) Math.tan(Math.PI / 8.f);
	private static final float MAX_HORIZONTAL_RATIO = (float) Math
			.tan((Math.PI * 3.f) / 8.f);

	class PanListener extends GestureDetector.SimpleOnGestureListener {
		float mLastX = 0;
		float mLastY = 0;
		int mAxisMode = 0;
		final static int MODE_NONE = 0;
		final static int MODE_FREE = 1;
		final static int MODE_VERTICAL = 2;
		final static int MODE_HORIZONTAL = 3;

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			if (mTouchEnabled) {
				float x = e2.getX(0);
				float y = e2.getY(0);
				// Deltas come from mLastX and mLastY rather than the detector's dx and dy. Their
				// signs are reversed for scrollBy so the content follows the finger.
				float deltaX = mLastX - x;
				float deltaY = mLastY - y;
				mLastX = e2.getX(0);
				mLastY = e2.getY(0);

				// The axis is chosen once per gesture on the first scroll step, and onDown resets
				// it; without mAxisLock it stays free.
				if (mAxisMode == MODE_NONE) {
					mAxisMode = MODE_FREE;
					if (mAxisLock) {
						float ratio = Math.abs(deltaY)
								/ Math.max(0.01f, Math.abs(deltaX));

						if (ratio < MIN_HORIZONTAL_RATIO) {
							mAxisMode = MODE_HORIZONTAL;
						} else if (ratio > MAX_HORIZONTAL_RATIO) {
							mAxisMode = MODE_VERTICAL;
						}

					}
				}

				switch (mAxisMode) {
				case MODE_VERTICAL:
					deltaX = 0;
					break;
				case MODE_HORIZONTAL:
					deltaY = 0;
					break;
				}

				if (scrollBy(-deltaX, -deltaY)) {
					invalidate();
				}
			}
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {

			if (mTouchEnabled && mFlingEnabled) {

				// Multiplying by 0.12 gives the fling distance in px: vx of 2000 px/s gives 240 px
				// over 400 ms, and startFling's factor of three makes the start speed 1800 px/s.
				float flingX = (400 * vx / 1000) * .3f;
				float flingY = (400 * vy / 1000) * .3f;

				// Keeps any axis lock chosen during the drag.
				switch (mAxisMode) {
				case MODE_VERTICAL:
					flingX = 0;
					break;
				case MODE_HORIZONTAL:
					flingY = 0;
					break;
				}

				ZoomScrollView.this.startFling(flingX, flingY, 400.f);
				invalidate();
				// Returning true makes GestureDetector.onTouchEvent return true, which
				// onTouchEvent reads as didPan to skip the immediate snap.
				return true;
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			mLastX = e.getX(0);
			mLastY = e.getY(0);
			// Each new touch lets the next scroll pick its axis again.
			mAxisMode = MODE_NONE;
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}
	}
}
