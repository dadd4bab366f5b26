/*
 * Holds the permission name string used for cloud-to-device messages.
 */
package com.jalneren.missedcalllib;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.jalneren.missedcall.permission.C2D_MESSAGE";
    }
}
