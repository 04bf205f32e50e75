/*
 * Marker event with no fields; CardsListActivity reloads its card list when it receives one.
 */
package com.up5.service.events;

import com.up5.util.EventObserver;

public class CardsUpdateEvent implements EventObserver.Event {
}
