/*
 * Empty final subclass of GcmBroadcastReceiver that adds no behavior.
 */
package com.up5.service;

public final class GcmBroadcastReceiver_
    extends GcmBroadcastReceiver
{
}
