package de.milaro.core.sexpression.serialiser;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionWriter;

import java.util.Hashtable;

/**
 * Turns an S-expression into an object of the requested class, resolving references through the
 * shared id map.
 */
public interface Deserialiser<T> {

  /**
   * Thrown when an object could not be deserialised from an S-Expression.
   * Used as the cause of a {@link SerialiserHelper.MethodNotMatchingException}
   * when a method parameter could not be deserialised.
   */
  public class DeserialisableException extends Exception {
    private static final long serialVersionUID = 3212457154169665624L;

    private SExpression exp;

    public DeserialisableException(SExpression exp) {
      this(exp, null, null);
    }

    public DeserialisableException(SExpression exp, Exception exception) {
      this(exp, exception, null);
    }

    public DeserialisableException(SExpression exp, String reason) {
      this(exp, null, reason);
    }

    /**
     * Both the cause and the reason may be null. The reason becomes the exception message.
     */
    public DeserialisableException(SExpression exp, Throwable cause, String reason) {
      super(reason, cause);
      this.exp = exp;
    }

    @Override
    public String toString() {
      // The reason is shown only when a message exists. If the cause is a
      // NoMatchingMethodFoundException, the per-method failures are written out as S-expression
      // text.
      return "Could not unmarshall an object from the given SExpression \""
          + exp
          + "\""
          + (getMessage() != null ? " (Reason: " + getMessage() + ")" : "")
          + (getCause() instanceof SerialiserHelper.NoMatchingMethodFoundException ? new String(
              SExpressionWriter
              .writeSExpression(((SerialiserHelper.NoMatchingMethodFoundException) getCause())
                  .toSExpression())) : "");
    }
  }

  /**
   * Deserialises an S-Expression into an object of the given
   * {@link GClass class}.
   *
   * @param exp
   *          the s-expression
   * @param closureClass
   *          the class to deserialise to
   * @param idmap
   *          the id map
   * @return the deserialised object
   * @throws DeserialisableException
   */
  public abstract T deserialise(SExpression exp, GClass closureClass, Hashtable<String, Object> idmap) throws DeserialisableException;
}
