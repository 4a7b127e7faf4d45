/*
 * Builds an option bar from a layout resource holding two horizontal button rows, and offers
 * factory methods for uniformly styled text and icon buttons to place in those rows. The
 * constructor inflates the layout into this view and then looks up both rows, so addToLeft and
 * addToRight only work after construction. Factory buttons carry LinearLayout.LayoutParams, which
 * the add methods cast and give a margin before adding the view to a row.
 */
package com.ixdedex.katalksketch.utilview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.googlemarket.R;

/**
 * CommonOptionBar layout
 */
public class CommonOptionLayout extends RelativeLayout{
    public CommonOptionLayout(Context context) {
        this(context, null, 0);
    }

    public CommonOptionLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonOptionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflateLayout();
        findButtonContainers();
    }

    /**
     * Row containers found by id after inflation; findViewById leaves them null if the layout
     * lacks those ids.
     */
    LinearLayout leftButtons;
    LinearLayout rightButtons;



    public static Button createButton(Context context, int strId){
        // The default lateral padding is 10 dp on each side.
        return createButton(context, strId, ImageUtils.dpToPx(context, 10));
    }

    public static Button createButton(Context context, int strId, int lateralPadding){
        // Resolves the string resource and delegates to the String overload.
        return createButton(context, context.getResources().getText(strId).toString(), lateralPadding);
    }

    public static Button createButton(Context context, String str){
        return createButton(context, str, ImageUtils.dpToPx(context, 10));
    }

    public static Button createButton(Context context, String str, int lateralPadding){
        // Inflated without a parent, so its layout params are set explicitly afterwards.
        Button button = (Button) inflate(context, R.layout.ixdedex_button, null);
        // The width wraps the text, and the height is fixed at 34 dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, ImageUtils.dpToPx(context, 34));
        button.setLayoutParams(lp);
        button.setText(str);
        // Only the left and right padding change; the top and bottom keep the values from the
        // inflated layout.
        button.setPadding(lateralPadding, button.getPaddingTop(), lateralPadding, button.getPaddingBottom());
        return button;
    }

    public static ImageButton createImageButton(Context context, Drawable iconDrawable){
        ImageButton imageButton = (ImageButton) inflate(context, R.layout.ixdedex_imagebutton, null);
        // A square 34 dp icon button whose image is stretched to fill it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ImageUtils.dpToPx(context, 34), ImageUtils.dpToPx(context, 34));

        imageButton.setLayoutParams(lp);
        imageButton.setScaleType(ImageView.ScaleType.FIT_XY);
        imageButton.setImageDrawable(iconDrawable);
        return imageButton;
    }

    /**
     * 스타일링이 된 Button을 생성해서 돌려준다.
     */
    public Button createButton(int strId){
        // The instance variants use this view's context and pass through to the static factories.
        return createButton(strId, ImageUtils.dpToPx(getContext(), 10));
    }

    public Button createButton(int strId, int lateralPadding){
        return createButton(getResources().getText(strId).toString(), lateralPadding);
    }

    /**
     * 스타일링이 된 Button을 생성해서 돌려준다.
     */
    public Button createButton(String str, int lateralPadding){
        return createButton(getContext(), str, lateralPadding);
    }

    void inflateLayout(){
        // Inflates with this view as the parent, so the layout's children are attached directly
        // here.
        inflate(getContext(), R.layout.layout_bar_common_option, this);
    }

    public void addToLeft(View view /** 리스트에 추가할 View */){
        // The cast needs the view to already hold LinearLayout.LayoutParams, as the factory
        // buttons do; a view with no params or another params type fails here.
        LinearLayout.LayoutParams params
                = (LinearLayout.LayoutParams) view.getLayoutParams();
        // A 6 dp right margin separates consecutive items in the left row.
        params.rightMargin = ImageUtils.dpToPx(getContext(), 6);

        leftButtons.addView(view);
    }

    void findButtonContainers(){
        leftButtons = findViewById(R.id.ll_btns_left);
        rightButtons = findViewById(R.id.ll_btns_right);
    }

    public void addToRight(View view /** 리스트에 추가할 View */){
        LinearLayout.LayoutParams params
                = (LinearLayout.LayoutParams) view.getLayoutParams();
        // Mirrors addToLeft with a 6 dp left margin on each item in the right row.
        params.leftMargin = ImageUtils.dpToPx(getContext(), 6);

        rightButtons.addView(view);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
