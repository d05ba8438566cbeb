/*
 * Writes a Class object as the name from Class.getName and resolves such a name back with
 * Class.forName; the token null stands for a null class.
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

class ClassSerialiser implements Serialiser<Class<?>>, Deserialiser<Class<?>> {
	
	@Override
	public Class<?> deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		// Only the exact target Class is accepted, not any other GClass.
		if (!toclass.equalsClass(Class.class))
			throw new DeserialisableException(exp, "cannot convert to classes other than Class");
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token) {
			String classString = ((Atom) exp).getUTF8Data();
			
			try {
				
				// Class.forName loads and initialises the named class. An unknown name raises
				// ClassNotFoundException, which becomes a DeserialisableException carrying it as
				// the cause.
				return Class.forName(classString);
				
			} catch (ClassNotFoundException e) {
				throw new DeserialisableException(exp, e, "Class name unknown");
			}
		}
		else
			throw new DeserialisableException(exp, "SExpression is no token atom");
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom("null");
		if (!(object instanceof Class))
			throw new IllegalArgumentException("The passed object (" + object + ") is not a class object");
		return new Atom(((Class<?>) object).getName());
		
	}
	
}
