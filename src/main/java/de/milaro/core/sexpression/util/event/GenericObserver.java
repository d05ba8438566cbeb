package de.milaro.core.sexpression.util.event;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.SExpression;

/**
 * 
 * Generic observer that forwards events as a s-expression. It can be used to transfer events over the wire (i.e., for
 * use together with the {@link GenericObservable}).
 * 
 * 
 */
public class GenericObserver<E extends Event> extends AbstractObservable<GenericObserverEvent> implements Observer<E> {
	private final Class<E> clazz;
	private final Observable<E> observable;
	private final GClass intendedClass;

	private final boolean enableModifiers;

	/**
	 * Creates a generic observer which registers itself at the given observable and converts each received event to an
	 * S-Expression based on the given event class.
	 * 
	 * @param observableObject object supposed to offer
	 * @param intendedClass
	 * @param enableModifiers if set to true, S-Expressions are created with static type information
	 */
	public GenericObserver(Object observableObject, Class<E> intendedClass, boolean enableModifiers) {
		this.enableModifiers = enableModifiers;
		this.clazz = intendedClass;
		this.intendedClass = GClass.fromClass(intendedClass);
		// Unchecked cast; an object that is not an Observable fails here with ClassCastException
		// before registration.
		this.observable = (Observable<E>) observableObject;
		// Registration happens inside the constructor, so events can arrive before the caller
		// holds the reference.
		observable.addObserver(this);
	}

	public Class<E> getClazz() {
		return clazz;
	}

	@Override
	public void notify(Observable<? extends E> sender, E event) {
		// Each event is serialised against the declared class rather than its runtime class; with
		// modifiers enabled the expression carries static type information.
		SExpression exp = SExpression.fromObject(event, intendedClass, enableModifiers);
		fireEvent(new GenericObserverEvent(exp));
	}

	/**
	 * Creates an observer for an object observable, automatically extracting class and signature
	 * 
	 * @param od
	 * @return the observer, or null if the object is not observable
	 */
	public static GenericObserver<?> createGenericObserver(ObjectDescriptor od, boolean enableModifiers) {
		// Objects without an observable class yield null instead of an observer.
		if (od.getObservableClass() == null)
			return null;

		// Raw constructor call because the observable class is only known as a wildcard type.
		return new GenericObserver(od.getObject(), od.getObservableClass(), enableModifiers);
	}

}
