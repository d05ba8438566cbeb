package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.util.Hashtable;

class DoubleSerialiser implements Serialiser<Double>, Deserialiser<Double> {

	/**
	 * Reads a token atom as a double. The null token gives null before the target class is
	 * checked.
	 */
	@Override
	public Double deserialise(SExpression exp, GClass toclass,Hashtable<String, Object> idmap)
			throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType()==SExpression.Type.Atom) &&
				(((Atom)exp).getEncoding()==Atom.Encoding.Token) &&
				(((Atom)exp).equalsUTF8String("null")))
			return null;
		// accept only double class as destination
		if ((!toclass.equalsClass(Double.class)) &&
				(!toclass.equalsClass(Double.TYPE)))
			throw new DeserialisableException(exp, "cannot convert to classes other than double");
		// we deserialise tokens only (not quoted or base64, just raw tokens)
		if ((exp.getType()!=SExpression.Type.Atom) ||
				(((Atom)exp).getEncoding()!=Atom.Encoding.Token))
			throw new DeserialisableException(exp,"SExpression is no token atom");
		try {
			// parseDouble also accepts NaN, Infinity, 1e3 and a trailing d or f, so every form
			// that serialise writes reads back.
			return Double.parseDouble(((Atom)exp).getUTF8Data());
		} catch (NumberFormatException nfe) {
			throw new DeserialisableException(exp,nfe,"error while converting to Number");
		}
	}

	@Override
	public SExpression serialise(Object object) {
		// check for null
		if (object==null)
			return new Atom(new byte[] { 'n','u','l','l' },Atom.Encoding.Token);
		// make sure we have a Double and not something else
		if (object.getClass()!=Double.class)
			throw new IllegalArgumentException("The passed object ("+object+") is not a double");
		// a whole value is written without fraction, e.g. 12 instead of 12.0
		double value=(Double)object;
		// Example: 12.0 becomes 12, while 2.5 goes to toString. Past the long range the cast
		// saturates, so 1e19 fails this test and is written as 1.0E19. NaN and the infinities also
		// fall through to toString.
		if (value==(long)value)
			return new Atom(Long.toString((long)value));
		return new Atom(object.toString());
	}

}
