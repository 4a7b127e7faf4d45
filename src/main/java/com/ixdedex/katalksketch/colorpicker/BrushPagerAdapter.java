package com.ixdedex.katalksketch.colorpicker;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixdedex.halib.img.MBitmapView;
import com.ixdedex.katalksketch.ImageUtils;
import com.ixdedex.katalksketch.googlemarket.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * An adapter intended to be used for a gallery of images. It presents the
 * images in a scrollable view, and notifies a delegate when one of them is
 * clicked.
 * 
 */
class BrushPagerAdapter extends PagerAdapter {

	/** The view pager we are acting as adapter for */
	ViewPager pager = null;

	/** Our context */
	Context context = null;

	/**
	 * Click listener set by our creator
	 */
	View.OnClickListener clickListener = null;

	StickerTool picker;
	StickerTool.StickerSet data;

	int perRow;
	int rows;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            The context
	 * @param data
	 *            Data to be used for creating the views in the gallery
	 */
	public BrushPagerAdapter(Context context, StickerTool picker,
			ViewPager pager, StickerTool.StickerSet data, int perRow, int rows) {
		// Store data
		this.context = context;
		this.picker = picker;
		this.pager = pager;
		this.data = data;
		this.perRow = perRow;
		this.rows = rows;
	}

	/**
	 * Allows our creator to set a click listener
	 * 
	 * @param listener
	 *            The listener to set
	 */
	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	/**
	 * @see PagerAdapter#destroyItem(android.view.View, int, java.lang.Object)
	 */
	@Override
	public void destroyItem(View container, int position, Object object) {

		pager.removeView((View) object);
	}

	/**
	 * @see PagerAdapter#getCount()
	 */
	@Override
	public int getCount() {
		// Ceiling division: 10 stickers at 4 per row and 2 rows give 2 pages. perRow * rows must
		// not be zero.
		return (data.pages.size() + perRow * rows - 1) / (perRow * rows);
	}

	/**
	 * @see PagerAdapter#getItemPosition(java.lang.Object)
	 */
	@Override
	public int getItemPosition(Object object) {

		// POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged.
		return POSITION_NONE;
	}

	/**
	 * @see PagerAdapter#instantiateItem(android.view.ViewGroup, int)
	 */

	@Override
	public Object instantiateItem(ViewGroup collection, int position) {
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);

		ArrayList<LinearLayout> rowLayouts = new ArrayList<LinearLayout>();
		for (int row = 0; row < rows; row++) {
			LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					ImageUtils.dpToPx(context, 80));
			LinearLayout layoutRow = new LinearLayout(context);
			layout.addView(layoutRow, llParam);
			rowLayouts.add(layoutRow);
		}

		final int picsPerPage = perRow * rows;
		// Loop through pics to be on this page
		for (int i = (picsPerPage) * position, count = Math.min(
				(position + 1) * picsPerPage, data.pages.size()); i < count; i++) {
			// Gives the row within the page. For example, with perRow 4 and rows 2, item 13 is
			// slot 5 of page 1, so it goes in row 1.
			int rowNum = (i % picsPerPage) / perRow;
			final MBitmapView imageView = new MBitmapView(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			imageView.setScaleType(MBitmapView.ScaleMode.FIT_CENTER);
			// Get data associated with this page
			final StickerTool.StickerPage page = data.pages.get(i);

			// set image view properties
			imageView.setImageDrawable(page.thumbnail);
			imageView.setBackgroundResource(R.drawable.bg_selected_rect);
			imageView.setPadding(5, 5, 5, 5);
			imageView.setTag(page);

			// Add the view to the page
			page.view = new WeakReference<View>(imageView);
			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					picker.selectItem(page);
				}
			});
			LinearLayout currLayout = rowLayouts.get(rowNum);
			currLayout.addView(imageView, params);
		}
		// containerView was passed to us to hold the page we create, so we
		// need to add our created page to it
		collection.addView(layout);
		// Return the page
		return layout;
	}

	/**
	 * @see PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {

		// instantiateItem returns the page layout itself, so comparing with the view matches.
		return view.equals(object);
	}

}
