package com.pridelia.choblet;

/**
 * Permission name constants, so code can use them without repeating the strings.
 */
public final class Manifest {

    public static final class permission {
        /**
         * permission to authorize receiving Push Notifications
         */
        public static final String C2D_MESSAGE="com.pridelia.choblet.permission.C2D_MESSAGE";
        /**
         * Grants permission to read and write UA data
         */
        public static final String UA_DATA="com.pridelia.choblet.permission.UA_DATA";
    }
}
