/*
 * Declares a final class that has no members or behaviour.
 */
package com.ixdedex.bitmaputil;

public final class BitmapUtils {
}
