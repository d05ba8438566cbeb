/*
 * Builds a Collection from a struct by instantiating the target's base class and adding each
 * sub-expression converted to the single element type found through GClass.getGenericsOf.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpression.Type;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

public class CollectionDeserialiser implements Deserialiser<Collection<?>> {

	@Override
	public Collection<?> deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap)
			throws DeserialisableException {

		Class<?> baseClass = toclass.getBaseClass();
		GClass[] comptypes = GClass.getGenericsOf(toclass, Collection.class);
		// The checks run in this order: missing base class, then no Collection type found, then an
		// element-type count other than one.
		if (baseClass == null) {
			throw new DeserialisableException(exp,
					"cannot handle arrays here");
		}
		if (comptypes == null) {
			throw new DeserialisableException(exp,
					"cannot find Collection interface");
		}
		if (comptypes.length != 1) {
			throw new DeserialisableException(exp,
					"found Collection interface needs exactly one generic (has "
							+ comptypes.length + ")");
		}

		Collection c;
		try {

			// newInstance needs a public no-argument constructor. A List target raises
			// InstantiationException and gets an ArrayList, a Set gets a LinkedHashSet that keeps
			// insertion order, and a Queue gets a LinkedList.
			c = (Collection<?>) baseClass.newInstance();

		} catch (InstantiationException e) {
			// an interface or abstract type gets a collection of its kind
			if (Set.class.isAssignableFrom(baseClass))
				c = new LinkedHashSet<>();
			else if (Queue.class.isAssignableFrom(baseClass))
				c = new LinkedList<>();
			else
				c = new ArrayList<>();
		} catch (IllegalAccessException e) {
			// A constructor that is not accessible from here falls back to an ArrayList, whatever
			// the target's kind.
			c = new ArrayList<>();
		}

		// The collection is already created before this check, so a non-struct expression fails
		// only after instantiation.
		if (exp.getType() != Type.Struct) {
			throw new DeserialisableException(exp,
					"Collection SExpression has to be a struct");
		}

		for (int i = 0; i < ((Struct) exp).getNumberOfSubExpressions(); i++) {
			Object o = ((Struct) exp).getSubExpression(i).getAs(comptypes[0]);
			// Elements are added in struct order; a Set target drops duplicates, so its size can
			// end up below the struct count.
			c.add(o);
		}

		return c;

	}

}
