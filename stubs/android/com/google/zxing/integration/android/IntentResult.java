/*
 * Stand-in for the ZXing scanner integration's com.google.zxing.integration.android.IntentResult,
 * which is not served to this project. It is NOT the real library: it only holds what a scan
 * returned, with the members the app calls.
 */
package com.google.zxing.integration.android;

/**
 * The outcome of a scan started by IntentIntegrator: the decoded text and the name of its barcode
 * format, both null when the scan was cancelled.
 */
public final class IntentResult {

    private final String contents;
    private final String formatName;

    IntentResult(String contents, String formatName) {
        this.contents = contents;
        this.formatName = formatName;
    }

    /** The decoded text, or null when nothing was scanned. */
    public String getContents() {
        return contents;
    }

    /** The barcode format of the decoded text (e.g. "QR_CODE"), or null when nothing was scanned. */
    public String getFormatName() {
        return formatName;
    }

    @Override
    public String toString() {
        return "Format: " + formatName + "\nContents: " + contents + "\n";
    }
}
