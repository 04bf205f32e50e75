/*
 * Stand-in for the ZXing scanner integration's com.google.zxing.integration.android.IntentIntegrator,
 * which is not served to this project. It is NOT the real library: it only has the members the
 * app calls. It asks a barcode scanner app for a scan through that app's scan intent (the camera
 * scanner itself is a device, outside this project) and reads the scanner's answer.
 */
package com.google.zxing.integration.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import java.util.Collection;

public class IntentIntegrator {

    private static final int REQUEST_CODE = 0x0000c0de;
    public static final Collection<String> QR_CODE_TYPES = java.util.List.of("QR_CODE");

    private final Activity activity;
    private final Intent intent = new Intent("com.google.zxing.client.android.SCAN");

    public IntentIntegrator(Activity activity) {
        this.activity = activity;
    }

    public void setDesiredBarcodeFormats(Collection<String> formats) {
        intent.putExtra("SCAN_FORMATS", String.join(",", formats));
    }

    public void setPrompt(String prompt) {
        intent.putExtra("PROMPT_MESSAGE", prompt);
    }

    public void setResultDisplayDuration(long ms) {
        intent.putExtra("RESULT_DISPLAY_DURATION_MS", ms);
    }

    public void initiateScan() {
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // With no scanner app installed, this stub only shows a toast, where the library
            // offers a dialog to install one.
            Toast.makeText(activity, "No barcode scanner app is installed", Toast.LENGTH_LONG).show();
        }
    }

    /** Null for a result of another request; a cancelled scan gives a result without contents. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE) {
            return null;
        }
        boolean ok = resultCode == Activity.RESULT_OK && intent != null;
        return new IntentResult(ok ? intent.getStringExtra("SCAN_RESULT") : null);
    }
}
