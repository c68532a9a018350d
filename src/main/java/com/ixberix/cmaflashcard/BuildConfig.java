package com.ixberix.cmaflashcard;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
