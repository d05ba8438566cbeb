package de.milaro.core.base.event;

/**
 * Every event having a timeinfo could implement this interface
 */
public interface TimedEvent extends Event {

	/**
	 * returns the event time. if this is unsupported, return {@link System#currentTimeMillis()}
	 * 
	 * @return event time in milliseconds
	 */
	public long getEventMillis();

}
