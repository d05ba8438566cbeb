package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Serialiser;

/**
 * Serialises only. An empty iterable becomes an empty struct, and null becomes the null token.
 */
class IterableSerialiser implements Serialiser<Iterable<?>> {

	@Override
	public SExpression serialise(Object object) {
		// special case: null is allowed
		if (object==null)
			return new Atom("null");
		// is object really an iterable object?
		if (!(object instanceof Iterable)) {
			throw new IllegalArgumentException("The passed object ("+object+") is not an iterable object");
		}
		// the elements in iteration order, as CollectionDeserialiser reads them back
		Struct ret=new Struct();
		for (Object element : (Iterable<?>)object)
			ret.add(SExpression.fromObject(element));
		return ret;
	}

}
