/*
 * Stores an enum event type for subclasses, set at construction or later through the setter; it
 * may be null.
 */
package de.milaro.core.base.event;

public abstract class AbstractTypedEvent<T extends Enum<T>> implements TypedEvent<T> {

	/**
	 * Stays null after the deprecated no-argument constructor.
	 */
	private T type;

	public AbstractTypedEvent(T type) {
		this.type = type;
	}

	/**
	 * Creates an event without a type.
	 */
	@Deprecated
	public AbstractTypedEvent() {
	}

	@Override
	public T getEventType() {
		return type;
	}

	@Override
	public void setEventType(T type) {
		this.type = type;
	}
}
