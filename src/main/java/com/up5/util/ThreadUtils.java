/*
 * Throws a RuntimeException when called on the main thread, detected by its looper being the main
 * looper.
 */
package com.up5.util;

import android.os.Looper;

public final class ThreadUtils {

    public static void checkAndThrowIfUiThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("Method cannot be called from UI thread!");
        }
    }
}
