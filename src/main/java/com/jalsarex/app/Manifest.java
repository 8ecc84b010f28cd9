/*
 * Holds the C2D message permission name as a constant for code to reference.
 */
package com.jalsarex.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jalsarex.app.permission.C2D_MESSAGE";
    }
}
