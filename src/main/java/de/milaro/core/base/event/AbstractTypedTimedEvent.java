package de.milaro.core.base.event;

public class AbstractTypedTimedEvent<T extends Enum<T>> extends AbstractTypedEvent<T> implements TimedEvent {

	private long eventTime;

	/**
	 * eventTime is stored as given, with no check against the current time.
	 */
	public AbstractTypedTimedEvent(T type, long eventTime) {
		super(type);
		this.eventTime = eventTime;
	}

	/**
	 * Creates an event without a type.
	 */
	@Deprecated
	public AbstractTypedTimedEvent(long eventTime) {
		this.eventTime = eventTime;
	}

	/**
	 * Creates an event without a type and time.
	 */
	@Deprecated
	public AbstractTypedTimedEvent() {
	}

	@Override
	public long getEventMillis() {
		return eventTime;
	}

	public void setEventMillis(long eventTime) {
		this.eventTime = eventTime;
	}

}
