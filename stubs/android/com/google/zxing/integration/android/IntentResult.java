/*
 * Stand-in for the ZXing scanner integration's com.google.zxing.integration.android.IntentResult,
 * which is not served to this project. It is NOT the real library: it only holds what a scan
 * returned, with the members the app calls.
 */
package com.google.zxing.integration.android;

public final class IntentResult {

    /**
     * Unlike the library, no format name is kept.
     */
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    /** The scanned text, or null when nothing was scanned. */
    public String getContents() {
        return contents;
    }
}
