/*
 * Shows an HSV color picker: a square plane for two components and a narrow vertical strip for the
 * third, the pivot (0 hue, 1 saturation, 2 value). All three components live in hsv in the range
 * 0–1, hue included, and hue is scaled to degrees only when passed to Color.HSVToColor.
 * rebuildPlane and rebuildStrip fill bitmaps held in mutable loaders, onDraw draws them into
 * rectangles computed in onSizeChanged, and onTouchEvent maps touches back to component values.
 * The loaders are released on detach and rebuilt on reattach, and changes made through the setters
 * and touches are reported to the listener.
 */
package com.ixdedex.katalksketch.utilview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixdedex.bitmaputil.BitmapFuncLoader;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.ImageUtils;

/**
 * HSV 색상 chooser.
 * hue : 0-1
 * 이라고 가정한다.
 */
public class HSVRectView extends View{
    /**
     * Side length of the plane bitmap and height of the strip bitmap, in pixels.
     */
    final int size = 128;
    int pivot = 0; // 0:hue 1:saturate 2:intensity
    float[]
            hsv = new float[]{1, 1, 1}; // 0 to 1 hue
    Rect // 그리는 영역
            planeOuter = new Rect(), stripOuter = new Rect(), planeInner = new Rect(), stripInner = new Rect();

    MutableLoader.MutableBitmap
            planeLoader,
            stripLoader;

    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    /**
     * Reusable holder for locking a loader's bitmap during onDraw.
     */
    ImageSource.BitmapRef pixelBuffer = new ImageSource.BitmapRef();

    float[] cursorPos = new float[]{0,0};

    /**
     * Static scratch array shared by all instances; each method that fills it converts it straight
     * away, so it keeps no state between calls.
     */
    static float[] hsvBuffer = new float[3];

    OnColorChangedListener listener;

    public HSVRectView(Context context) {
        super(context);
        refresh();
    }

