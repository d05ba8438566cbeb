/*
 * Turns an s-expression into an object of a Deserialisable class by calling a static method of
 * that class through reflection. A token atom null gives Java null before the target class is
 * looked at. Otherwise the base class of the target GClass must be Deserialisable. Its public
 * methods are searched for one that carries the DeserialisationMethod annotation and takes
 * (SExpression) or (SExpression, Hashtable). The first match, in the order getMethods lists them,
 * is invoked and its result is checked against the base class.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;

class DeserialisableDeserialiser implements Deserialiser<Deserialisable> {

	@Override
	public Deserialisable deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap)
			throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType()==SExpression.Type.Atom) &&
				(((Atom)exp).getEncoding()==Atom.Encoding.Token) &&
				(((Atom)exp).equalsUTF8String("null")))
			return null;
		Class<?> baseClass=toclass.getBaseClass();
		if ((baseClass==null) || (!Deserialisable.class.isAssignableFrom(baseClass)))
			throw new DeserialisableException(exp, "cannot convert to classes other than deserialisable ones");
		// look for the public static deserialisation method of the class
		for (Method m : baseClass.getMethods()) {
			// getMethods lists only public methods, inherited ones included; non-static methods
			// are skipped because the call passes null as receiver.
			if ((!m.isAnnotationPresent(Deserialisable.DeserialisationMethod.class)) ||
					(!Modifier.isStatic(m.getModifiers())))
				continue;
			Class<?>[] paraTypes=m.getParameterTypes();
			Object ret;
			try {
				// Parameter types must match exactly, so a method taking a Map or an Object is
				// passed over; only the two-argument form receives the idmap.
				if ((paraTypes.length==1) && (paraTypes[0]==SExpression.class))
					ret=m.invoke(null, exp);
				else if ((paraTypes.length==2) && (paraTypes[0]==SExpression.class) && (paraTypes[1]==Hashtable.class))
					ret=m.invoke(null, exp, idmap);
				else
					continue;
			} catch (IllegalAccessException e) {
				throw new DeserialisableException(exp, e, "cannot invoke deserialisation method");
			} catch (InvocationTargetException e) {
				// An exception the method throws itself is passed on unchanged, keeping its own
				// expression and message; any other cause is wrapped.
				if (e.getCause() instanceof DeserialisableException)
					throw (DeserialisableException)e.getCause();
				throw new DeserialisableException(exp, e.getCause(), "deserialisation method failed");
			}
			// the method may answer a sibling type, e.g. a Struct where an Atom is wanted
			if (!baseClass.isInstance(ret))
				throw new DeserialisableException(exp, "deserialisation method returned no "+baseClass.getName());
			return (Deserialisable)ret;
		}
		throw new DeserialisableException(exp, "no deserialisation method found in "+baseClass.getName());
	}

}
