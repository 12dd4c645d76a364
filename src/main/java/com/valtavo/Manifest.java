/*
 * Holds the name of the app-specific C2D_MESSAGE permission as a string constant.
 */
package com.valtavo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valtavo.permission.C2D_MESSAGE";
    }
}
