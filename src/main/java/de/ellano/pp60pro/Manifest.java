/*
 * Holds the app's custom permission name as a string constant.
 */
package de.ellano.pp60pro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.ellano.pp60pro.permission.C2D_MESSAGE";
    }
}
