/*
 * Static helpers convert S-expressions into Java objects and back, and dispatch S-expression
 * method calls against the methods of an ObjectDescriptor. deserialiseObject strips the optional
 * ":parseAs" and ":forceClass" modifiers, picks the effective class and hands the remaining
 * expression to the Deserialiser that ClassSerialiserMap returns for that class. The
 * serialiseObject overloads do the reverse through a Serialiser, and can wrap the result in
 * ":parseAs" when the runtime class differs from the intended one, so deserialiseObject can read
 * it back. invokeObjectMethod tries each method descriptor in turn, deserialises the arguments
 * with deserialiseObject and returns the first successful result as a MethodReturnValue. Name
 * mismatches and mismatch exceptions let the search go on, while MethodInvocationException stops
 * it. The idmap is passed unchanged into every deserialiser call.
 */
package de.milaro.core.sexpression.serialiser;

import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.internal.ClassSerialiserMap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class SerialiserHelper {

  /**
   * Accepts (:parseAs Class exp) or (:forceClass Class exp), and five-element forms that use both
   * modifiers in either order. Any other shape, such as a four-element struct or one headed by
   * another atom, is deserialised as it stands. Example: (:parseAs java.lang.Integer 5) with
   * toClass Number checks compatibility, then deserialises 5 with the Integer deserialiser.
   */
  @SuppressWarnings("unchecked")
  public static Object deserialiseObject(SExpression exp, GClass toClass, Hashtable<String, Object> idmap) throws Deserialiser.DeserialisableException {
    // asClass stays null unless ":parseAs" appears; when set, it replaces toClass both for the
    // deserialiser lookup and as the class passed to it.
    GClass asClass = null;
    SExpression expToProcess = exp;
    if (exp.getType() == SExpression.Type.Struct) {
      int len = ((Struct) exp).getNumberOfSubExpressions();
      // Only lengths 3 (one modifier) and 5 (two modifiers) can carry modifiers, so a four-element
      // struct that starts with ":parseAs" is treated as plain data.
      if (len == 3 || len == 5) {
        if (((Struct) exp).getSubExpression(0).getType() == SExpression.Type.Atom) {
          Atom at = (Atom) ((Struct) exp).getSubExpression(0);
          // The atom must be token-encoded, so a quoted ":parseAs" is data and not a modifier.
          if (at.getEncoding() == Atom.Encoding.Token && at.equalsUTF8String(":parseAs")) {
            asClass = asClass(((Struct) exp).getSubExpression(1));
            if (len == 3) {
              expToProcess = ((Struct) exp).getSubExpression(2);
            } else {
              if (((Struct) exp).getSubExpression(2).getType() == SExpression.Type.Atom) {
                at = (Atom) ((Struct) exp).getSubExpression(2);
                if (at.getEncoding() == Atom.Encoding.Token && at.equalsUTF8String(":forceClass")) {
                  // forceClass only validates: it throws on a mismatch, and the class used stays
                  // toClass unless ":parseAs" also applies.
                  forceClass(((Struct) exp).getSubExpression(3), toClass);
                  expToProcess = ((Struct) exp).getSubExpression(4);
                } else {
                  throw new Deserialiser.DeserialisableException(exp, "invalid second modifier after ':parseAs', modifier ':forceClass' expected");
                }
              } else {
                throw new Deserialiser.DeserialisableException(exp, "invalid second modifier after ':parseAs'");
              }
            }
          } else if (at.getEncoding() == Atom.Encoding.Token && at.equalsUTF8String(":forceClass")) {
            forceClass(((Struct) exp).getSubExpression(1), toClass);
            if (len == 3) {
              expToProcess = ((Struct) exp).getSubExpression(2);
            } else {
              if (((Struct) exp).getSubExpression(2).getType() == SExpression.Type.Atom) {
                at = (Atom) ((Struct) exp).getSubExpression(2);
                if (at.getEncoding() == Atom.Encoding.Token && at.equalsUTF8String(":parseAs")) {
                  asClass = asClass(((Struct) exp).getSubExpression(3));
                  expToProcess = ((Struct) exp).getSubExpression(4);
                } else {
                  throw new Deserialiser.DeserialisableException(exp, "invalid second modifier after ':forceClass', modifier ':parseAs' expected");
                }
              } else {
                throw new Deserialiser.DeserialisableException(exp, "invalid second modifier after ':forceClass'");
              }
            }
          }
        }
      }
    }
    // Compatibility is checked before the proxy override below. Example: toClass int with
    // ":parseAs java.lang.Integer" passes through classEquals, even though
    // int.class.isAssignableFrom(Integer.class) is false.
    if (asClass != null && !isAssignable(toClass, asClass)) {
      throw new Deserialiser.DeserialisableException(exp, "modifier ':parseAs': specified class is not compatible with the parameter class");
    }
    // A six-element struct headed by the atom ":proxy" always goes to the Proxy deserialiser,
    // overriding both toClass and any ":parseAs" class, and is never checked against toClass.
    if (expToProcess.getType() == SExpression.Type.Struct && ((Struct) expToProcess).getNumberOfSubExpressions() == 6 && ((Struct) expToProcess).getSubExpression(0).getType() == SExpression.Type.Atom &&
        ((Atom) ((Struct) expToProcess).getSubExpression(0)).equalsUTF8String(":proxy")) {
      // proxy. hard-coded!
      asClass = GClass.fromClass(Proxy.class);
    }
    Deserialiser<?> deser = ClassSerialiserMap.getDeserialiser(asClass == null ? toClass : asClass);
    return deser.deserialise(expToProcess, asClass == null ? toClass : asClass, idmap);
  }

  /**
   * Only base classes are compared, so type arguments are ignored. classEquals lets a primitive
   * and its wrapper match in either direction.
   */
  private static boolean isAssignable(GClass target, GClass source) {
    Class<?> targetBase = target.getBaseClass();
    Class<?> sourceBase = source.getBaseClass();
    return targetBase.isAssignableFrom(sourceBase) || classEquals(targetBase, sourceBase);
  }

  /**
   * Resolves a token atom with GClass.fromString, and keeps ClassNotFoundException as the cause so
   * the failing name stays visible.
   */
  private static GClass asClass(SExpression exp) throws Deserialiser.DeserialisableException {
    if (exp.getType() == SExpression.Type.Atom && ((Atom) exp).getEncoding() == Atom.Encoding.Token) {
      try {
        return GClass.fromString(((Atom) exp).getUTF8Data());
      } catch (ClassNotFoundException e) {
        throw new Deserialiser.DeserialisableException(exp, e, "modifier ':parseAs': specified class not found");
      }
    } else {
      throw new Deserialiser.DeserialisableException(exp, "modifier ':parseAs' requires an token as value");
    }
  }

  /**
   * Compares the toString forms of the named class and the target class; unlike ':parseAs', it
   * makes no assignability or primitive/wrapper check.
   */
  private static void forceClass(SExpression exp, GClass toclass) throws Deserialiser.DeserialisableException {
    if (exp.getType() == SExpression.Type.Atom && ((Atom) exp).getEncoding() == Atom.Encoding.Token) {
      try {
        GClass temp = GClass.fromString(((Atom) exp).getUTF8Data());
        if (!temp.toString().equals(toclass.toString())) {
          throw new Deserialiser.DeserialisableException(exp, "modifier ':forceClass': specified class does not match to the parameter class");
        }
      } catch (ClassNotFoundException e) {
        throw new Deserialiser.DeserialisableException(exp, e, "modifier ':forceClass': specified class not found");
      }
    } else {
      throw new Deserialiser.DeserialisableException(exp, "modifier ':forceClass' requires an token as value");
    }
  }

  /**
   * Holds an invocation result together with the method's declared return type and the optional
   * class from a ':forceClass' call wrapper; serialisation of the result happens later, in
   * toSExpression.
   */
  public static class MethodReturnValue {

    private Object object;

    private GClass intendedClass;
    private GClass forcedClass;

    public Object getObject() {
      return object;
    }

    public MethodReturnValue(Object object, GClass intendedClass, GClass forcedClass) {
      this.object = object;
      this.intendedClass = intendedClass;
      this.forcedClass = forcedClass;
    }

    /**
     * Returns null only when intendedClass is a GParameterized whose base class is void; every
     * other case is serialised.
     */
    public SExpression toSExpression(boolean enableModifiers) {
      // void methods have no return value to serialise
      if (!(intendedClass instanceof GParameterized) || ((GParameterized) intendedClass).getBaseClass() != void.class) {
        return serialiseObject(object, intendedClass, forcedClass, enableModifiers);
      } else {
        return null;
      }
    }

  }

  /**
   * Signals a malformed call or a failed invocation. invokeObjectMethod does not catch it, so
   * unlike MethodNotMatchingException it ends the search over descriptors.
   */
  public static class MethodInvocationException extends Exception {
    private static final long serialVersionUID = -6453148042515598559L;

    public MethodInvocationException(String message) {
      super(message);
    }

    public MethodInvocationException(String message, Throwable cause) {
      super(message, cause);
    }

    @SuppressWarnings("unchecked")
    public SExpression toSExpression() {
      // When the invoked method itself threw, the error struct carries that exception's class
      // name, message and serialised form; any other cause yields only the message.
      if (getCause() != null && getCause() instanceof InvocationTargetException) {
        InvocationTargetException e = (InvocationTargetException) getCause();
        return new Struct(
            new Atom(":error"),
            new Atom(e.getCause().getClass().getCanonicalName()),
            SExpression.fromObject(e.getCause().getMessage()),
            SerialiserHelper.serialiseObject(e.getCause())
            );
      } else {
        // Produces a two-element struct: a token ":error" followed by the quoted message.
        return new Struct(
            new Atom(":error", Atom.Encoding.Token),
            new Atom(getMessage(), Atom.Encoding.Quoted)
            );
      }
    }
  }

  /**
   * Carries either one reason for each descriptor whose name matched but whose call failed, or
   * just a message when no descriptor had the name.
   */
  public static class NoMatchingMethodFoundException extends Exception implements Serialisable {
    private MethodNotMatchingException[] exceptions;

    private static final long serialVersionUID = -5026723035886914686L;

    /**
     * Copies the list into an array so later changes to the list don't reach the exception; this
     * constructor sets no message, so getMessage() returns null.
     */
    public NoMatchingMethodFoundException(List<MethodNotMatchingException> exlist) {
      this.exceptions = new MethodNotMatchingException[exlist.size()];
      for (int i = 0; i < exlist.size(); i++) {
        this.exceptions[i] = exlist.get(i);
      }
    }

    public NoMatchingMethodFoundException(String message) {
      super(message);
      exceptions = null;
    }

    public MethodNotMatchingException[] getDeserialisationExceptions() {
      return exceptions;
    }

    @SuppressWarnings("unchecked")
    public SExpression toSExpression() {
      // getMessage() is null for the list constructor, so an empty quoted atom stands in. The last
      // element is produced by the serialiser that ClassSerialiserMap registers for this class.
      return new Struct(
          new Atom(":error"),
          new Atom(NoMatchingMethodFoundException.class.getCanonicalName()),
          new Atom(getMessage() == null ? "" : getMessage(), Atom.Encoding.Quoted),
          serialiseObject(this));
    }

    @SuppressWarnings("unchecked")
    @Override
    public SExpression serialise() {
      // In the message-only case the result is a single quoted atom and not a struct.
      if (exceptions == null) {
        return new Atom(getMessage(), Atom.Encoding.Quoted);
      }

      Struct s = new Struct();
      // Each mismatch becomes its quoted message, or a (message cause) pair when it has a cause,
      // such as the DeserialisableException of a failed parameter.
      for (MethodNotMatchingException e : exceptions) {
        if (e.getCause() == null) {
          s.add(new Atom(e.getMessage(), Atom.Encoding.Quoted));
        } else {
          s.add(new Struct(
              new Atom(e.getMessage(), Atom.Encoding.Quoted),
              SerialiserHelper.serialiseObject(e.getCause())
              ));
        }
      }

      return s;
    }
  }

  /**
   * Raised when a descriptor's name matches but the argument count or an argument's
   * deserialisation does not; the caller collects it and tries the next descriptor.
   */
  public static class MethodNotMatchingException extends Exception {
    private static final long serialVersionUID = -3920215282057460532L;

    public MethodNotMatchingException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * An optional three-element wrapper (:forceClass Class call) names a class that is resolved but
   * not checked here; it is only used when the result is serialised. Descriptors are tried in the
   * order getMethodDescriptors returns them, and the first non-null result wins, so that order
   * decides between overloads that both fit.
   */
  public static MethodReturnValue invokeObjectMethod(ObjectDescriptor objectDescriptor, SExpression methodCall, Hashtable<String, Object> idmap) throws MethodInvocationException, NoMatchingMethodFoundException {
    GClass forceclass = null;
    SExpression expToProcess = methodCall;
    if (methodCall.getType() == SExpression.Type.Struct && ((Struct) methodCall).getNumberOfSubExpressions() == 3 && ((Struct) methodCall).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom) ((Struct) methodCall).getSubExpression(0)).getEncoding() == Atom.Encoding.Token && ((Atom) ((Struct) methodCall).getSubExpression(0)).equalsUTF8String(":forceClass")) {
      if (((Struct) methodCall).getSubExpression(1).getType() == SExpression.Type.Atom && ((Atom) ((Struct) methodCall).getSubExpression(1)).getEncoding() == Atom.Encoding.Token) {
        try {
          forceclass = GClass.fromString(((Atom) ((Struct) methodCall).getSubExpression(1)).getUTF8Data());
        } catch (ClassNotFoundException e) {
          throw new MethodInvocationException(":forceClass modifier - specified class not found");
        }
      } else {
        throw new MethodInvocationException(":forceClass modifier requires token atom as parameter");
      }
      expToProcess = ((Struct) methodCall).getSubExpression(2);
    }

    ArrayList<MethodNotMatchingException> exlist = new ArrayList<MethodNotMatchingException>();
    for (MethodDescriptor methodDescriptor : objectDescriptor.getMethodDescriptors()) {
      MethodReturnValue mrv;
      try {
        mrv = invokeObjectMethod(methodDescriptor, expToProcess, forceclass, idmap);
      } catch (MethodNotMatchingException e) {
        mrv = null;
        exlist.add(e);
      }
      if (mrv != null) {
        return mrv;
      }
    }
    // An empty list means no descriptor had the called name, and the message then quotes the whole
    // call, wrapper included.
    if (exlist.isEmpty()) {
      throw new NoMatchingMethodFoundException("no method matching \"" + methodCall + "\" found");
    } else {
      throw new NoMatchingMethodFoundException(exlist);
    }
  }

  /**
   * Returns null when the name differs, throws MethodNotMatchingException when the count or an
   * argument does not fit, and throws MethodInvocationException when the expression is malformed
   * or the invocation fails.
   */
  private static MethodReturnValue invokeObjectMethod(MethodDescriptor methodDescriptor, SExpression exp, GClass forcedClass, Hashtable<String, Object> idmap) throws MethodInvocationException, MethodNotMatchingException {
    // A bare atom is a zero-argument call, and its name is compared exactly as given, without the
    // "!" setter shorthand.
    if (exp.getType() == SExpression.Type.Atom) {
      String methodName = ((Atom) exp).getUTF8Data();

      // matches the method name?
      if (!methodName.equals(methodDescriptor.getName())) {
        return null;
      }

      // matches the number of parameters?
      if (methodDescriptor.getArgumentCount() != 0) {
        throw new MethodNotMatchingException("number of parameters not matching in " + methodDescriptor.toString(), null);
      }

    } else if (exp.getType() == SExpression.Type.Struct) {

      // no empty method invocation
      if (((Struct) exp).getNumberOfSubExpressions() == 0) {
        throw new MethodInvocationException("S-Expression Struct is empty");
      }

      // method name as atom
      if (((Struct) exp).getSubExpression(0).getType() != SExpression.Type.Atom) {
        throw new MethodInvocationException("method name is not an Atom");
      }

      String methodName = ((Atom) ((Struct) exp).getSubExpression(0)).getUTF8Data();
      // "!name" is shorthand for the setter "setname"
      if (methodName.startsWith("!")) {
        methodName = "set" + methodName.substring(1);
      }

      // matches the method name?
      if (!methodName.equals(methodDescriptor.getName())) {
        return null;
      }

      // matches the number of parameters?
      if (((Struct) exp).getNumberOfSubExpressions() != methodDescriptor.getArgumentCount() + 1) {
        throw new MethodNotMatchingException("number of parameters not matching in " + methodDescriptor.toString(), null);
      }

    } else {
      throw new MethodInvocationException("S-Expression neither Atom nor Struct");
    }

    // For the atom form the count is 0, so the loop never runs and the cast to Struct below is
    // never reached for an atom.
    Object[] arguments = new Object[methodDescriptor.getArgumentCount()];

    // deserialise arguments
    for (int i = 0; i < methodDescriptor.getArgumentCount(); ++i) {
      GClass paraType = methodDescriptor.getParameterType(i);
      try {
        // Subexpression 0 is the method name, so parameter i is read from position i + 1. A
        // failure becomes a mismatch, so another overload with the same name can still be tried.
        arguments[i] = deserialiseObject(((Struct) exp).getSubExpression(i + 1), paraType, idmap);
      } catch (Deserialiser.DeserialisableException e) {
        throw new MethodNotMatchingException("parameter " + (i + 1) + " of " + methodDescriptor.toString(), e);
      }
    }

    Object result;

    // invoke method
    try {
      // Invocation failures are wrapped as MethodInvocationException, so they end the search and
      // are not treated as a mismatch.
      result = methodDescriptor.invoke(arguments);
    } catch (IllegalArgumentException e) {
      throw new MethodInvocationException("IllegalArgumentException while invoking method", e);
    } catch (IllegalAccessException e) {
      throw new MethodInvocationException("IllegalAccessException while invoking method", e);
    } catch (InvocationTargetException e) {
      throw new MethodInvocationException("InvocationTargetException while invoking method", e);
    }

    // The declared return type is kept so that toSExpression can detect void methods and decide
    // whether the result needs a ':parseAs' wrapper.
    return new MethodReturnValue(result, methodDescriptor.getReturnType(), forcedClass);

  }

  /**
   * A null object becomes the atom "null"; otherwise the serialiser is chosen by the object's
   * runtime class.
   */
  @SuppressWarnings("unchecked")
  public static SExpression serialiseObject(Object object) {
    if (object == null) {
      return new Atom("null");
    }
    Serialiser<?> ser = ClassSerialiserMap.getSerialiser(GClass.fromClass(object.getClass()));
    return ser.serialise(object);
  }

  @SuppressWarnings("unchecked")
  public static SExpression serialiseObject(Object object, GClass intendedClass, GClass forcedClass, boolean enableModifiers) {
    // A forced class skips both the null handling and the modifiers: the forced class's serialiser
    // receives the object as it is, even when it is null.
    if (forcedClass != null) {
      Serialiser<?> ser = ClassSerialiserMap.getSerialiser(forcedClass);
      return ser.serialise(object);
    }
    SExpression ret = serialiseObject(object);
    // Wraps the result when the runtime class differs from the intended base class. Example: a
    // method declared to return Number that returns an Integer yields (:parseAs java.lang.Integer
    // <serialised>). An Integer from an int method is not wrapped, because classEquals pairs them.
    if (enableModifiers && object != null && !classEquals(object.getClass(), intendedClass.getBaseClass())) {
      ret = new Struct(new Atom(":parseAs"), new Atom(object.getClass().getName()), ret);
    }
    return ret;
  }

  /**
   * The first branch swaps the arguments so that a primitive is always checked first, which makes
   * the match symmetric. Example: classEquals(Integer.class, int.class) swaps to (int, Integer)
   * and returns true, while two different wrappers, or a primitive and the wrong wrapper, return
   * false.
   */
  public static boolean classEquals(Class<?> c1, Class<?> c2) {
    if (!c1.isPrimitive() && c2.isPrimitive()) {
      return classEquals(c2, c1);
    } else if (c1 == c2) {
      return true;
    } else if (c1 == byte.class && c2 == Byte.class) {
      return true;
    } else if (c1 == short.class && c2 == Short.class) {
      return true;
    } else if (c1 == int.class && c2 == Integer.class) {
      return true;
    } else if (c1 == long.class && c2 == Long.class) {
      return true;
    } else if (c1 == char.class && c2 == Character.class) {
      return true;
    } else if (c1 == float.class && c2 == Float.class) {
      return true;
    } else if (c1 == double.class && c2 == Double.class) {
      return true;
    } else if (c1 == boolean.class && c2 == Boolean.class) {
      return true;
    } else {
      return false;
    }
  }

}
