/*
 * Writes a map as a struct of two-element (key value) structs and reads that form back into a map.
 * When writing, keys and values each go through SExpression.fromObject. When reading, they go
 * through SerialiserHelper.deserialiseObject with the key and value generic types of the target,
 * and the same idmap is handed to every entry. The token null maps to Java null in both
 * directions.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Atom.Encoding;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpression.Type;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

class MapSerialiser implements Serialiser<Map<?, ?>>, Deserialiser<Map<?, ?>> {
	
	@SuppressWarnings("unchecked")
	@Override
	public Map<?, ?> deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		Class<?> baseClass = toclass.getBaseClass();
		// The Map type arguments of the target are resolved here; a null result, like a null base
		// class, makes the conversion fail.
		GClass[] types = GClass.getGenericsOf(toclass, Map.class);
		if (baseClass == null || types == null)
			throw new DeserialisableException(exp, "cannot convert to classes other than maps");
		if (exp.getType() != Type.Struct)
			throw new DeserialisableException(exp, "Map SExpression has to be a struct");
		
		Map m;
		try {
			// The target class is created with its no-argument constructor; when that fails, for
			// example for the interface Map itself, a HashMap takes its place.
			m = (Map<?, ?>) baseClass.newInstance();
		} catch (InstantiationException e) {
			m = new HashMap<>();
		} catch (IllegalAccessException e) {
			m = new HashMap<>();
		}
		
		// every entry is a (key value) pair
		for (int i = 0; i < ((Struct) exp).getNumberOfSubExpressions(); i++) {
			SExpression entry = ((Struct) exp).getSubExpression(i);
			// Each entry must be a struct of exactly two sub-expressions, so an entry like (k) or
			// (k v w) is refused together with the whole map.
			if (entry.getType() != Type.Struct || ((Struct) entry).getNumberOfSubExpressions() != 2)
				throw new DeserialisableException(exp, "map entry " + i + " is no (key value) pair");
			// A later entry with an equal key replaces the earlier one, as Map.put does.
			m.put(SerialiserHelper.deserialiseObject(((Struct) entry).getSubExpression(0), types[0], idmap),
					SerialiserHelper.deserialiseObject(((Struct) entry).getSubExpression(1), types[1], idmap));
		}
		
		return m;
		
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom("null");
		if (!(object instanceof Map))
			throw new IllegalArgumentException("The passed object (" + object + ") is not a map");
		Struct ret = new Struct();
		
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
			
			// Entries come out in the iteration order of the map's entrySet.
			ret.add(new Struct(SExpression.fromObject(entry.getKey()), SExpression.fromObject(entry.getValue())));
			
		}
		
		return ret;
		
	}
	
}
