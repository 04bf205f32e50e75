/*
 * Keeps a static map from event class to receivers, which register and unregister change under its
 * lock. sendEvent posts a task to the main looper; the task snapshots the receivers for the
 * event's exact class and calls each one that is still registered. Receivers of a superclass do
 * not get subclass events, since the lookup uses the event's runtime class.
 */
package com.up5.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * In-process event bus. Receivers register for one event class; an event sent from any thread is
 * delivered on the main thread to the receivers registered for exactly its class.
 */
public final class EventObserver {

    /**
     * Receivers per event class, in registration order. Guarded by itself.
     */
    private static final Map<Class<? extends Event>, List<Receiver>> RECEIVERS =
            new HashMap<Class<? extends Event>, List<Receiver>>();

    private EventObserver() {
    }

    /**
     * Marker of the objects sent through the observer.
     */
    public interface Event {
    }

    public abstract static class Receiver {

        /**
         * Called on the main thread with the context given to sendEvent.
         */
        protected abstract void onReceive(Context context, Event event);
    }

    /**
     * Registering the same receiver twice for one class keeps a single entry, so it gets each
     * event once.
     */
    public static void register(Context context, Receiver receiver, Class<? extends Event> eventClass) {
        // The list for a class is created on the first registration for it.
        synchronized (RECEIVERS) {
            List<Receiver> receivers = RECEIVERS.get(eventClass);
            if (receivers == null) {
                receivers = new ArrayList<Receiver>();
                RECEIVERS.put(eventClass, receivers);
            }
            // Matching uses equals, so an equal receiver counts as already registered.
            if (!receivers.contains(receiver)) {
                receivers.add(receiver);
            }
        }
    }

    /**
     * Removes the receiver from every event class it was registered for. Events already sent but
     * not yet delivered no longer reach it.
     */
    public static void unregister(Context context, Receiver receiver) {
        synchronized (RECEIVERS) {
            // Lists stay in the map even when emptied; an empty list delivers to nobody.
            for (List<Receiver> receivers : RECEIVERS.values()) {
                receivers.remove(receiver);
            }
        }
    }

    /**
     * Returns at once; delivery is posted to the main looper, also when called on the main thread.
     */
    public static void sendEvent(final Context context, final Event event) {
        // The class is read at send time; a null event fails here with NullPointerException,
        // before anything is posted.
        final Class<? extends Event> eventClass = event.getClass();
        // A new Handler is made per call; the posted task runs on a later turn of the main loop,
        // in post order.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Receiver receiver : getReceivers(eventClass)) {
                    // A receiver unregistered by an earlier one in this loop is skipped.
                    if (isRegistered(receiver, eventClass)) {
                        receiver.onReceive(context, event);
                    }
                }
            }
        });
    }

    /**
     * Returns a copy, so receivers may register or unregister during delivery without disturbing
     * the loop; a receiver registered mid-delivery gets only later events.
     */
    private static List<Receiver> getReceivers(Class<? extends Event> eventClass) {
        synchronized (RECEIVERS) {
            List<Receiver> receivers = RECEIVERS.get(eventClass);
            return receivers == null ? new ArrayList<Receiver>() : new ArrayList<Receiver>(receivers);
        }
    }

    private static boolean isRegistered(Receiver receiver, Class<? extends Event> eventClass) {
        synchronized (RECEIVERS) {
            List<Receiver> receivers = RECEIVERS.get(eventClass);
            return receivers != null && receivers.contains(receiver);
        }
    }
}
