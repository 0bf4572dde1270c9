/*
 * Holds one queued delivery: the listener, the event, when triggerEvent enqueued it and when
 * EventProcessor.invoke began running it. The two dates feed the processor's average wait and
 * execution times and the pool diagnostic page.
 */
package com.mimelor.common.event;

import java.util.Date;

public class EventListenerRequester {
	private Date requestDate;
	private Date startDate;
	private EventListener listener;
	private Event event;
	public Event getEvent() {
		return event;
	}
	public EventListener getListener() {
		return listener;
	}
	public Date getRequestDate() {
		return requestDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setEvent(Event event) {
		this.event = event;
	}
	public void setListener(EventListener listener) {
		this.listener = listener;
	}
	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
