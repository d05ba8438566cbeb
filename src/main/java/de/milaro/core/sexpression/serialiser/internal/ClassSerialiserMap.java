/*
 * Holds the static registry that picks the serialiser or deserialiser for a type; the static
 * initialiser fills it once and nothing shown here changes it afterwards. Each lookup takes a
 * GClass and tries, in a fixed order, array handling, special interfaces, an exact match on the
 * base class, then broad groups such as collections, maps, arrays and enums, and ends at the
 * Object fallback. The exact match comes before the groups, so a registered class like Integer or
 * byte[] wins over any group it also belongs to.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

public class ClassSerialiserMap {

	// maps classes to their Serialiser instances
	private static Map<Class<?>, Serialiser<?>> class2serialiser;

	// maps classes to their Deserialiser instances
	private static Map<Class<?>, Deserialiser<?>> class2deserialiser;

	static {

		// Hashtable rejects null keys and values, so every registered key and handler must be
		// non-null.
		class2serialiser = new Hashtable<Class<?>, Serialiser<?>>();
		class2deserialiser = new Hashtable<Class<?>, Deserialiser<?>>();

		Serialiser<?> temp;

		/* Now we insert the default serialisers and deserialisers */

		// numbers
		temp = new LongSerialiser();
		// One instance serves both the boxed and the primitive key. The cast to Deserialiser
		// relies on the class implementing both interfaces; a class that did not would fail with
		// ClassCastException during class initialisation.
		class2serialiser.put(Long.class, temp);
		class2serialiser.put(Long.TYPE, temp);
		class2deserialiser.put(Long.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Long.TYPE, (Deserialiser<?>) temp);

		temp = new IntegerSerialiser();
		class2serialiser.put(Integer.class, temp);
		class2serialiser.put(Integer.TYPE, temp);
		class2deserialiser.put(Integer.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Integer.TYPE, (Deserialiser<?>) temp);

		temp = new ShortSerialiser();
		class2serialiser.put(Short.class, temp);
		class2serialiser.put(Short.TYPE, temp);
		class2deserialiser.put(Short.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Short.TYPE, (Deserialiser<?>) temp);

		temp = new ByteSerialiser();
		class2serialiser.put(Byte.class, temp);
		class2serialiser.put(Byte.TYPE, temp);
		class2deserialiser.put(Byte.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Byte.TYPE, (Deserialiser<?>) temp);

		temp = new CharacterSerialiser();
		class2serialiser.put(Character.class, temp);
		class2serialiser.put(Character.TYPE, temp);
		class2deserialiser.put(Character.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Character.TYPE, (Deserialiser<?>) temp);

		temp = new FloatSerialiser();
		class2serialiser.put(Float.class, temp);
		class2serialiser.put(Float.TYPE, temp);
		class2deserialiser.put(Float.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Float.TYPE, (Deserialiser<?>) temp);

		temp = new DoubleSerialiser();
		class2serialiser.put(Double.class, temp);
		class2serialiser.put(Double.TYPE, temp);
		class2deserialiser.put(Double.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Double.TYPE, (Deserialiser<?>) temp);

		temp = new BooleanSerialiser();
		class2serialiser.put(Boolean.class, temp);
		class2serialiser.put(Boolean.TYPE, temp);
		class2deserialiser.put(Boolean.class, (Deserialiser<?>) temp);
		class2deserialiser.put(Boolean.TYPE, (Deserialiser<?>) temp);

		temp = new StringSerialiser();
		class2serialiser.put(String.class, temp);
		class2deserialiser.put(String.class, (Deserialiser<?>) temp);

		// byte array
		temp = new ByteArraySerialiser();
		class2serialiser.put(byte[].class, temp);
		class2deserialiser.put(byte[].class, (Deserialiser<?>) temp);

		// Serialisable and Deserialisable, like Iterable and Collection, are registered under
		// different keys on each side, so only the group checks in the lookup methods reach these
		// handlers.
		class2serialiser.put(Serialisable.class, new SerialisableSerialiser());
		class2deserialiser.put(Deserialisable.class,
				new DeserialisableDeserialiser());

		class2serialiser.put(Iterable.class, new IterableSerialiser());
		class2deserialiser.put(Collection.class,
				new CollectionDeserialiser());

		temp = new ArraySerialiser();
		class2serialiser.put(Object[].class, temp);
		class2deserialiser.put(Object[].class, (Deserialiser<?>) temp);

		// enum

		temp = new EnumSerialiser();
		class2serialiser.put(Enum.class, temp);
		class2deserialiser.put(Enum.class, (Deserialiser<?>) temp);

		// map

		temp = new MapSerialiser();
		class2serialiser.put(Map.class, temp);
		class2deserialiser.put(Map.class, (Deserialiser<?>) temp);

		// class and dynamic proxy implementation

		temp = new ClassSerialiser();
		class2serialiser.put(Class.class, temp);
		class2deserialiser.put(Class.class, (Deserialiser<?>) temp);

		temp = new ProxySerialiser();
		class2serialiser.put(Proxy.class, temp);
		class2deserialiser.put(Proxy.class, (Deserialiser<?>) temp);

		// fallback
		temp = new ObjectSerialiser();
		// The Object entries are the last resort for both lookups, so any class without a closer
		// match lands here.
		class2serialiser.put(Object.class, temp);
		class2deserialiser.put(Object.class, (Deserialiser<?>) temp);
	}

	public static Deserialiser<?> getDeserialiser(GClass key) {

		// A GArray of byte goes to the byte array deserialiser; every other GArray, nested ones
		// included, goes to the general array deserialiser.
		if (key instanceof GArray) {

			if (((GArray) key).getComponentType().equalsClass(Byte.TYPE))
				return class2deserialiser.get(byte[].class);
			else
				return class2deserialiser.get(Object[].class);

		}

		// Every key that is not a GArray is cast to GParameterized, so any other GClass kind makes
		// this line throw ClassCastException.
		Class<?> baseclass = ((GParameterized) key).getBaseClass();

		// subclasses of special types
		if (Proxy.class.isAssignableFrom(baseclass)
				&& class2deserialiser.containsKey(Proxy.class))
			return class2deserialiser.get(Proxy.class);

		if (Deserialisable.class.isAssignableFrom(baseclass)
				&& class2deserialiser.containsKey(Deserialisable.class))
			return class2deserialiser.get(Deserialisable.class);

		// direct class lookup
		if (class2deserialiser.containsKey(baseclass))
			return class2deserialiser.get(baseclass);

		// class group methods
		if (Collection.class.isAssignableFrom(baseclass)
				&& class2deserialiser.containsKey(Collection.class))
			return class2deserialiser.get(Collection.class);

		if (Map.class.isAssignableFrom(baseclass)
				&& class2deserialiser.containsKey(Map.class))
			return class2deserialiser.get(Map.class);

		if (Class.class.isAssignableFrom(baseclass)
				&& class2deserialiser.containsKey(Class.class))
			return class2deserialiser.get(Class.class);

		// An int[] base class has no exact entry, because only byte[] and Object[] are registered,
		// so it reaches the general array handler here.
		if (baseclass.isArray() && class2deserialiser.containsKey(Object[].class))
			return class2deserialiser.get(Object[].class);

		if (baseclass.isEnum() && class2deserialiser.containsKey(Enum.class))
			return class2deserialiser.get(Enum.class);

		// fallback method
		return class2deserialiser.get(Object.class);
	}

	public static Serialiser<?> getSerialiser(GClass key) {

		if (key instanceof GArray) {

			// Unlike getDeserialiser, every GArray, even one of byte, maps to the general array
			// serialiser; the byte array serialiser is reached only by the exact lookup of a
			// byte[] base class.
			return class2serialiser.get(Object[].class);

		}

		Class<?> baseclass = ((GParameterized) key).getBaseClass();

		if (Proxy.class.isAssignableFrom(baseclass)
				&& class2serialiser.containsKey(Proxy.class))
			return class2serialiser.get(Proxy.class);

		// Serialisable is tested before the exact lookup, so a class implementing it uses its own
		// serialisation.
		if (Serialisable.class.isAssignableFrom(baseclass)
				&& class2serialiser.containsKey(Serialisable.class))
			return class2serialiser.get(Serialisable.class);

		// direct class lookup
		if (class2serialiser.containsKey(baseclass))
			return class2serialiser.get(baseclass);

		// class group methods
		if (baseclass.isArray() && class2serialiser.containsKey(Object[].class))
			return class2serialiser.get(Object[].class);

		// Enum comes before Iterable here, so an enum that implements Iterable is serialised as an
		// enum.
		if (baseclass.isEnum() && class2serialiser.containsKey(Enum.class))
			return class2serialiser.get(Enum.class);

		if (Iterable.class.isAssignableFrom(baseclass)
				&& class2serialiser.containsKey(Iterable.class))
			return class2serialiser.get(Iterable.class);

		if (Map.class.isAssignableFrom(baseclass)
				&& class2serialiser.containsKey(Map.class))
			return class2serialiser.get(Map.class);

		if (Class.class.isAssignableFrom(baseclass)
				&& class2serialiser.containsKey(Class.class))
			return class2serialiser.get(Class.class);

		// fallback method
		return class2serialiser.get(Object.class);
	}
}
