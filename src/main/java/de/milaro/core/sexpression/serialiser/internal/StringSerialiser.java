package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.util.Hashtable;

/**
 * Strings are always written as quoted atoms. The token null therefore means null, while the
 * quoted text "null" stays a string.
 */
class StringSerialiser implements Serialiser<String>, Deserialiser<String> {

	/**
	 * Only quoted atoms are accepted; a plain token is rejected even if its text could be read as
	 * a string.
	 */
	@Override
	public String deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap)
			throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType()==SExpression.Type.Atom) &&
				(((Atom)exp).getEncoding()==Atom.Encoding.Token) &&
				(((Atom)exp).equalsUTF8String("null")))
			return null;				
		// accept only String class as destination
		if (!toclass.equalsClass(String.class))
			throw new DeserialisableException(exp, "cannot convert to classes other than String");
		// we deserialise quoted atoms only
		if ((exp.getType()!=SExpression.Type.Atom) ||
				(((Atom)exp).getEncoding()!=Atom.Encoding.Quoted))
			throw new DeserialisableException(exp,"SExpression is no quoted atom");
		// create string
		return ((Atom)exp).getUTF8Data();
	}

	@Override
	public SExpression serialise(Object object) {
		// check if object is null
		if (object==null)
			return new Atom(new byte[] { 'n','u','l','l' },Atom.Encoding.Token);
		// make sure we have a String and no something else
		if (object.getClass()!=String.class)
			throw new IllegalArgumentException("The passed object ("+object+") is not a string");
		// convert string directly to a quoted atom
		return new Atom((String)object, Atom.Encoding.Quoted);
	}

}
