package de.milaro.core.sexpression.serialiser;

import de.milaro.core.sexpression.SExpression;

/**
 * Implemented by objects that produce their own S-expression form.
 */
public interface Serialisable {
  /**
   * Serialises the implementer into an S-Expression representation.
   *
   * @return an S-expression
   */
  public SExpression serialise();
}
