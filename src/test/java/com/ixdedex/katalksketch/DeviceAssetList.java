package com.ixdedex.katalksketch;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;

/**
 * AssetManager.list as a device answers it: Robolectric 4.18 lists the files of sub folders
 * under their sub path ("set1/01.png"), a device lists the folder's own entries ("set1").
 * Every run applies it through robolectric.properties.
 */
@Implements(AssetManager.class)
public class DeviceAssetList extends ShadowArscAssetManager14 {
	@Implementation
	protected static String[] nativeList(long ptr, String path) throws IOException {
		String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
		if (names == null)
			return null;
		LinkedHashSet<String> own = new LinkedHashSet<String>();
		for (String n : names)
			own.add(n.contains("/") ? n.substring(0, n.indexOf('/')) : n);
		return own.toArray(new String[0]);
	}
}
