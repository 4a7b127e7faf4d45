package com.ixdedex.katalksketch;

import java.io.File;
import java.util.HashMap;

/**
 * The fonts installed on the device.
 */
public class FontRegistry {

	/** The device's font folder. */
	static String FONT_DIR = "/system/fonts";

	/**
	 * Maps the path of each font file in FONT_DIR to its names. Files FontNameReader can't read
	 * (not fonts, or no family name) are left out; a missing folder gives an empty map.
	 */
	public static HashMap<String, FontNameReader.FontNames> loadFontNames() {
		HashMap<String, FontNameReader.FontNames> fonts = new HashMap<String, FontNameReader.FontNames>();
		File[] files = new File(FONT_DIR).listFiles();
		if (files != null) {
			FontNameReader reader = new FontNameReader();
			for (File f : files) {
				FontNameReader.FontNames names = reader.readNames(f.getPath());
				if (names != null) {
					fonts.put(f.getPath(), names);
				}
			}
		}
		return fonts;
	}
}
