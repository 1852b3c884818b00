/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package com.garletra.redkite;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.garletra.redkite.permission.C2D_MESSAGE";
    }
}
