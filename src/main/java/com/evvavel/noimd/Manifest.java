/*
 * Exposes the app's cloud-to-device message permission name as a string constant.
 */
package com.evvavel.noimd;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.evvavel.noimd.permission.C2D_MESSAGE";
    }
}
