/*
 * Wraps an object and describes its public instance methods through MethodDescriptor lists sorted
 * by name. The constructor reads the class help text, resolves the object's type through a table
 * of type variables, and, when observation is enabled, records the single type argument the class
 * gives to Observable. Method descriptors call back into typeToClass and typeToShortString, so all
 * of them resolve types through this one table.
 */
package de.milaro.core.base;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.gclass.GClass;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Similar to how a javabean works, an object descriptor describes a wrapped object and gives access to its public methods.
 */
public class ObjectDescriptor {

	/**
	 * Help text for a class.
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface classHelp {
		String helpText();
	}

	/**
	 * Kept by reference: the three-argument constructor stores the caller's table without copying
	 * it, and every type lookup uses it.
	 */
	private Hashtable<TypeVariable<?>, GClass> typevarmap;

	private Object object;
	private GClass gclass;

	private List<MethodDescriptor> methodDescriptors;
	private List<MethodDescriptor> getterMethodDescriptors;

	/**
	 * Stays null unless observation is enabled and the class yields exactly one Observable type
	 * argument with a non-null base class.
	 */
	private Class<?> observableClass;

	public Class<?> getObservableClass() {
		return observableClass;
	}

	private final String classHelp;

	public ObjectDescriptor(Object object) {
		// Observation is on by default.
		this(object, true, new Hashtable<TypeVariable<?>, GClass>());
	}

	public ObjectDescriptor(Object object, boolean enableObservation) {
		this(object, enableObservation, new Hashtable<TypeVariable<?>, GClass>());
	}

	public ObjectDescriptor(Object object, boolean enableObservation, Hashtable<TypeVariable<?>, GClass> typevarmap) {
		this.object = object;
		this.methodDescriptors = new ArrayList<MethodDescriptor>();
		this.getterMethodDescriptors = new ArrayList<MethodDescriptor>();
		this.observableClass = null;

		this.typevarmap = typevarmap;

		// help text?
		classHelp ca = object.getClass().getAnnotation(classHelp.class);
		if (ca != null)
			this.classHelp = ca.helpText();
		else
			this.classHelp = null;

		gclass = GClass.fromType(object.getClass(), typevarmap);

		// Check for observable:
		if (enableObservation) {
			GClass[] tmp = GClass.getGenericsOf(gclass, Observable.class);

			if (tmp != null && tmp.length == 1) {
				Class<?> obsclass = tmp[0].getBaseClass();
				if (obsclass != null) {
					this.observableClass = obsclass;
				}
			}
		}
		// Runs last, once the object and type table are set, since the descriptors it creates use
		// both.
		initFunctions();
	}

	/**
	 * Get real type from a Type in our generics table.
	 */
	public GClass typeToClass(Type pt) {
		return GClass.fromType(pt, typevarmap);
	}

	public String typeToShortString(Type pt) {
		return GClass.fromType(pt, typevarmap).toString();
	}

	public void initFunctions() {
		Method[] allMethods = object.getClass().getMethods();

		// getMethods lists public methods, including inherited ones; static ones are skipped so
		// that only instance methods are described.
		for (Method m : allMethods) {
			// SKIP
			// - non-public methods
			// - static methods
			if (!Modifier.isPublic(m.getModifiers()) || Modifier.isStatic(m.getModifiers()))
				continue;

			MethodDescriptor methodDescriptor = new MethodDescriptor(this, m);
			methodDescriptors.add(methodDescriptor);

			if (methodDescriptor.isGetter())
				getterMethodDescriptors.add(methodDescriptor);
		}

		// Sorted by method name through MethodDescriptor.compareTo; overloads keep their relative
		// order because this sort is stable.
		Collections.sort(methodDescriptors);
		Collections.sort(getterMethodDescriptors);
	}

	public Object getObject() {
		return object;
	}

	/**
	 * The live list is returned, so changes by the caller affect this descriptor.
	 */
	public List<MethodDescriptor> getMethodDescriptors() {
		return methodDescriptors;
	}

	public List<MethodDescriptor> getGetterMethodDescriptors() {
		return getterMethodDescriptors;
	}

	@Override
	public String toString() {
		return "ObjectDescriptor (" + object + ")";
	}

	public String getClassHelp() {
		return classHelp;
	}
}
