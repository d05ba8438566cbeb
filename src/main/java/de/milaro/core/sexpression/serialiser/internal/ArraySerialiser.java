/*
 * Converts Java arrays of any component type to and from a struct whose sub-expressions are the
 * elements in index order, with the token atom null standing for a null array. Deserialising finds
 * the component type, sizes a new array from the struct, and hands each element to
 * SerialiserHelper with the same idmap. Serialising reads each element through Array.get, which
 * boxes primitives, and converts it with SExpression.fromObject.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Atom.Encoding;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpression.Type;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.lang.reflect.Array;
import java.util.Hashtable;

class ArraySerialiser implements Serialiser<Object>, Deserialiser<Object> {
	
	@Override
	public Object deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		GClass comptype;
		
		// A GArray carries its component as a GClass; any other target must have an array base
		// class, whose component is wrapped in a GClass built with a fresh empty table.
		if (toclass instanceof GArray) {
			
			comptype = ((GArray) toclass).getComponentType();
			
		}
		else {
			
			Class<?> baseclass = toclass.getBaseClass();
			if (!baseclass.isArray())
				throw new DeserialisableException(exp, "cannot convert to classes other than arrays");
			
			comptype = GClass.fromType(baseclass.getComponentType(), new Hashtable<>());
			
		}
		
		if (exp.getType() != SExpression.Type.Struct) {
			
			throw new DeserialisableException(exp, "SExpression is no struct as needed for array deserialization");
			
		}
		
		// The array is sized once from the struct's count, so an empty struct yields a zero-length
		// array. For comptype GArray of int, javaClass gives int[].class, and ret becomes an
		// int[][].
		Object ret = Array.newInstance(javaClass(comptype), ((Struct) exp).getNumberOfSubExpressions());
		
		int op = 0;
		for (int i = 0; i < ((Struct) exp).getNumberOfSubExpressions(); i++) {
			Object curelem = SerialiserHelper.deserialiseObject(((Struct) exp).getSubExpression(i), comptype, idmap);
			
			// For a primitive component, a null element makes Array.set throw
			// IllegalArgumentException.
			Array.set(ret, op++, curelem);
		}
		
		return ret;
		
	}
	
	/**
	 * A GArray has no base class, so its Java class is the array class of its component's.
	 */
	private static Class<?> javaClass(GClass type) {
		if (type instanceof GArray)
			return Array.newInstance(javaClass(((GArray) type).getComponentType()), 0).getClass();
		return type.getBaseClass();
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom("null");
		
		Class<?> c = object.getClass();
		if (!c.isArray())
			throw new IllegalArgumentException("object is not an array type");
		Struct ret = new Struct();
		
		for (int i = 0; i < Array.getLength(object); i++) {
			
			ret.add(SExpression.fromObject(Array.get(object, i)));
			
		}
		
		return ret;
		
	}
	
}
