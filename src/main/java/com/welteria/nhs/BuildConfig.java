package com.welteria.nhs;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
