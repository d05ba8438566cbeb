/*
 * Writes a Character as a three-character token, the value between single quotes, and reads that
 * form back; the token null stands for a null value.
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

class CharacterSerialiser implements Serialiser<Character>, Deserialiser<Character> {
	
	@Override
	public Character deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		if (!toclass.equalsClass(Character.class) && !toclass.equalsClass(Character.TYPE))
			throw new DeserialisableException(exp, "cannot convert to classes other than Character");
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token) {
			
			// The length test applies to the decoded string, so exactly one char must sit between
			// the quotes: "'a'" yields a, while "''" or "'ab'" is rejected.
			String s = ((Atom) exp).getUTF8Data();
			
			if (s.length() == 3 && s.charAt(0) == '\'' && s.charAt(2) == '\'')
				return s.charAt(1);
			else
				throw new DeserialisableException(exp, "malformed UTF-8 encoded character");
		}
		else
			throw new DeserialisableException(exp, "SExpression is no token atom");
		
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom(new byte[] { 'n', 'u', 'l', 'l' }, Encoding.Token);
		if (object.getClass() != Character.class)
			throw new IllegalArgumentException("The passed object (" + object + ") is not a character");
		// Concatenating 'x' gives the text 'x', the form deserialise expects.
		return new Atom("'" + object + "'");
		
	}
	
}
