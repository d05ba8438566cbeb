package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.util.Hashtable;

class IntegerSerialiser implements Serialiser<Integer>, Deserialiser<Integer> {
	/**
	 * Digits only, with no plus sign, space or decimal point. A leading minus is handled
	 * separately below.
	 */
	private static String allowedCharacters="0123456789";


	@Override
	public Integer deserialise(SExpression exp, GClass toclass,Hashtable<String, Object> idmap)
			throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType()==SExpression.Type.Atom) &&
				(((Atom)exp).getEncoding()==Atom.Encoding.Token) &&
				(((Atom)exp).equalsUTF8String("null")))
			return null;				
		// accept only integer class as destination
		if ((!toclass.equalsClass(Integer.class)) &&
				(!toclass.equalsClass(Integer.TYPE)))
			throw new DeserialisableException(exp, "cannot convert to classes other than integer");
		// we deserialise tokens only (not quoted or base64, just raw tokens)
		if ((exp.getType()!=SExpression.Type.Atom) ||
				(((Atom)exp).getEncoding()!=Atom.Encoding.Token))
			throw new DeserialisableException(exp,"SExpression is no token atom");
		byte[] data=((Atom)exp).getData();
		// data must not be empty
		if (data.length==0)
			throw new DeserialisableException(exp,"empty data");
		int ip=0;
		// check first character
		StringBuffer buffer=new StringBuffer();
		// Only one leading minus is taken. A second one fails the character check below.
		if (data[ip]=='-') {
			buffer.append("-");
			ip++;
		}
		// go through all characters, they must be in the allowed characters array
		while (ip<data.length) {
			// Each byte is widened to an int. Bytes above 127 are negative and never found, so
			// non-ASCII input is rejected. The reported position is a byte index counted from 0,
			// the minus included.
			if (allowedCharacters.indexOf(data[ip])<0)
				throw new DeserialisableException(exp,"illegal character at position "+ip);
			buffer.appendCodePoint(data[ip]);
			ip++;
		}
		// ok, generate number
		String string=buffer.toString();
		int ret;
		try {
			// This still fails for a lone minus, which leaves just "-", and for values outside the
			// int range such as 2147483648. Leading zeros pass, so 007 gives 7.
			ret=Integer.parseInt(string);
		} catch (NumberFormatException nfe) {
			throw new DeserialisableException(exp,nfe,"error while converting to Number");
		}
		return ret;
	}

	/**
	 * Writes the decimal form from toString, which the digit check above reads back, minus sign
	 * included.
	 */
	@Override
	public SExpression serialise(Object object) {
		// check for null
		if (object==null)
			return new Atom(new byte[] { 'n','u','l','l' },Atom.Encoding.Token);
		// make sure we have an Integer and not something else
		if (object.getClass()!=Integer.class)
			throw new IllegalArgumentException("The passed object ("+object+") is not an integer");
		// convert integer directly to a token atom
		return new Atom(object.toString());
	}

}
