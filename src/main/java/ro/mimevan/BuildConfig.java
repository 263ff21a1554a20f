package ro.mimevan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
