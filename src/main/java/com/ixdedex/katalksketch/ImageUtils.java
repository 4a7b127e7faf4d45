/*
 * Collects static helpers used across the app: dp and px conversion, a private preferences store,
 * an app chooser, bitmap drawing that replaces the destination area instead of blending into it,
 * checks on intents and installed packages, and per-block alpha averaging. The chooser queries the
 * activities that can handle an intent, then sorts and filters them. It then either launches the
 * one target left or shows a list dialog, and hands the resolved intent to an optional listener.
 * Both drawing helpers share one static Paint, and each call resets its transfer mode before
 * drawing.
 */
package com.ixdedex.katalksketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixdedex.halib.img.BitmapCanvas;
import com.ixdedex.halib.img.ImageSource;
import com.ixdedex.halib.img.ImageManager;
import com.ixdedex.halib.img.loaders.MutableLoader;
import com.ixdedex.katalksketch.googlemarket.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ImageUtils {

	/**
	 * Lets a caller take over launching the chosen intent. It receives the intent with its
	 * component already set, or a null intent when the chooser dialog is cancelled.
	 */
	public interface AppChooserListener {
		void onAppChosen(Activity activity, Intent intent, int requestCode);
	}
	
	/**
	 * Divides by the display density without rounding, so fractions are kept: 300 px at density
	 * 2.0 gives 150.0 dp.
	 */
	public static float pxToDp(Context context, int px) {
		return px / context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Adds 0.5 before the int cast so positive values round to the nearest pixel: 10 dp at density
	 * 2.625 is 26.25, plus 0.5 is 26.75, cast to 26.
	 */
	public static int dpToPx(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
	}
	
	/**
	 * Works on the raw IEEE 754 bits instead of calling Math.sqrt. Because + binds tighter than
	 * <<, the constant is added to the upper 32 bits first, and then the whole sum is shifted left
	 * by 31.
	 */
	public static double fastSqrt(double n) {
		// approximate square root by bit shift operation
		double r = Double.longBitsToDouble(
				(Double.doubleToLongBits(n) >> 32)
						+ (long) (1072632448) << 31);
		return r;
	}
	
	/**
	 * Every caller gets the same app-private preferences file, so keys written through one call
	 * are visible through any other.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("katalksketch", Context.MODE_PRIVATE);
	}

	public static MutableLoader.MutableBitmap newMutableLoader(int width, int height, Bitmap.Config config) {
		return MutableLoader.getInstance().create(ImageManager.getInstance(), width, height, config);
	}
	
	/**
	 * Drops this app's own package and any package whose name contains one of excludeKeywords,
	 * then acts on how many targets remain. With none it does nothing and never calls the
	 * listener, with one it launches directly, and with more it opens a list dialog. The intent is
	 * changed in place by setClassName, and without a listener the launch uses
	 * startActivityForResult with requestCode.
	 */
	public static void launchIntentChooser(final Activity activity, final Intent intent, final int requestCode, String[] excludeKeywords, final AppChooserListener listener) {
		PackageManager pm       = activity.getPackageManager();
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		// Orders activities ascending by the integer ShareTargetRegistry returns for each package,
		// so the dialog lists them in that order. Equal ids keep the query order, because
		// Collections.sort is stable.
		Collections.sort(infos, new Comparator<ResolveInfo>() {
		    @Override
			public int compare(ResolveInfo ri1, ResolveInfo ri2) {
		    	int id1 = ShareTargetRegistry.getIdForPackage(ri1.activityInfo.packageName);
		    	int id2 = ShareTargetRegistry.getIdForPackage(ri2.activityInfo.packageName);
		    	return (id1 > id2 ? 1 : (id1 < id2 ? -1 : 0));
			}
		});
		final ArrayList<ChooserItem> choices = new ArrayList<ChooserItem>();
		for (ResolveInfo info : infos) {
			boolean exclude = false;
			String packageName = info.activityInfo.packageName;
			if (packageName == null) {
				continue;
			}
			// Matching is by substring, so any package whose name merely contains the keyword is
			// dropped, not only an exact match.
			if (packageName.contains("katalksketch")) {
				// exclude own package
				exclude = true;
			} else {
				// exclude packages registered
				if (excludeKeywords != null) {
					for (String keyword : excludeKeywords) {
						if (packageName.contains(keyword)) {
							exclude = true;
							break;
						}
					}
				}
			}
			if (exclude) {
				// skip if excluded package
				continue;
			}
            String className = info.activityInfo.name;
            CharSequence label = info.loadLabel(pm);
            Drawable icon = info.loadIcon(pm);
			choices.add(new ChooserItem(label.toString(), icon, packageName, className));
		}
		// A single remaining target skips the dialog entirely, so the user is never shown a
		// choice.
		if (choices.size() == 1) {
			intent.setClassName(choices.get(0).packageName, choices.get(0).className);
			if (listener != null) {
				listener.onAppChosen(activity, intent, requestCode);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} else if (choices.size() > 1) {
			final ArrayAdapter<ChooserItem> adapter = new ArrayAdapter<ChooserItem>(activity,
				android.R.layout.select_dialog_item,
				android.R.id.text1,
				choices
			) {
				// Adds each entry's icon to the left of its label, because the stock
				// select_dialog_item layout only shows text. The icon is 32 dp square with 5 dp of
				// padding, so at density 3 that is 96 px with 15 px of padding. The row text comes
				// from ChooserItem.toString.
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = super.getView(position, convertView, parent);
					TextView tv = v.findViewById(android.R.id.text1);
					int size = (int) (32 * activity.getResources().getDisplayMetrics().density + 0.5f);
					choices.get(position).icon.setBounds(0, 0, size, size);
					tv.setCompoundDrawables(choices.get(position).icon, null, null, null);
					tv.setCompoundDrawablePadding((int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f));
					return v;
				}
			};
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.title_choose_app);
			
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					intent.setClassName(choices.get(which).packageName, choices.get(which).className);
					if (listener != null) {
						listener.onAppChosen(activity, intent, requestCode);
						
					} else {
						activity.startActivityForResult(intent, requestCode);
					}
				}
			});
			// Cancelling passes a null intent so the listener can tell a cancel apart from a
			// choice. With no listener, cancelling has no effect.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					if (listener != null) {
						listener.onAppChosen(activity, null, requestCode);
					}
				}
			});
			 	
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	/**
	 * Shared by both drawing helpers. Each call sets its transfer mode to SRC_OVER first, because
	 * the field is static and mutable.
	 */
	static Paint blendPaint           = new Paint(Paint.FILTER_BITMAP_FLAG);
	static Paint maskPaint            = new Paint(Paint.FILTER_BITMAP_FLAG);
	static PorterDuffXfermode srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	static PorterDuffXfermode srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);

	/**
	 * Clips to the bitmap's footprint and clears it to transparent with SRC, so the old pixels are
	 * replaced rather than blended, then draws. Save and restore keep the clip from affecting
	 * later drawing. A 20x10 bitmap at (5, 5) clears and fills the rectangle from (5, 5) to (25,
	 * 15).
	 */
	public static void drawBitmapAt(Canvas cv, Bitmap bitmap, int x, int y) {
		blendPaint.setXfermode(srcOverMode);
		cv.save();
		cv.clipRect(new Rect(x,y,x+bitmap.getWidth(),y+bitmap.getHeight()));
		cv.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC);	
		cv.drawBitmap(bitmap, x, y, blendPaint);
		cv.restore();	
	}
	
	/**
	 * Follows the same clear-then-draw sequence as drawBitmapAt, but the cleared area is dst and
	 * the src region is scaled into it.
	 */
	public static void drawBitmapRect(Canvas cv, Bitmap bitmap, Rect src, Rect dst) {
		blendPaint.setXfermode(srcOverMode);	
		cv.save();
		cv.clipRect(dst);
		cv.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC);	
		cv.drawBitmap(bitmap, src, dst, blendPaint);	
		cv.restore();
	}
	
	/**
	 * Makes the referenced bitmap fully transparent twice: once by a canvas draw in SRC mode, then
	 * directly with eraseColor.
	 */
	public static void clearCanvasImage(ImageSource.BitmapRef ref)
	{
		//clear canvas first
		BitmapCanvas cv = new BitmapCanvas(ref);
		cv.drawColor(Color.TRANSPARENT,PorterDuff.Mode.SRC);	
		ref.getBitmap().eraseColor(Color.TRANSPARENT);	
	}
	
	/**
	 * Holds what the chooser needs for each target: the label and icon for the list row, and the
	 * package and class names to set on the intent.
	 */
	private static class ChooserItem {
		public final String label;
		public final Drawable icon;
		public final String packageName;
		public final String className;
		
		public ChooserItem(String label, Drawable icon, String packageName, String className) {
			this.label = label;
			this.icon = icon;
			this.packageName = packageName;
			this.className = className;
		}
		
		/**
		 * ArrayAdapter uses toString for the row text, so this decides what the chooser shows.
		 */
		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
	 * exception becomes false.
	 */
	public static boolean isPackageInstalled(Context context, String pkg) {
		PackageManager mgr = context.getPackageManager();

		try {
			mgr.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Returns true for the image capture, pick and get-content actions, compared
	 * case-insensitively. A null intent or a null action gives false.
	 */
	public static boolean isPickerIntent(Intent intent) {
		boolean result = false;
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				result = 
					action.equalsIgnoreCase(MediaStore.ACTION_IMAGE_CAPTURE) ||
					action.equalsIgnoreCase(Intent.ACTION_PICK)               ||
					action.equalsIgnoreCase(Intent.ACTION_GET_CONTENT);
				
			}
		}
		return result;
	}

	public static boolean isImageCaptureIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				return	action.equalsIgnoreCase(MediaStore.ACTION_IMAGE_CAPTURE);
			}
		}
		return false;
	}
	
	/**
	 * Returns false for a null path or a file that does not exist, otherwise whatever File.delete
	 * reports.
	 */
	public static boolean deleteFile(String path) {
		if (path != null) {
			File f = new File(path);
			if (f != null && f.exists()) {
				return f.delete();
			}
		}
		return false;
	}
	
	/**
	 * Splits the bitmap into blockSize-square cells and returns each cell's mean alpha in the top
	 * byte of an int with RGB zero, stored at index y * bw + x. Columns and rows that do not fill
	 * a whole cell are ignored, and a blockSize of zero throws ArithmeticException. For a 10x7
	 * bitmap with blockSize 4, bw is 2 and bh is 1, so only columns 0 to 7 of rows 0 to 3 are read
	 * and the result has 2 entries.
	 */
	public static int [] averageAlphaBlocks(Bitmap src, int blockSize) {
		int w = src.getWidth();
		int h = src.getHeight();
		
		int bw = w / blockSize;
		int bh = h / blockSize;
		
		int usedWidth = bw * blockSize;
		
		int [] alpha = new int[bw * bh];
		int [] line = new int[usedWidth * blockSize];
		int blockIndex = 0;
		int blockArea = blockSize * blockSize;
		
		for (int y = 0; y < bh; y++) {
			// Reads one strip of blockSize rows at a time into line, with stride usedWidth.
			src.getPixels(line, 0, usedWidth, 0, y * blockSize, usedWidth, blockSize);
			
			for (int x = 0; x < bw; x++) {
				
				int sum = 0;
				int cx = x * blockSize;
				
				for (int ly = 0; ly < blockSize; ly++) {
					int rowOffset = ly * usedWidth;
					
					for (int lx = 0; lx < blockSize; lx++) {
						
						// Row ly of the strip starts at ly * usedWidth because the strip was read
						// with that stride, so the pixel lies cx + lx further along.
						int a = (line[rowOffset + cx + lx] >> 24) & 0xFF;	
						
						sum += a;
					}
				}
								
				// Integer division truncates the mean before it is moved into the alpha byte: a
				// sum of 4010 over 16 pixels gives 250.
				alpha[blockIndex++] = (sum / blockArea) << 24;
				
			}
		}
		
		return alpha;
	}
}
