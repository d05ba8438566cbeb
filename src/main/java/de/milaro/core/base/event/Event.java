package de.milaro.core.base.event;

/**
 * Marker interface for events.
 */
public interface Event {

}
