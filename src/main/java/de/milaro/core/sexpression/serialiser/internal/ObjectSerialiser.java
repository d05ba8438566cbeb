package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.Toolbox;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

class ObjectSerialiser implements Serialiser<Object>,
		Deserialiser<Object> {

	@SuppressWarnings("unchecked")
	@Override
	public Object deserialise(SExpression exp, GClass toclass,
			Hashtable<String, Object> idmap)
			throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType() == SExpression.Type.Atom)
				&& (((Atom) exp).getEncoding() == Atom.Encoding.Token)
				&& (((Atom) exp).equalsUTF8String("null")))
			return null;
		// check ID of object (if it is present)
		byte[] id = null;
		// check SExpression
		int nextindex = 2;
		Object ret = null;
		if (exp.getType() != SExpression.Type.Struct)
			throw new Deserialiser.DeserialisableException(exp,
					"given SExpression is no Struct");
		if (((Struct) exp).getNumberOfSubExpressions() == 0)
			throw new Deserialiser.DeserialisableException(exp,
					"given SExpression Struct is empty");
		SExpression first = ((Struct) exp).getSubExpression(0);
		if ((first.getType() != SExpression.Type.Atom)
				|| (!((Atom) first).equalsUTF8String(":struct")))
			throw new Deserialiser.DeserialisableException(exp,
					"Object struct does not begin with \':struct\' mark");
		// check ID of object (if it is present)
		first = ((Struct) exp).getSubExpression(1);
		// An ID mark is a token starting with '@'. It moves the class to index 2 and the first
		// method to index 3 instead of 2. A struct holding only :struct and the ID refers back to
		// an object already built with the same idmap.
		if ((first.getType() == SExpression.Type.Atom)
				&& (((Atom) first).getEncoding() == Atom.Encoding.Token)
				&& (((Atom) first).getData().length != 0)
				&& (((Atom) first).getData()[0] == '@')) {
			// this is an ID mark
			id = ((Atom) first).getData();
			// if id is the only entry, this object should be in the id map and
			// can be returned directly
			if (((Struct) exp).getNumberOfSubExpressions() == 2) {
				// The key keeps the leading '@', the same form that is stored after construction
				// below.
				if (idmap.containsKey(((Atom) first).getUTF8Data()))
					return idmap.get(((Atom) first).getUTF8Data());
				else
					throw new Deserialiser.DeserialisableException(exp,
							"object id points to not existing object");
			}
			// check for the class and the methods
			nextindex = 3;
			first = ((Struct) exp).getSubExpression(2);
		}
		GClass c = null;
		ArrayList<SExpression> params = new ArrayList<SExpression>();
		// check for class
		if ((first.getType() == SExpression.Type.Atom)
				&&
				(((Atom) first).getEncoding() == Atom.Encoding.Token)
				&&
				(((Atom) first).getData().length != 0)) {
			// class is only defined as name, create class without any
			// generics
			String className = ((Atom) first).getUTF8Data();
			try {
				c = GClass.fromString(className);
			} catch (ClassNotFoundException e) {
				// class name was not found, this is error
				throw new Deserialiser.DeserialisableException(
						exp,
						e,
						"cannot find class for given class name (" + className + ")");
			}
		} else {
			// no valid class, check for the extended structure
			// with some parameters (deserialized)
			if (first.getType() != SExpression.Type.Struct)
				throw new Deserialiser.DeserialisableException(exp,
						"object class is no valid atom or struct");
			if ((((Struct) first).getNumberOfSubExpressions() == 0)
					|| (((Struct) first).getSubExpression(0).getType() != SExpression.Type.Atom))
				throw new Deserialiser.DeserialisableException(exp,
						"object class is no valid atom or struct");
			// ok, this seems to be a valid parameterized construct
			// construct class indicated by first element
			String className = ((Atom) ((Struct) first).getSubExpression(0))
					.getUTF8Data();
			try {
				c = GClass.fromString(className);
			} catch (ClassNotFoundException e) {
				// class name was not found, this is error
				throw new Deserialiser.DeserialisableException(
						exp,
						e,
						"cannot find class for given class name (" + className + ")");
			}
			// create params array
			for (int i = 1; i < ((Struct) first).getNumberOfSubExpressions(); i++) {
				SExpression next = ((Struct) first).getSubExpression(i);
				params.add(next);
			}
		}
		Class<?> baseClass = c.getBaseClass();
		if (baseClass == null)
			throw new Deserialiser.DeserialisableException(exp,
					"cannot handle arrays here");
		Hashtable<TypeVariable<?>, GClass> typevarmap = new Hashtable<TypeVariable<?>, GClass>();
		// copy generic parameters

		if (c instanceof GParameterized) {
			// Type variables are bound by position to the given parameters so that constructor
			// types like T can be resolved. More parameters than the class declares would run past
			// getTypeParameters().
			for (int i = 0; i < ((GParameterized) c).getTypeParameterClass().length; i++)
				typevarmap.put(baseClass.getTypeParameters()[i], (((GParameterized)c).getTypeParameterClass())[i]);
		}
		GClass.fromType(baseClass, typevarmap);
		// search for constructor
		boolean done = false;
		// getConstructors returns no particular order, so when several constructors fit, which one
		// wins is not fixed. Only constructors whose modifiers equal PUBLIC alone and whose
		// parameter count equals the number of class parameters are tried.
		for (Constructor cons : baseClass.getConstructors()) {
			// is this constructor public?
			if (cons.getModifiers() == Modifier.PUBLIC) {
				// try some construction
				Type[] paraTypes=cons.getGenericParameterTypes();
				if (paraTypes.length==params.size()) {
					Object[] paraObjects=new Object[paraTypes.length];
					boolean ok=true;
					int paraIndex=0;
					while (paraIndex<paraTypes.length) {
						// A parameter that cannot be read as this constructor's type rejects only
						// this constructor, and the loop moves on to the next one.
						try {
							paraObjects[paraIndex]=
								SerialiserHelper.deserialiseObject
									(params.get(paraIndex),GClass.fromType(paraTypes[paraIndex], typevarmap),idmap);
						} catch (DeserialisableException e) {
							// we won't handle this, simply continue with next constructor
							ok=false;
							break;
						}
						paraIndex++;
					}
					if (!ok)
						continue;
					// all parameters could be generated, now try to invoke constructor
					try {
						// Once all arguments have been read, any failure of the call itself ends
						// the whole deserialisation; no further constructor is tried.
						ret=cons.newInstance(paraObjects);
						// no problems? object could be created
						done=true;
						break;
					} catch (IllegalArgumentException e) {
						throw new Deserialiser.DeserialisableException(exp, e,
								"cannot create object instance with specified constructor (IllegalArgumentException)");
					} catch (InstantiationException e) {
						throw new Deserialiser.DeserialisableException(exp, e,
								"cannot create object instance with specified constructor (InstantiationException)");
					} catch (IllegalAccessException e) {
						throw new Deserialiser.DeserialisableException(exp, e,
								"cannot create object instance with specified constructor (IllegalAccessException)");
					} catch (InvocationTargetException e) {
						throw new Deserialiser.DeserialisableException(exp, e,
								"cannot create object instance with specified constructor (InvocationTargetException)");
					}
				}
			}
		}
		if (!done)
			throw new Deserialiser.DeserialisableException(exp,
					"cannot find constructor matching the specified arguments");
		// The ID is registered only after the constructor returns. Constructor arguments therefore
		// cannot refer back to this object, but the method calls below can.
		if (id != null)
			idmap.put(Toolbox.toUTF8String(id), ret);
		// now, apply all methods
		ObjectDescriptor od = new ObjectDescriptor(ret, false);
		// Failing method calls are only logged. The object is still returned, with whatever state
		// the successful calls gave it.
		for (int i = nextindex; i < ((Struct) exp).getNumberOfSubExpressions(); i++)
			try {
				SerialiserHelper.invokeObjectMethod(od, ((Struct) exp)
						.getSubExpression(i), idmap);
			} catch (SerialiserHelper.MethodInvocationException e) {
				System.err.println("object deserialization WARNING: ");
				e.printStackTrace();
			} catch (SerialiserHelper.NoMatchingMethodFoundException e) {
				System.err.println("object deserialization WARNING: ");

				e.printStackTrace();
			}
		return ret;
	}

	/**
	 * Needs the id map prepared by generateObjectHashtable. A positive value means the object is
	 * shared and not yet written; a negative value means it was already written.
	 */
	public SExpression serialise(Object object,
			HashMap<Object, Integer> objectmap,
			Hashtable<TypeVariable<?>, GClass> typevarmap) {
		if (object == null)
			return new Atom("null");
		Struct ret = new Struct();
		// generate begin of struct
		ret.add(new Atom(":struct"));
		@SuppressWarnings("unchecked")
		Class c = object.getClass();
		// do we use an object id?
		Integer val = objectmap.get(object);

		// The first occurrence writes the ID and then the full content, and negating the value
		// makes later occurrences stop after the ID. For example, value 3 emits @3 and stores -3,
		// so the next occurrence becomes (:struct @3) only.
		if (val != null) {
			ret.add(new Atom("@"
					+ Integer.toString(Math.abs(val.intValue())),
					Atom.Encoding.Token));
			if (val.intValue() > 0)
				objectmap.put(object, -val.intValue());
		}
		if ((val != null) && (val.intValue() < 0))
			// otherwise we can break here
			return ret;
		// no object id, so add everything else
		// add class type identifier
		ret.add(new Atom(c.getName()));
		// generate Descriptor of object
		ObjectDescriptor od = new ObjectDescriptor(object, false, typevarmap);
		// add every getter method as method name and its arguments
		for (MethodDescriptor md : od.getGetterMethodDescriptors()) {
			// get method name
			String name = md.getGetterName();
			// get return type and serialiser
			GClass retclass = md.getReturnType();
			@SuppressWarnings("unchecked")
			Serialiser ser = ClassSerialiserMap.getSerialiser(retclass);
			try {
				Struct temp = new Struct();
				// The getter runs before anything is added, so a getter that throws is left out
				// completely and only logged.
				Object retval = md.invoke();
				temp.add(new Atom("!" + name));
				// Nested objects use the three-argument overload so they share the id map and type
				// variables. Other serialisers receive only the value.
				if (ser instanceof ObjectSerialiser)
					temp.add(((ObjectSerialiser) ser).serialise(retval,
							objectmap, typevarmap));
				else
					temp.add(ser.serialise(retval));
				ret.add(temp);
			} catch (IllegalAccessException e) {
				System.err.println("error while invoking method "
						+ md.getName() + ": " + e.toString());
			} catch (InvocationTargetException e) {
				System.err.println("error while invoking method "
						+ md.getName() + ": " + e.toString());
			}
		}
		return ret;
	}

	/**
	 * First the whole graph is walked to count references, then only shared objects are kept, and
	 * only then is anything written. Because HashMap is used, objects that are equal by equals
	 * share a single ID.
	 */
	@Override
	public SExpression serialise(Object object) {
		if (object == null)
			return new Atom("null");
		Hashtable<TypeVariable<?>, GClass> tmap = new Hashtable<TypeVariable<?>, GClass>();
		HashMap<Object, Integer> omap = new HashMap<Object, Integer>();
		GClass.fromType(object.getClass(), tmap);
		this.generateObjectHashtable(object, omap, tmap);
		omap = cleanObjectHashtable(omap);
		return this.serialise(object, omap, tmap);
	}

	/**
	 * Keeps only objects seen more than once (positive values); objects used once get no ID at
	 * all.
	 */
	private HashMap<Object, Integer> cleanObjectHashtable(
			HashMap<Object, Integer> omap) {
		HashMap<Object, Integer> ret = new HashMap<Object, Integer>();

		for (Object key : omap.keySet()) {
			int val = omap.get(key).intValue();
			if (val > 0)
				ret.put(key, val);
		}
		return ret;
	}

	/**
	 * A first visit stores a negative id by insertion order: with 2 entries already present, the
	 * new object gets -3. A second visit flips the value to positive to mark the object as shared.
	 * Returning on a known object also stops endless recursion on cycles.
	 */
	private void generateObjectHashtable(Object object,
			HashMap<Object, Integer> objectmap,
			Hashtable<TypeVariable<?>, GClass> typevarmap) {
		if (object == null)
			return;
		@SuppressWarnings("unchecked")
		// generate Descriptor of object
		ObjectDescriptor od = new ObjectDescriptor(object, false, typevarmap);
		if (objectmap.containsKey(object)) {
			int val = objectmap.get(object).intValue();
			if (val < 0)
				objectmap.put(object, -val);
			return;
		}
		// no object id, so add everything else
		objectmap.put(object, -objectmap.size() - 1);
		// walk into every getter that returns a serialisable object
		for (MethodDescriptor md : od.getGetterMethodDescriptors()) {
			Method m = md.getMethod();
			// get return type and serialiser
			GClass retclass = GClass.fromType(m.getGenericReturnType(),
					typevarmap);
			@SuppressWarnings("unchecked")
			Serialiser ser = ClassSerialiserMap.getSerialiser(retclass);
			try {
				// Only values handled by ObjectSerialiser are walked. Objects inside values
				// written by other serialisers are not counted and get no ID.
				if (ser instanceof ObjectSerialiser) {
					Object retval = m.invoke(object);
					this.generateObjectHashtable(retval, objectmap, typevarmap);
				}
			} catch (IllegalAccessException e) {
				System.err.println("error while invoking method "
						+ m.getName() + ": " + e.toString());
			} catch (InvocationTargetException e) {
				System.err.println("error while invoking method "
						+ m.getName() + ": " + e.toString());
			}
		}
	}
}
