package com.dorlatix.packetloss;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
