package aps.analytics;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
