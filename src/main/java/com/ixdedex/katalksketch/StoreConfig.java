/*
 * Holds store settings as mutable static fields shared across the process. The application class
 * sets them in onCreate before its library setup reads packageId and secondaryKey.
 */
package com.ixdedex.katalksketch;

import android.content.Intent;

public class StoreConfig {
	public static String packageId;
	public static String secondaryKey;
	public static boolean gingerbreadOrLater = true;
	public static boolean flagEnabled = true;
	public static boolean useMarketFlow = false;
	public static IntentFactory intentFactory = null;
	public static IntentFactory secondaryIntentFactory = null;

	public interface IntentFactory {
		public Intent createIntent();
	}

}
