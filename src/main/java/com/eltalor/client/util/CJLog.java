package com.eltalor.client.util;

/** Logging facade whose methods discard all output. */
public class CJLog {
    /**
     * Arguments are never read, so null tags and messages are accepted.
     */
    public static void print(String message) {

    }

    public static void e(String tag, String message) {
    }

    public static void d(String tag, String message) {
    }
}
