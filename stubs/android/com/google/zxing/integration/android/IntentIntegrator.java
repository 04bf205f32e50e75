/*
 * Stand-in for the ZXing scanner integration's com.google.zxing.integration.android.IntentIntegrator,
 * which is not served to this project. It is NOT the real library: it only has the members the
 * app calls. It asks an installed barcode scanner app for a scan through that app's scan intent
 * (the camera scanner itself is a device, outside this project) and reads the scanner's answer.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * Starts a barcode scan for a result and parses that result. The scan result comes back to the
 * given activity's onActivityResult under REQUEST_CODE, where parseActivityResult reads it.
 */
public class IntentIntegrator {

    private static final String TAG = "IntentIntegrator";

    /** Request code the scan is started with; parseActivityResult only answers results of it. */
    public static final int REQUEST_CODE = 0x0000c0de;

    /** The formats of a QR code only scan. */
    public static final Collection<String> QR_CODE_TYPES = Collections.singletonList("QR_CODE");

    /** Action of the scanner app's scan activity. */
    static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    /** Request extras the scanner app reads. */
    static final String EXTRA_SCAN_FORMATS = "SCAN_FORMATS";
    static final String EXTRA_PROMPT_MESSAGE = "PROMPT_MESSAGE";
    static final String EXTRA_RESULT_DISPLAY_DURATION_MS = "RESULT_DISPLAY_DURATION_MS";
    /** Result extras the scanner app writes. */
    static final String EXTRA_SCAN_RESULT = "SCAN_RESULT";
    static final String EXTRA_SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private final Activity activity;
    private Collection<String> desiredBarcodeFormats;
    private String prompt;
    private Long resultDisplayDuration;

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    /** Limits the scan to these formats; null scans any format the scanner knows. */
    public void setDesiredBarcodeFormats(Collection<String> desiredBarcodeFormats) {
        this.desiredBarcodeFormats = desiredBarcodeFormats;
    }

    /** Text the scanner shows while scanning. */
    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    /** How long, in milliseconds, the scanner shows the decoded result before returning it. */
    public void setResultDisplayDuration(long resultDisplayDurationInMs) {
        this.resultDisplayDuration = resultDisplayDurationInMs;
    }

    /**
     * Builds the scan intent with the settings made so far and starts it for result with
     * REQUEST_CODE. Without a scanner app on the device the user is told so.
     */
    public void initiateScan() {
        Intent intent = createScanIntent();
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No barcode scanner app is installed", e);
            Toast.makeText(activity, "No barcode scanner app is installed", Toast.LENGTH_LONG).show();
        }
    }

    Intent createScanIntent() {
        Intent intent = new Intent(ACTION_SCAN);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (desiredBarcodeFormats != null && !desiredBarcodeFormats.isEmpty()) {
            StringBuilder formats = new StringBuilder();
            Iterator<String> iterator = desiredBarcodeFormats.iterator();
            while (iterator.hasNext()) {
                formats.append(iterator.next());
                if (iterator.hasNext()) {
                    formats.append(',');
                }
            }
            intent.putExtra(EXTRA_SCAN_FORMATS, formats.toString());
        }
        if (prompt != null) {
            intent.putExtra(EXTRA_PROMPT_MESSAGE, prompt);
        }
        if (resultDisplayDuration != null) {
            intent.putExtra(EXTRA_RESULT_DISPLAY_DURATION_MS, resultDisplayDuration.longValue());
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Reads a result delivered to onActivityResult. Null when the result is not a scan's (another
     * request code); otherwise an IntentResult holding the scanned text and its format on
     * RESULT_OK, or nulls when the scan was cancelled.
     */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        if (resultCode == Activity.RESULT_OK && intent != null) {
            return new IntentResult(intent.getStringExtra(EXTRA_SCAN_RESULT),
                    intent.getStringExtra(EXTRA_SCAN_RESULT_FORMAT));
        }
        return new IntentResult(null, null);
    }
}
