package de.milaro.core.base.event;

/**
 * Basic Observer interface, notified by the observables it is added to.
 */
public interface Observer<E extends Event> {

	/**
	 * Source is the observable that fired, typed as a subtype so observers of a wider event type
	 * can be attached.
	 */
	void notify(Observable<? extends E> source, E event);

}
