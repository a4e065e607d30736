/*
 * Holds the custom permission name as a constant for code that refers to it.
 */
package com.ralnerex.android.xms;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralnerex.android.xms.permission.C2D_MESSAGE";
    }
}
