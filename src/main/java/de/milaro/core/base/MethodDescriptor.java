/*
 * Describes one public method of the object wrapped by an ObjectDescriptor. The constructor reads
 * help annotations, gives parameters without a name the default "p" plus their index, and decides
 * whether the method is a property getter. invoke runs the method on the described object, and
 * toString builds the signature through the descriptor's type table. compareTo orders descriptors
 * by method name, which ObjectDescriptor uses to sort its lists.
 */
package de.milaro.core.base;

import de.milaro.core.base.gclass.GClass;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Arrays;

/**
 * Describes a method of a described object. See {@link #toString(boolean)}.
 */
public class MethodDescriptor implements Comparable<MethodDescriptor> {

	/**
	 * Read at runtime by the constructor; its text appears in toString(true) above the signature.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface methodHelp {
		String helpText();
	}

	/**
	 * Supplies both the displayed name and the help line for one parameter.
	 */
	@Target(ElementType.PARAMETER)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface parameterHelp {
		String paraName();

		String helpText();
	}

	private ObjectDescriptor objectDescriptor;
	private Method method;

	/**
	 * Property name taken from a getter's name, or null when the method is not treated as a
	 * getter.
	 */
	private String methodGetterName;

	private String methodHelp;

	private String[] argumentName;
	private String[] argumentHelp;

	public MethodDescriptor(ObjectDescriptor objectDescriptor, Method method) {
		this.objectDescriptor = objectDescriptor;
		this.method = method;
		// help texts?
		Annotation ma = method.getAnnotation(methodHelp.class);
		if (ma == null)
			methodHelp = null;
		else
			methodHelp = ((methodHelp) ma).helpText();

		// One entry per parameter, in declaration order, so index i matches parameter i of the
		// method.
		Annotation[][] paraAnnotations = method.getParameterAnnotations();
		String[] paraName = new String[paraAnnotations.length];
		String[] paraHelp = new String[paraAnnotations.length];
		for (int i = 0; i < paraAnnotations.length; i++) {
			// default values:
			paraName[i] = null;
			paraHelp[i] = null;

			for (int j = 0; j < paraAnnotations[i].length; j++) {
				if (paraAnnotations[i][j] instanceof parameterHelp) {
					parameterHelp np = (parameterHelp) paraAnnotations[i][j];
					paraName[i] = np.paraName();
					paraHelp[i] = np.helpText();
				}
			}
			// defaults...
			if (paraName[i] == null)
				paraName[i] = "p" + i;
		}
		argumentName = paraName;
		argumentHelp = paraHelp;

		methodGetterName = null;
		// A method is never a property when it is marked NoProperty, is getClass, or takes any
		// parameter.
		if (!(method.getAnnotation(Annotations.NoProperty.class) == null) || method.getName().equals("getClass") || method.getGenericParameterTypes().length != 0) {
			// don't add this stuff:
			// - method has no property
			// - is a getClass method
			// - is no getter method
		} else {
			// getter method
			if (method.getName().startsWith("get") && method.getName().length() > 3 && Character.isUpperCase(method.getName().charAt(3))) {
				// The prefix is dropped but the case is kept: "getWidth" gives "Width" and
				// "isOpen" gives "Open", while "getter", "get" and "isolate" are not getters
				// because no upper-case letter follows the prefix.
				methodGetterName = method.getName().substring(3);
			} else if (method.getName().startsWith("is") && method.getName().length() > 2 && Character.isUpperCase(method.getName().charAt(2))) {
				methodGetterName = method.getName().substring(2);
			}
		}
	}

	/**
	 * Runs on the object held by the descriptor at call time; errors from reflection or from the
	 * method itself are passed on to the caller.
	 */
	public Object invoke(Object... arguments) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		return method.invoke(objectDescriptor.getObject(), arguments);
	}

	public int getArgumentCount() {
		return method.getParameterTypes().length;
	}

	/**
	 * Prints a help text for this method. Output looks like:
	 * 
	 * <pre>
	 * Method help text (if any).
	 * (methodname p1:type1 p2:type2):returntype
	 *   p1 - Help text for parameter 1
	 * </pre>
	 * 
	 * @param printHelpTexts
	 *            if false, method signature is printed. If true, help texts are added.
	 */
	public String toString(boolean printHelpTexts) {
		StringBuilder sb = new StringBuilder();

		if (printHelpTexts && methodHelp != null)
			sb.append(methodHelp + "\n");

		Type[] paraTypes = method.getGenericParameterTypes();
		sb.append("(");
		sb.append(method.getName());
		// argumentName has one entry per parameter, so paraTypes[i] is the type of the same
		// parameter.
		for (int i = 0; i < argumentName.length; i++) {
			sb.append(" ");
			sb.append(argumentName[i] != null ? argumentName[i] : "?");
			sb.append(":" + objectDescriptor.typeToShortString(paraTypes[i]));
		}
		sb.append("):");
		sb.append(objectDescriptor.typeToShortString(method.getGenericReturnType()));

		// Only parameters with a help text get a line; parameters with only a default name are
		// left out.
		if (printHelpTexts) {
			for (int i = 0; i < argumentName.length; i++)
				if (argumentHelp[i] != null) {
					sb.append("\n  " + argumentName[i] + " - " + argumentHelp[i]);
				}
		}

		return sb.toString();
	}

	/**
	 * Invokes {@link #toString(boolean)} with default parameter "false".
	 */
	@Override
	public String toString() {
		return toString(false);
	}

	public ObjectDescriptor getObjectDescriptor() {
		return objectDescriptor;
	}

	public Method getMethod() {
		return method;
	}

	/**
	 * Returns the name of the method.
	 */
	public String getName() {
		return method.getName();
	}

	/**
	 * Returns true, if this method is a getter method.
	 */
	public boolean isGetter() {
		if (methodGetterName != null)
			return true;
		else
			return false;
	}

	/**
	 * Returns the getter name (without get) or null if not a getter.
	 */
	public String getGetterName() {
		return methodGetterName;
	}

	public String getArgumentName(int index) {
		return argumentName[index];
	}

	public String getArgumentHelp(int index) {
		return argumentHelp[index];
	}

	public GClass getParameterType(int index) {
		return objectDescriptor.typeToClass(method.getGenericParameterTypes()[index]);
	}

	public GClass getReturnType() {
		return objectDescriptor.typeToClass(method.getGenericReturnType());
	}

	/**
	 * Combines the same four fields that equals compares, so equal descriptors hash equally.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(argumentName);
		result = prime * result + Arrays.hashCode(argumentHelp);
		result = prime * result + (method == null ? 0 : method.hashCode());
		result = prime * result + (objectDescriptor == null ? 0 : objectDescriptor.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MethodDescriptor other = (MethodDescriptor) obj;
		if (!Arrays.equals(argumentName, other.argumentName))
			return false;
		if (!Arrays.equals(argumentHelp, other.argumentHelp))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		if (objectDescriptor == null) {
			if (other.objectDescriptor != null)
				return false;
		} else if (!objectDescriptor.equals(other.objectDescriptor))
			return false;
		return true;
	}

	/**
	 * Orders by name only, so overloads of one name compare as 0 even when equals is false.
	 */
	@Override
	public int compareTo(MethodDescriptor other) {
		return getMethod().getName().compareTo(other.getMethod().getName());
	}
}
