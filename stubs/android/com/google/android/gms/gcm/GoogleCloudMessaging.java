/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the push
 * service client), which is not served to this project. It is NOT the real library: it only has
 * the members the app calls and tells the kind of a received push intent from its extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        // Returns a new instance on every call, unlike the library, which hands out one shared
        // instance.
        return new GoogleCloudMessaging();
    }

    /** The intent's "message_type" extra; a push without one is a data message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
