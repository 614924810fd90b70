/*
 * Holds the app's message permission name string, nested under a class named permission.
 */
package com.lorriro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.lorriro.permission.C2D_MESSAGE";
    }
}
