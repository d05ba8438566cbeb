package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Serialisable;
import de.milaro.core.sexpression.serialiser.Serialiser;

/**
 * This class only writes; there is no deserialiser here. The object builds its own SExpression
 * through serialise().
 */
class SerialisableSerialiser implements Serialiser<Serialisable> {


	@Override
	public SExpression serialise(Object object) {
		// special case: null is allowed
		if (object==null)
			return new Atom("null");		
		// is object really a serialisable object?
		if (!(object instanceof Serialisable)) {
			throw new IllegalArgumentException("The passed object ("+object+") is not an serializable object");
		}
		// just call the serialisable method of the object
		return ((Serialisable)object).serialise();
	}

}
