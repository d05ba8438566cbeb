package de.milaro.core.sexpression.util.event;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class can be used to receive events from a remote device by passing its SExpression-based classname
 * 
 */
public class GenericObservable implements Observable {
	/**
	 * Plain list with no synchronisation; duplicates are allowed and an observer added twice is
	 * notified twice.
	 */
	private ArrayList<Observer> observers = new ArrayList<Observer>();
	private GClass clazz;

	public GenericObservable(GClass clazz) {
		this.clazz = clazz;
	}

	public GClass getClazz() {
		return clazz;
	}

	@Override
	public void addObserver(Observer obs) {
		observers.add(obs);
	}

	@Override
	public void removeObserver(Observer obs) {
		observers.remove(obs);
	}

	/**
	 * This is called when firing an event
	 * 
	 * @param event an event object that is a s-expression serialisation (can be obtained using toString of an object of
	 *            type SExpression)
	 */
	public void fireEvent(SExpression event) {
		Event eventobj = null;
		try {
			// A failed deserialisation is only printed; no observer is notified and the exception
			// does not reach the caller.
			eventobj = (Event) SerialiserHelper.deserialiseObject(event, clazz, new Hashtable<String, Object>());

			// Observers get a null sender, so they cannot tell which observable fired.
			for (Observer observer : new ArrayList<Observer>(observers))
				observer.notify(null, eventobj);
		} catch (Deserialiser.DeserialisableException exception) {
			exception.printStackTrace();
		}
	}

}
