package de.milaro.core.base.gclass;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Stack;

/**
 * Generic class representation with a parser. After serializing (using toString()), it is able to regenerate a valid GClass representation. In contrast to class.getCanonicalName(), it supports
 * generics. If using a class, just use fromClass() and equalsClass().
 * 
 * Other generic access methods are fromType() and getGenericsOf().
 * 
 */
public abstract class GClass {

    /**
     * returns a new GClass representation specifying a given {@link Class}
     * 
     * @param clazz
     *            class to be represented
     * @return new parameterized representation
     */
    public static GClass fromClass(Class<?> clazz) {
        // The class is represented with no type parameters, so a generic class prints as its raw
        // name.
        return new GParameterized(clazz, new GClass[] {});
    }

    /**
     * creates a new GClass representation from a given string as produced by toString(). Classes are loaded via {@link Class#forName(String)}. Implementation: String To Stream to be parsed by
     * {@link #fromString(StringReader)}.
     * 
     * @param typeString
     *            valid GClass string representation
     * @return valid GClass representation matching typeString
     * @throws ClassNotFoundException
     *             if a class is not found or the string is malformed
     */
    public static GClass fromString(String typeString) throws ClassNotFoundException {
        StringReader sr = new StringReader(typeString);
        return fromString(sr);
    }

    /**
     * recursive method, iterating stream string and creation of the GClass representation, called by {@link #fromString(String)}
     * 
     * @param typeStringStream
     *            input stream, in which the {@link #fromString(String)} input string is embedded
     * @return valid GClass representation
     * @throws ClassNotFoundException
     *             if parsing fails
     */
    private static GClass fromString(StringReader typeStringStream) throws ClassNotFoundException {
        try {
            StringBuilder sb = new StringBuilder();
            int cur;
            // mark(0) before each read lets reset() put back exactly the last character read.
            typeStringStream.mark(0);
            cur = typeStringStream.read();

            // A type name ends at '<', '>', '[' or ','; '>' and ',' end a parameter within an
            // enclosing list.
            while (cur != -1 && !(cur == '<' || cur == '>' || cur == '[' || cur == ',')) {
                sb.append((char) cur);
                typeStringStream.mark(0);
                cur = typeStringStream.read();
            }
            // if found special characters, reset to them
            if (cur != -1)
                typeStringStream.reset();

            // Class.forName needs binary names, so nested classes printed by getCanonicalName
            // (Outer.Inner) fail to load here.
            Class<?> c = Class.forName(sb.toString());
            GClass base = new GParameterized(c, new GClass[] {});

            // going into parameterized
            if (cur == '<') {
                // Consumes the '<'; each loop pass parses one parameter and then reads the ',' or
                // '>' after it.
                cur = typeStringStream.read();
                ArrayList<GClass> tmp = new ArrayList<GClass>();
                // reading types
                while (cur != -1 && cur != '>') {
                    // For "java.util.Map<java.lang.String,java.lang.Integer>" this runs twice and
                    // leaves two parameters.
                    tmp.add(fromString(typeStringStream));
                    cur = typeStringStream.read();
                }
                // transforming base class to the parameterized type
                ((GParameterized) base).setTypeParameterClass(tmp.toArray(new GClass[] {}));
            }

            // going into array; the next character is read and put back if it is no '['
            typeStringStream.mark(0);
            cur = typeStringStream.read();
            while (cur == '[') {
                // Each '[' must be followed directly by ']'; anything else ends parsing with
                // ClassNotFoundException.
                if (typeStringStream.read() != ']')
                    throw new ClassNotFoundException("invalid array brackets");

                // Wraps outward, so "X[][]" yields GArray(GArray(X)).
                base = new GArray(base);
                typeStringStream.mark(0);
                cur = typeStringStream.read();
            }
            if (cur != -1)
                typeStringStream.reset();

            return base;
        } catch (IOException e) {
            throw new ClassNotFoundException("StringReader failed", e);
        }
    }

    protected abstract void toStringInternal(StringBuilder sb);

    /**
     * A String representation of the object you want to create; toString() and fromString() are directly related
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        toStringInternal(sb);
        return sb.toString();
    }

    /**
     * Only checks for a parameterized with the given top level class without any looking inside
     * 
     * @param c
     *            a given class
     * @return true, if object is of the given class. Else, false.
     */
    public abstract boolean equalsClass(Class<?> c);

