/*
 * Handles every intent it is registered for the same way, by starting Up5SyncService_. The action
 * is only logged.
 */
package com.up5.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.up5.util.LogUtils;

import org.androidannotations.annotations.EReceiver;

/**
 * Starts the sync service (and so its repeating alarm) when the device has booted.
 */
@EReceiver
public class OnBootReceiver extends BroadcastReceiver {

    public static final String TAG = LogUtils.makeLogTag(OnBootReceiver.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starting a service that is already running delivers the start to it again and does not
        // create a second instance.
        Up5SyncService_.intent(context).start();
        LogUtils.LOGD(TAG, "Sync service started on " + intent.getAction());
    }
}
