/*
 * A brush-type list item that inflates one layout with three stacked images: an icon, a mask that
 * ColorMaskView tints, and an outer mask. setImages sets all three from resource ids and records
 * those ids. setColor changes only the tint of the mask layer.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixdedex.halib.img.MBitmapView;
import com.ixdedex.katalksketch.googlemarket.R;

public class BrushItem_View extends RelativeLayout {
	static final String TAG = "BrushItem_View";
	Context	context = null;
	int	iconRes;
	int maskRes;
	int maskOutRes;
	
	MBitmapView	iconView = null;

	MBitmapView	placeholderView = null;
	ColorMaskView	maskView = null;
	MBitmapView	maskOutView = null;
	
	public BrushItem_View(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context);
	}
	public BrushItem_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context);
	}
	public BrushItem_View(Context context) {
		super(context);
		this.init(context);
	}
	
	public void setIconAndMask(int icon, int mask)	{
		// Passes 0 as the outer mask id.
		setImages(icon, mask, 0);
	}
	
	public void	setImages(int icon, int mask, int maskOut)	{
		this.iconView.setImageResource(icon);
		// A mask id of 0 makes the mask view release its image and draw nothing.
		this.maskView.setMaskImage(mask);
		this.maskOutView.setImageResource(maskOut);
		
		this.iconRes = icon;
		this.maskRes = mask;
		this.maskOutRes = maskOut;
	}
	
	/**
	 * Every constructor calls this method. It must run before setImages or setColor, which use the
	 * views looked up here inside the inflated child.
	 */
	void	init(Context context)	{
		this.context = context;
		View	v = View.inflate(context, R.layout.brushtype_item, null);
		this.addView(v);
		iconView = v.findViewById(R.id.img_brushtype_icon);
		maskView = v.findViewById(R.id.color_mask_view);
		this.maskOutView = v.findViewById(R.id.color_maskout_view);
	}
	
	public Drawable	getIconDrawable()	{
		return	this.iconView.getDrawable();
	}
	
	public void setColor(int c)	{
		this.maskView.setColor(c);
	}
	
	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}
}