    /**
     * returns the base class in the case of GParameterized, returns null in the case of GArray.
     * 
     * @return base class of the object
     */
    public abstract Class<?> getBaseClass();

    /**
     * this method is not the inverse of {@link #fromType(Type, Hashtable)}, it does behave in a different way. It is finding all the generics of the curtype that are given for a variable with the basetype
     * baseclass. Example curtype=Vector<Integer>, baseclass=List. Then it only walks through the inheritance tree of curtype until it reaches List and returns the generics bound there. Delegates to
     * {@link #getGenericsOf(Type, Class, Hashtable)} by filling the typevarmap.
     * 
     * @param curtype
     *            given variable type (expected to be a GParameterized)
     * @param baseclass
     *            semi-generic class the generics are asked for
     * @return array of GClass, if baseclass is found. Else, null.
     */
    public static GClass[] getGenericsOf(GClass curtype, Class<?> baseclass) {
        // Each type variable of the outer class is bound to the given parameter, or to Object when
        // fewer parameters are given, as for a raw type.
        Hashtable<TypeVariable<?>, GClass> tmap = new Hashtable<TypeVariable<?>, GClass>();
        Class<?> curclass = curtype.getBaseClass();
        // in the case of array
        if (curclass == null) {
            return null;
        }
        // The cast is valid because getBaseClass returned non-null, which only GParameterized
        // does.
        GClass[] actualParameterClasses = ((GParameterized) curtype).getTypeParameterClass();
        for (int i = 0; i < curclass.getTypeParameters().length; i++) {
            tmap.put(curclass.getTypeParameters()[i],
                    (i < actualParameterClasses.length ? actualParameterClasses[i] : GClass.fromClass(Object.class)));
        }

        return getGenericsOf(curclass, baseclass, tmap);
    }

    /**
     * this method is not the inverse of {@link #fromType(Type, Hashtable)}, it does behave in a different way. It is finding all the generics of the curtype that are given for a variable with the basetype
     * baseclass. Example curtype=Vector<Integer>, baseclass=List. Then it only walks through the inheritance tree of curtype until it reaches List and returns the generics bound there.
     * 
     * @param curtype
     *            given variable type
     * @param baseclass
     *            semi-generic class the generics are asked for
     * @param typeVariableMap
     *            current type variable map, that has to be used and advanced
     * @return array of GClass, if baseclass is found. Else, null.
     */
    public static GClass[] getGenericsOf(Type curtype, Class<?> baseclass, Hashtable<TypeVariable<?>, GClass> typeVariableMap) {
        Class<?> curclass;
        if (curtype instanceof ParameterizedType) {
            curclass = (Class<?>) ((ParameterizedType) curtype).getRawType();
            TypeVariable<?>[] typevars = curclass.getTypeParameters();
            Type[] types = ((ParameterizedType) curtype).getActualTypeArguments();
            for (int i = 0; i < typevars.length; i++) {
                // The map is shared across the whole walk, so bindings from a subtype resolve
                // variables used in its supertypes; an argument is resolved on a copy, so the
                // bindings it records leave the walk's own untouched.
                typeVariableMap.put(typevars[i], fromType(types[i], new Hashtable<TypeVariable<?>, GClass>(typeVariableMap)));
            }
        }
        else {
            // case for Class<X>
            if (curtype instanceof Class<?>)
                curclass = (Class<?>) curtype;
            // types not breaking the "graph"
            else
                return null;
        }

        // Reference comparison: the raw class must be exactly baseclass.
        if (curclass == baseclass) {
            TypeVariable<?>[] typevars = curclass.getTypeParameters();
            GClass[] ret = new GClass[typevars.length];
            for (int i = 0; i < typevars.length; i++) {
                // Entries may be null if a variable of baseclass was never bound on the path
                // walked.
                ret[i] = typeVariableMap.get(typevars[i]);
            }

            return ret;
        }

        // The superclass is searched before the interfaces and the first match wins.
        Type superclasstype = curclass.getGenericSuperclass();
        if (superclasstype != null) {
            GClass[] ret = getGenericsOf(superclasstype, baseclass, typeVariableMap);
            if (ret != null) {
                return ret;
            }
        }

        for (Type interfacetype : curclass.getGenericInterfaces()) {
            GClass[] ret = getGenericsOf(interfacetype, baseclass, typeVariableMap);
            if (ret != null) {
                return ret;
            }
        }

        return null;
    }