    public HSVRectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    public HSVRectView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refresh();
    }

    private void notifyListener(){
        if(listener != null){
            listener.onColorChanged(getCurrentColor());
        }
    }

    public interface OnColorChangedListener{
        void onColorChanged(int color);
    }

    /**
     * 해당 좌표의 색상을 알려줌
     * @param x 0-1
     * @param y 0-1
     * @return color
     */
    public int colorAt(float x, float y){
        // x maps to the first non-pivot component and y is flipped so the top is 1; for example,
        // pivot 2 at 0.5 with x 0.25 and y 0 gives hue 90°, saturation 1, value 0.5.
        float
                flippedY = 1 - y,
                piv = hsv[pivot];
        if(pivot == 2){
            hsvBuffer[0] = x*360;
            hsvBuffer[1] = flippedY;
            hsvBuffer[2] = piv;
        }else if(pivot == 1){
            hsvBuffer[0] = x*360;
            hsvBuffer[1] = piv;
            hsvBuffer[2] = flippedY;
        }else{
            // With hue as the pivot, x is saturation and the flipped y is value.
            hsvBuffer[0] = piv * 360;
            hsvBuffer[1] = x;
            hsvBuffer[2] = flippedY;
        }
        return Color.HSVToColor(hsvBuffer);
    }

    /** 버퍼를 다시 그림. */
    public void refresh(){
        rebuildPlane();
        rebuildStrip();
        invalidate();// redraw everything
    }

    /**
     * 특정 항목을 수정함
     * @param idx 항목 번호
     * @param value 수정값
     */
    public void setComponent(int idx, float value){
        // Clamped to 0–1 before storing, so 1.3 becomes 1.
        value = Math.max(0, Math.min(1, value));
        float last = hsv[idx];
        hsv[idx] = value;
        // Rebuilds and notifies only if the component really changes. Changing hue while
        // saturation is 0 yields the same gray, but the hue plane still changes.
        if(value != last){
            // The plane is drawn from the pivot component and the strip from the other two, so
            // only the bitmap that depends on idx is rebuilt.
            if(idx == pivot){
                rebuildPlane();
            }else{
                rebuildStrip();
            }
            notifyListener();
        }
        invalidate();
    }

    /**
     * 선택되지 않은 Component의 현재값 2개를 넣음
     * @param dst array - float[2]
     */
    public void getOtherComponents(float[] dst){
        // With pivot 0 this yields hsv[1] and hsv[2], with pivot 1 hsv[0] and hsv[2], and with
        // pivot 2 hsv[0] and hsv[1].
        dst[0] = hsv[0 == pivot ? 1 : 0];
        dst[1] = hsv[2 == pivot ? 1 : 2];
    }

    /**
     * 그려지지 않는 component 값을 수정함
     * @param planeX 값
     * @param planeY 값
     * @return 갱신 실제 여부
     */
    public boolean setOtherComponents(float planeX, float planeY){
        float
                v0 = hsv[0 == pivot ? 1 : 0],
                v1 = hsv[2 == pivot ? 1 : 2];

        hsv[0 == pivot
                ? 1
                : 0] = Math.max(0, Math.min(1, planeX));
        hsv[2 == pivot
                ? 1
                : 2] = Math.max(0, Math.min(1, planeY));

        // A change counts only if it reaches 1/360, one hue degree in 0–1 units; smaller moves are
        // still stored but are not reported.
        float
                delta = (1/360f);
        boolean
                hasChange = Math.abs(v0 - hsv[0 == pivot ? 1 : 0]) >= delta
                || Math.abs(v1 - hsv[2 == pivot ? 1 : 2]) >= delta;
        if(hasChange){
            notifyListener();
        }
        return hasChange;
    }

    /** 1D(strip) 버퍼를 다시 그림 */
    void rebuildStrip(){
        // In layout editor previews no bitmaps are built.
        if(isInEditMode()){
            return;
        }

        if(stripLoader == null){
            // The strip bitmap is 1 pixel wide and size pixels tall; it is created lazily and
            // created again after a detach.
            stripLoader = MutableLoader
                    .getInstance()
                    .create(ImageManager.getInstance(), 1, size, Bitmap.Config.ARGB_8888);
        }
        ImageSource.BitmapRef stripImageRef = stripLoader.lockForWrite();
        Bitmap stripImage = stripImageRef.getBitmap();
        float
                elem = 1/127f,
                accum = 0;
        for(int i = 0; i < size; i++){
            stripImage.setPixel(0, i, colorForPivot(accum));
            accum += elem;
        }
        stripImageRef.release();
    }

    int colorForPivot(float piv){
        // For the saturation and value pivots the input is flipped so the top row shows 1; hue is
        // not flipped.
        if(pivot != 0){
            piv = 1-piv;
        }
        hsvBuffer[0] = hsv[0]*360;
        hsvBuffer[1] = hsv[1];
        hsvBuffer[2] = hsv[2]; // reusing hsv... might be dangerous if parallel call
        // For pivots 1 and 2 the pivot slot takes the row value while the other two keep the
        // current color.
        hsvBuffer[pivot] = piv;
        // With hue as the pivot, the strip uses full saturation and value, so it does not depend
        // on the current color.
        if(pivot == 0){
            hsvBuffer[0] = piv * 360;
            hsvBuffer[1] = hsvBuffer[2] = 1;
        }
        return Color.HSVToColor(hsvBuffer);
    }

    /** 2D(plane) 이미지 재생성 처리 */
    void rebuildPlane(){
        if(isInEditMode()){
            return;
        }

        if(planeLoader == null){
            planeLoader = MutableLoader
                    .getInstance()
                    .create(ImageManager.getInstance(), size, size, Bitmap.Config.ARGB_8888);
        }

        ImageSource.BitmapRef ref = planeLoader.lockForWrite();
        Bitmap image = ref.getBitmap();


        // The plane pixels are produced by an external routine from the pivot value and the pivot
        // index.
        BitmapFuncLoader.instance.DrawHSVPlane(image, getPivotValue(), getPivotIndex());
        ref.release();
    }

    /**
     * 현재 선택된 색상
     * @return color
     */
    public int getCurrentColor(){
        // hsv[0] of 1 gives 360, and min keeps larger inputs at 360.
        hsvBuffer[0] = Math.min(360, hsv[0] * 360);// overflow check
        hsvBuffer[1] = hsv[1];
        hsvBuffer[2] = hsv[2];
        return Color.HSVToColor(hsvBuffer);
    }

    /**
     * 현재 선택된 color 정보(hsv[3]).
     * hue도 0-1
     * @return hsv
     */
    public float[] getCurrentHSV(){return hsv;}

    /**
     * 현재 Pivot component index
     * @return pivot index
     */
    public int getPivotIndex(){return pivot;}

    /**
     * 현재 pivot component의 값
     * @return value
     */
    public float getPivotValue(){return hsv[pivot];};

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached again after a detach gets its buffers back.
        if(planeLoader == null){
            refresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Both loaders are set to null after release, which is what onAttachedToWindow checks
        // before rebuilding.
        planeLoader.release();
        stripLoader.release();

        planeLoader = null;
        stripLoader = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0xFF353535);
        int cursorRadius = 15;
        // The null checks cover edit mode and the time between a detach and the next attach.
        if(planeLoader != null){
            // If the lock fails, that bitmap is skipped for this frame.
            if(planeLoader.lockInto(pixelBuffer)){
                canvas.drawBitmap(pixelBuffer.getBitmap(), null, planeInner, paint);
                pixelBuffer.release();
            }
        }
        if(stripLoader != null){
            if(stripLoader.lockInto(pixelBuffer)){
                canvas.drawBitmap(pixelBuffer.getBitmap(), null, stripInner, paint);
                pixelBuffer.release();
            }
        }
        paint.setStrokeWidth(ImageUtils.dpToPx(getContext(), 2));

        // The inner rectangles frame the bitmaps, and the outer rectangles frame the touch areas.
        canvas.drawRect(planeInner, paint);
        canvas.drawRect(stripInner, paint);

        canvas.drawRect(planeOuter, paint);
        canvas.drawRect(stripOuter, paint);

        // 그다음에는 cursor 그리기
        getOtherComponents(cursorPos);
        // The plane cursor puts the first non-pivot component along x and the second along y, with
        // 1 at the top.
        cursorPos[0] = planeInner.left + planeInner.width()*cursorPos[0];
        cursorPos[1] = planeInner.top + planeInner.height()*(1-cursorPos[1]);

        // Each cursor is drawn twice, as a 3 px black ring and then a hairline white ring on top.
        paint.setStrokeWidth(3);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(cursorPos[0], cursorPos[1], cursorRadius, paint);
        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cursorPos[0], cursorPos[1], cursorRadius, paint);

        cursorPos[1] = getPivotValue();
        cursorPos[0] = stripInner.left+stripInner.width()/2;
        // A hue pivot runs from 0 at the top to 1 at the bottom, and other pivots are flipped so 1
        // is at the top, matching colorForPivot.
        cursorPos[1] = stripInner.top+stripInner.height()*(pivot == 0 ? cursorPos[1] : (1-cursorPos[1]));

        paint.setStrokeWidth(3);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(cursorPos[0], cursorPos[1], cursorRadius, paint);
        paint.setStrokeWidth(0);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cursorPos[0], cursorPos[1], cursorRadius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //size만 계산해 두면 될듯.

        // 전체 폭 126 = plane 100 + gap 6 + strip 20, 높이 100 단위
        float
                minUnit = Math.min(w/126f, h/100f);

        int
                _planeViewW = (int) (100*minUnit),
                _gap = (int) (6*minUnit),
                _w = (int) (minUnit*126),
                _stripX = _planeViewW+_gap,
                _stripViewW = (int) (minUnit*20);

        int
                startX = (w - _w)/2,
                startY = (h - _planeViewW)/2;

        planeOuter = new Rect(startX, startY, startX + _planeViewW, startY + _planeViewW);
        stripOuter = new Rect(startX + _stripX, startY, startX + _stripX + _stripViewW, startY + _planeViewW);

        // The inset is 5% of the plane side, so a 200 px plane gives a 10 px inset on every edge
        // of both the plane and the strip.
        int
                innerGap = _planeViewW/10/2;
        planeInner = new Rect(
                planeOuter.left + innerGap,
                planeOuter.top + innerGap,
                planeOuter.right - innerGap,
                planeOuter.bottom - innerGap);
        stripInner = new Rect(stripOuter.left + innerGap,
                stripOuter.top + innerGap,
                stripOuter.right - innerGap,
                stripOuter.bottom - innerGap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float
                x = event.getX(),
                y = event.getY();
        // Touches are hit-tested against the outer rectangle but mapped through the inner one, so
        // points in the border fall outside 0–1 and the setters clamp them.
        if(planeOuter.contains((int) x, (int) y)){
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // 이제 inner coord로 변경
                    x -= planeInner.left;
                    y -= planeInner.top;

                    // The strip is rebuilt only for the saturation and value pivots, because a hue
                    // strip ignores the other components.
                    if(setOtherComponents(x/planeInner.width(), 1 - (y/planeInner.height())) && pivot != 0){
                        rebuildStrip();
                    }
                    invalidate();
                    break;
            }
            // Every event inside the plane is consumed, including action types that the switch
            // ignores.
            return true;
        }else if(stripOuter.contains((int) x, (int) y)){
            switch(event.getAction() & MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    // 이제 strip을 사용해야 겠네
                    float
                            ratio = (y-stripInner.top)/stripInner.height();
                    // setPivotValue does not rebuild anything, so the plane is rebuilt here only
                    // on a real change; the strip does not depend on the pivot value.
                    if(setPivotValue(pivot != 0 ? 1 - ratio : ratio)){
                        rebuildPlane();
                    }
                    invalidate();
                    break;
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 현재 선택된 색을 지정
     * @param color 색
     */
    public void setCurrentColor(int color){
        Color.colorToHSV(color, hsv);
        // colorToHSV gives hue in degrees, so it is scaled back to 0–1 for the rest of the class.
        hsv[0] /= 360; // only hue is 01 instead of 360
        notifyListener();
        invalidate();
    }

    public void setOnColorChangedListener(OnColorChangedListener listener){
        this.listener = listener;
    }

    /**
     * Pivot을 지정하게 됨.
     * @param pivot index
     */
    public void setPivotIndex(int pivot){
        this.pivot = pivot;
        // Changing the pivot changes what both bitmaps show, so refresh rebuilds both of them.
        refresh();
    }

    /**
     * 현재 pivot component의 값을 지정
     * @param value 값
     * @return 실제 값과 변화가 있는지 여부
     */
    public boolean setPivotValue(float value){
        float last = hsv[pivot];
        hsv[pivot] = Math.max(0,Math.min(1, value));
        // The same 1/360 threshold as setOtherComponents applies, and the clamped value is stored
        // even when the change is below it.
        boolean hasChange = Math.abs(last - hsv[pivot]) >= 1/360f;
        if(hasChange){
            notifyListener();
        }
        return hasChange;
    }
}
