/*
 * Converts enum constants to token atoms holding the constant's name, and back. Writing uses
 * name() rather than toString, so the text always matches a declared constant name, and null
 * becomes the token null. Reading first maps the token null to Java null. It then requires an enum
 * as the target class and a token atom, so quoted or base64 atoms are refused.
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

class EnumSerialiser implements Serialiser<Enum<?>>, Deserialiser<Enum<?>> {
	
	@Override
	public Enum<?> deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		Class<?> baseclass = toclass.getBaseClass();
		if (baseclass == null || !baseclass.isEnum())
			throw new DeserialisableException(exp, "cannot convert to classes other than enums");
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token) {
			
			// the name has to match exactly, case included
			String name = ((Atom) exp).getUTF8Data();
			// Linear search with a case-sensitive comparison, so for a token RED only a constant
			// named RED matches and red fails.
			for (Object constant : baseclass.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(name))
					return (Enum<?>) constant;
			}
			throw new DeserialisableException(exp, "no constant " + name + " in " + baseclass.getName());
		}
		else
			throw new DeserialisableException(exp, "SExpression is no token atom");
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom(new byte[] { 'n', 'u', 'l', 'l' }, Encoding.Token);
		if (!(object instanceof Enum))
			throw new IllegalArgumentException("The passed object (" + object + ") is not an enum constant");
		return new Atom(((Enum<?>) object).name());
		
	}
	
}
