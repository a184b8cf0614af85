package com.priviren.bergerpaintsnepal.util;

public final class LogHelper {
    /**
     * Single shared instance; the private constructor stops others being made.
     */
    public static final LogHelper instance = new LogHelper();

    private LogHelper() {
    }

    // Logging is a no-op in this build.
    public final void log(String classTag, String message) {
    }
}
