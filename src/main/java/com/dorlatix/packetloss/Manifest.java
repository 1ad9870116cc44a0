package com.dorlatix.packetloss;

public final class Manifest {
    public static final class permission {
        /**
         * Keeps the full permission name as a constant so code can refer to it without retyping
         * the string.
         */
        public static final String MAPS_RECEIVE="com.dorlatix.packetloss.permission.MAPS_RECEIVE";
    }
}
