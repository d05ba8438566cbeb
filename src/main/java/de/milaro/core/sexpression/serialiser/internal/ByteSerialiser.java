/*
 * Parses byte values from token atoms of decimal digits, with an optional leading minus and an
 * optional trailing b, and writes them back with Byte.toString; the token null stands for a null
 * value.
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

class ByteSerialiser implements Serialiser<Byte>, Deserialiser<Byte> {
	
	/**
	 * The digits accepted after the optional sign; letters, plus signs and inner minus signs are
	 * rejected.
	 */
	private static String allowedCharacters = "0123456789";
	
	@Override
	public Byte deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		if (!(toclass.equalsClass(Byte.class) || toclass.equalsClass(Byte.TYPE)))
			throw new DeserialisableException(exp, "cannot convert to classes other than byte");
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token) {
			
			byte[] data = ((Atom) exp).getData();
			
			if (data.length == 0)
				throw new DeserialisableException(exp, "empty data");
			
			int ip = 0;
			
			StringBuffer buffer = new StringBuffer();
			
			// Only a minus at index 0 is taken as a sign; a minus anywhere else fails the digit
			// check.
			if (data[ip] == '-') {
				buffer.append("-");
				ip++;
			}
			
			for (; ip < data.length; ip++) {
				//ignore the 'b' at last position
				if (ip == data.length - 1 && data[ip] == 'b')
					break;
				if (allowedCharacters.indexOf(data[ip]) >= 0)
					buffer.appendCodePoint(data[ip]);
				else {
					throw new DeserialisableException(exp, "illegal character at position " + ip);
				}
			}
			String string = buffer.toString();
			byte ret;
			try {
				// parseByte enforces the range -128..127, so "200" throws here and is rewrapped. A
				// lone "b" leaves an empty string, which also fails here.
				ret = Byte.parseByte(string);
			} catch (NumberFormatException nfe) {
				throw new DeserialisableException(exp, nfe, "error while converting to Number");
			}
			return ret;
		}
		else
			throw new DeserialisableException(exp, "SExpression is no token atom");
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom(new byte[] { 'n', 'u', 'l', 'l' }, Encoding.Token);
		if (object.getClass() != Byte.class)
			throw new IllegalArgumentException("The passed object (" + object + ") is not a byte");
		return new Atom(object.toString());
		
	}
	
}
