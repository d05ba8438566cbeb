package de.milaro.core.base.event;

/**
 * Interface for Events having a specific EventType, defined by an enum
 * 
 * @param <T>
 *            Enum EventType
 */
public interface TypedEvent<T extends Enum<T>> extends Event {

	/**
	 * Returns the event type or null if not provided
	 * 
	 * @return event type or null
	 */
	public T getEventType();

	/**
	 * Sets event type
	 * 
	 * @param eventType
	 *            event type
	 */
	public void setEventType(T eventType);

}
