/*
 * Holds the string names of the undo, redo, back-button, scroll-mode, current-layer-changed and
 * invalidated-layers events; the fields are static but not final.
 */
package com.ixdedex.katalksketch;

public class EventNames {
	public static String undoEvent = "undo";
	public static String redoEvent = "redo";

	public static String backButtonEvent = "backbtn";

	public static String scrollModeEvent = "scrollmode";

	public static String curLayerChangedEvent = "curlayerchanged";

	public static String invalidatedLayersEvent = "invalidatedlayers";
}
