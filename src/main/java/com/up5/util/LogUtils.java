/*
 * Builds log tags of at most 23 characters and wraps android.util.Log, turning null messages into
 * "null". LOGDT also shows a Toast in debuggable builds.
 */
package com.up5.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;
import android.widget.Toast;

/**
 * Log helpers. Every tag starts with "up5_" and is cut to the 23 characters Android allows.
 */
public final class LogUtils {

    private static final String LOG_PREFIX = "up5_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    private LogUtils() {
    }

    /**
     * "up5_" plus the name, cut to 23 characters: "CardsListActivity_" gives "up5_CardsListActivity_",
     * a longer name keeps only its first 19 characters.
     */
    public static String makeLogTag(String str) {
        String tag = LOG_PREFIX + str;
        // Longer tags are cut: "up5_" plus "NicknameAutoCompleteAdapter" is 31 characters and
        // becomes "up5_NicknameAutoComplet".
        if (tag.length() > MAX_LOG_TAG_LENGTH) {
            tag = tag.substring(0, MAX_LOG_TAG_LENGTH);
        }
        return tag;
    }

    public static String makeLogTag(Class cls) {
        // Uses only the simple name, without the package.
        return makeLogTag(cls.getSimpleName());
    }

    /**
     * A null message is logged as "null" rather than failing in the native logger.
     */
    public static void LOGD(final String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void LOGD(final String tag, String message, Throwable cause) {
        Log.d(tag, String.valueOf(message), cause);
    }

    public static void LOGI(final String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void LOGE(final String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void LOGE(final String tag, String message, Throwable cause) {
        Log.e(tag, String.valueOf(message), cause);
    }

    /**
     * Logs like LOGD and, when the app is debuggable, also shows the message as a short Toast.
     * Called on the main thread.
     */
    public static void LOGDT(final String tag, final String message, Context context) {
        // The log line is written in every build; only the Toast depends on the flag.
        LOGD(tag, message);
        // The debuggable flag is read from the given context's application info, so a null context
        // throws before the Toast.
        if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Toast.makeText needs a thread with a looper, which is why callers must be on the
            // main thread.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
