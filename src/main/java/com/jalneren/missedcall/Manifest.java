/*
 * Holds the app's cloud-message permission name as a constant.
 */
package com.jalneren.missedcall;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.jalneren.missedcall.permission.C2D_MESSAGE";
    }
}
