package com.norratro.vividruntime.gg_1666;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
