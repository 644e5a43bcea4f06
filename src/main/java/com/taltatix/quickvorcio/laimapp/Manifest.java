/*
 * Declares the app-specific C2D_MESSAGE permission name as a string constant under
 * Manifest.permission.
 */
package com.taltatix.quickvorcio.laimapp;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final String C2D_MESSAGE = "com.taltatix.quickvorcio.laimapp.permission.C2D_MESSAGE";

        public permission() {
        }
    }
}
