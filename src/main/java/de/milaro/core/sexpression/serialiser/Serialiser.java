package de.milaro.core.sexpression.serialiser;

import de.milaro.core.sexpression.SExpression;

/**
 * Turns an object of the handled type into an S-expression.
 */
public interface Serialiser<T> {

  /**
   * Serialises an object into an S-Expression.
   *
   * @param closure
   *          the object
   * @return an s-expression
   */
  public SExpression serialise(Object closure);

}
