/*
 * Base class for event handlers: subclasses name the event they handle and implement trigger,
 * while hear wraps trigger and clears a claim flag that beUsed sets.
 */
package com.mimelor.common.event;

public abstract class EventListener {
	private boolean used = false;
	
	private synchronized void release() {
		used = false;
	}

	/**
	 * Returns true if the listener is already claimed; otherwise it claims it and returns false,
	 * as one step under the instance lock.
	 */
	public synchronized boolean beUsed() {
		if (used) {
			return true;
		} else {
			used = true;
			return false;
		}
	}
	
	public abstract String getName();

	/**
	 * Clears the claim once trigger returns or throws.
	 */
	public void hear(final Event event) {
		try {
			trigger(event);
		} finally {
			release();
		}
	}
	
	public abstract void trigger(Event event);

}
