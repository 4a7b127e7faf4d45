/*
 * Holds one constant: the package-qualified name of the C2D_MESSAGE permission.
 */
package com.ixdedex.katalksketch;

public final class Permissions {
    public static final class MessagingPermission {
        public static final String c2dMessagePermission = "com.ixdedex.katalksketch.googlemarket.permission.C2D_MESSAGE";
    }
}
