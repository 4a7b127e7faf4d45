/*
 * Caches integer settings from one private SharedPreferences file in memory. getInstance returns
 * null until initialize has run.
 */
package com.ixdedex.katalksketch;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class SettingsCache {
	static SettingsCache instance = null;

	private SettingsCache(Context c) {
		context = c;
	}

	public static SettingsCache getInstance() {
		return instance;
	}

	public static void initialize(Context context) {
		instance = new SettingsCache(context);
	}

	Context context = null;
	HashMap<String, Object> cache = new HashMap<String, Object>();

	public void putInt(String name, int value) {
		// Names are lowercased, so keys that differ only by case map to the same entry.
		name = name.toLowerCase();
		SharedPreferences sp = getPreferences();
		SharedPreferences.Editor edit = sp.edit();
		edit.putInt(name, value);
		// Commits synchronously before the cache is updated.
		edit.commit();
		cache.put(name, value);
	}

	public int getInt(String name, int defaultValue) {
		name = name.toLowerCase();

		final int value;
		if (cache.containsKey(name)) {
			value = (Integer) cache.get(name);
		} else {
			// A missing key caches the given default, so a later call with a different default
			// still returns the first one.
			value = getPreferences().getInt(name, defaultValue);
			cache.put(name, value);
		}

		return value;
	}

	public SharedPreferences getPreferences() {
		return context.getSharedPreferences("cachepref", Context.MODE_PRIVATE);
	}
}
