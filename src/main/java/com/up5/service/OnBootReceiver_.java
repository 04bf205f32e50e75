/*
 * Empty final subclass of OnBootReceiver that adds no behavior of its own.
 */
package com.up5.service;

public final class OnBootReceiver_
    extends OnBootReceiver
{
}
