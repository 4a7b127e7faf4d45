/*
 * Draws a button as a ring drawable with a filled circle of the chosen color inside it. onLayout
 * records the bounds that both the ring and onDraw's circle use, so correct drawing depends on
 * layout having run. setColor stores the color and requests a redraw.
 */
package com.ixdedex.katalksketch.utilview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import com.ixdedex.katalksketch.googlemarket.R;

/**
 * 색상 선택 버튼
 */
public class ColorSelectButton extends Button {
    /**
     * Fill color of the inner circle; red until setColor is called.
     */
    int color = Color.RED;
    Rect bounds = new Rect();
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Drawable ringDrawable;
    public ColorSelectButton(Context context) {
        this(context, null, 0);
    }

    public ColorSelectButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorSelectButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    void init(){
        // Clears the default button background so only the ring and the circle show.
        setBackgroundDrawable(null);
        ringDrawable = getResources().getDrawable(R.drawable.btn_color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        ringDrawable.draw(canvas);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);

        // The circle's diameter is 83% of the view width, so a 100 px wide button gets a 41.5 px
        // radius; the height is not used.
        final float radius = bounds.width()*0.83f/2;


        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Bounds are in local coordinates with the origin at 0,0.
        bounds.set(0, 0, right-left, bottom - top);
        ringDrawable.setBounds(bounds);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Registering the ring lets it invalidate this view when its state changes.
        return who == ringDrawable || super.verifyDrawable(who);
    }

    public void setColor(int color){
        this.color = color;
        invalidate();
    }
}
