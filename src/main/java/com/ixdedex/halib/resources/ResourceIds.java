/*
 * Holds integer resource identifiers: one string id, plus a styleable array of eight framework
 * attribute ids.
 */
package com.ixdedex.halib.resources;

public final class ResourceIds {
		
	public final static class StringIds {
		public static final int app_name = 0x7f0a001f;
	}

	public final static class Styleable {
		public static final int[] MBitmapView = {
			0x01010119, 0x0101011d, 0x0101011e, 0x0101011f,
			0x01010120, 0x01010121, 0x01010122, 0x01010123
		};

		/**
		 * Each index gives an attribute's position in MBitmapView for reading a typed attribute
		 * array, so reordering that array means updating these indices.
		 */
		public static final int MBitmapView_android_src = 0;
		public static final int MBitmapView_android_scaleType = 1;
		public static final int MBitmapView_android_adjustViewBounds = 2;
		public static final int MBitmapView_android_maxWidth = 3;
		public static final int MBitmapView_android_maxHeight = 4;
        public static final int MBitmapView_android_tint = 5;
		public static final int MBitmapView_android_baselineAlignBottom = 6;
		public static final int MBitmapView_android_cropToPadding = 7;

    }

}
