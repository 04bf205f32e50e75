/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (the push
 * service client), which is not served to this project. It is NOT the real library: it only has
 * the members the app calls and tells the kind of a received push intent from its extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the message type of an intent delivered by the push service. A push intent carries its
 * type in the "message_type" extra; an intent without it is a plain data message.
 */
public class GoogleCloudMessaging {

    /** A data message sent to the app. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** The server deleted pending messages because the device was away too long. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** A message sent upstream by the app could not be delivered. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    /**
     * The one instance for the application, made on first use. The stand-in keeps no connection
     * to a push service, so it needs nothing from the context.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The type of the received intent: its "message_type" extra, or MESSAGE_TYPE_MESSAGE when the
     * extra is absent. A null intent has no type (null).
     */
    public String getMessageType(Intent intent) {
        if (intent == null) {
            return null;
        }
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
