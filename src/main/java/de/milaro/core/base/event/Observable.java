package de.milaro.core.base.event;

/**
 * Observable, in which {@link Observer} can subscribe and unsubscribe
 */
public interface Observable<E extends Event> {

	/**
	 * Adding the same observer twice is not rejected here; the behaviour depends on the
	 * implementation.
	 */
	public void addObserver(Observer<E> observer);

	public void removeObserver(Observer<E> observer);

}