    /**
     * Generifies the given {@link Type} into a {@link GClass} instance. Type variables found in the typevarmap are replaced by their mapping; other type variables and wildcards are resolved via their
     * upper bound, falling back to the Object GClass. Recursive type variables (e.g. Enum<T extends Enum<T>>) are cut off.
     * 
     * @param type
     *            {@link Type} of the complex structure
     * @param typevarmap
     *            filled typevarmap for type variables known at binding time. please give null if not filled
     * @return a generic class object representing the given type info
     */
    public static GClass fromType(Type type, Hashtable<TypeVariable<?>, GClass> typevarmap) {
        return fromTypeInternal(type, typevarmap, new Stack<TypeVariable<?>>());
    }

    private static GClass fromTypeInternal(Type type, Hashtable<TypeVariable<?>, GClass> typevarmap, Stack<TypeVariable<?>> usedTypeVarStack) {
        // A fresh map is used when none is given; bindings made below then stay local to this
        // call.
        if (typevarmap == null)
            typevarmap = new Hashtable<TypeVariable<?>, GClass>();
        // simple replacement of type variable if it is in the map
        if (type instanceof TypeVariable<?> && typevarmap.containsKey(type))
            return typevarmap.get(type);
        // simple class
        else if (type instanceof Class<?>) {
            return new GParameterized((Class<?>) type, new GClass[] {});
        }
        // parameterized type, defining how the class actually instantiates the class
        else if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type rawtype = pt.getRawType();
            if (!(rawtype instanceof Class<?>))
                throw new IllegalArgumentException("given type no valid parameterized type: raw type " + rawtype + " is no class");
            Class<?> clazz = (Class<?>) rawtype;
            GClass[] typeParameters = new GClass[pt.getActualTypeArguments().length];
            for (int i = 0; i < pt.getActualTypeArguments().length; i++) {
                typeParameters[i] = fromTypeInternal(pt.getActualTypeArguments()[i], typevarmap, usedTypeVarStack);
                // Records the binding so later occurrences of the class's type variable resolve to
                // the same argument.
                typevarmap.put((TypeVariable<?>) clazz.getTypeParameters()[i], typeParameters[i]);
            }

            return new GParameterized(clazz, typeParameters);
        }
        // type variable not in the map
        else if (type instanceof TypeVariable<?>) {
            Type[] upper = ((TypeVariable<?>) type).getBounds();
            // one type bound?
            if (upper.length == 1) {
                // if not already used
                if (!usedTypeVarStack.contains(type)) {
                    usedTypeVarStack.push((TypeVariable<?>) type);
                    GClass ret = fromTypeInternal(upper[0], typevarmap, usedTypeVarStack);
                    usedTypeVarStack.pop();
                    return ret;
                }
                else {
                    Type curtype = upper[0];
                    // getting (primary) lowest upper bound until it is a parameterized or the most generic one, return Object.class
                    while (curtype instanceof WildcardType || curtype instanceof TypeVariable || curtype instanceof GenericArrayType) {
                        while (curtype instanceof WildcardType)
                            curtype = ((WildcardType) curtype).getUpperBounds()[0];
                        while (curtype instanceof TypeVariable)
                            curtype = ((TypeVariable<?>) curtype).getBounds()[0];
                        while (curtype instanceof GenericArrayType)
                            curtype = ((GenericArrayType) curtype).getGenericComponentType();
                    }
                    if (curtype instanceof ParameterizedType) {
                        return fromClass((Class<?>) ((ParameterizedType) curtype).getRawType());
                    }
                    else if (curtype instanceof Class<?>)
                        return fromClass((Class<?>) curtype);
                    else
                        return fromClass(Object.class);
                }
            }
            else
                return fromTypeInternal(Object.class, typevarmap, usedTypeVarStack);
        }
        // wildcard: use its upper bound
        else if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            // one type bound?
            if (upper.length == 1) {
                return fromTypeInternal(upper[0], typevarmap, usedTypeVarStack);
            }
            else
                return fromTypeInternal(Object.class, typevarmap, usedTypeVarStack);
        }
        else if (type instanceof GenericArrayType) {
            return new GArray(fromTypeInternal(((GenericArrayType) type).getGenericComponentType(), typevarmap, usedTypeVarStack));
        }

        // Type only has Class, ParameterizedType, TypeVariable, WildcardType and GenericArrayType
        // as standard subtypes.
        throw new IllegalArgumentException("given type is none of the five subtypes: " + type + " is of class " + type.getClass());
    }
}
