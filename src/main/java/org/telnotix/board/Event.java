/*
 * Pairs an event type with an optional payload. Both fields are set once in a constructor and only
 * read after that.
 */
package org.telnotix.board;

/**
 * A board event, handed to BoardActivity.fireEvent.
 */
public class Event {

	private EventType eventType;
	private Object data;

	public Event(EventType eventType) {
		// Delegates with a null payload, so getData returns null for such events.
		this(eventType, null);
	}

	public Event(EventType eventType, Object data) {
		this.eventType = eventType;
		this.data = data;
	}

	public EventType getEventType() {
		return eventType;
	}

	public Object getData() {
		return data;
	}
}
