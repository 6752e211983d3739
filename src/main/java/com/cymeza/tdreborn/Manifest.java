package com.cymeza.tdreborn;

/**
 * Static holder of permission name constants; nothing here is computed at runtime.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission required to receive C2DM messages.
         */
        public static final String C2D_MESSAGE="com.cymeza.totaldom.permission.C2D_MESSAGE";
    }
}
