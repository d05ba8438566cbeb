package de.milaro.core.base.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Basic observable class, implementing addObserver and removeObserver by using a list.
 * 
 * <b>Important:</b> For implementing objects, it is responsible to fire events by using {@link #fireEvent(Event)}! This abstract class does not do that!
 * 
 * @param <ET>
 *            the type of events this observable fires (actually all subclasses)
 */
public abstract class AbstractObservable<ET extends Event> implements Observable<ET> {

	/**
	 * The list is wrapped as synchronized, and every access below also locks on it, so iteration
	 * in fireEvent cannot overlap an add or remove.
	 */
	protected List<Observer<ET>> observers;

	public AbstractObservable() {
		observers = Collections
				.synchronizedList(new ArrayList<Observer<ET>>());
	}

	/**
	 * Observers are called while the list lock is held, so an observer that adds or removes an
	 * observer from another thread blocks until notification ends. A copy of the list is walked,
	 * so an observer may add or remove observers while it is notified.
	 */
	protected void fireEvent(ET event) {
		synchronized (observers) {
			for (Observer<ET> observer : new ArrayList<Observer<ET>>(observers)) {
				observer.notify(this, event);
			}
		}
	}

	@Override
	public void addObserver(Observer<ET> observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	@Override
	public void removeObserver(Observer<ET> observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

}
