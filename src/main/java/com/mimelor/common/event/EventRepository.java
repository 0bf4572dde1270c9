/*
 * Static registry that maps an event name to the list of listeners registered under the name each
 * returns from getName. Registration order is kept, and one name can collect several listeners.
 */
package com.mimelor.common.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EventRepository {
	private static Map listenersByName = new HashMap();
	
	public static void addListener(EventListener listener) {
		ArrayList listeners = (ArrayList) listenersByName.get(listener.getName());
		if (listeners == null) {
			listeners = new ArrayList();
			listenersByName.put(listener.getName(), listeners);
		}
		listeners.add(listener);
	}
	
	public static Map getAllListeners() {
		return listenersByName;
	}
	
	public static ArrayList getListeners(String name) {
		ArrayList listeners = (ArrayList) listenersByName.get(name);
		if (listeners != null) {
			return listeners;
		} else {
			// Unknown names get a fresh empty list that is not stored in the map, so callers can
			// iterate without a null check.
			return new ArrayList();
		}
	}
}
