/*
 * Maps Boolean and boolean values to the token atoms true and false and back, with the token null
 * standing for a null value.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Atom.Encoding;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpression.Type;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.util.Hashtable;

class BooleanSerialiser implements Serialiser<Boolean>, Deserialiser<Boolean> {
	
	@Override
	public Boolean deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		// The null check runs before the target check, so a null token returns null even when the
		// target is the primitive boolean, and the caller must handle it.
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		if (!(toclass.equalsClass(Boolean.class) || toclass.equalsClass(Boolean.TYPE)))
			throw new DeserialisableException(exp, "cannot convert to classes other than boolean");
		
		// Only a token atom is accepted; any other encoding or expression type, or a token other
		// than true, false or null, raises DeserialisableException.
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token) {
			
			Atom e = (Atom) exp;
			
			if (e.equalsUTF8String("true"))
				return true;
			else if (e.equalsUTF8String("false"))
				return false;
			else
				throw new DeserialisableException(exp, "SExpression neither true nor false");
			
		}
		else
			throw new DeserialisableException(exp, "SExpression is no token atom");
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom(new byte[] { 'n', 'u', 'l', 'l' }, Encoding.Token);
		if (object.getClass() != Boolean.class)
			throw new IllegalArgumentException("The passed object (" + object + ") is not a boolean");
		// Boolean.toString gives exactly true or false, the two words the deserialiser accepts.
		return new Atom(object.toString());
		
	}
	
}
