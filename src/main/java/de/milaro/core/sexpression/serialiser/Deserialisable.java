/*
 * Declares a marker interface that holds a runtime-retained annotation, which can be placed on
 * methods to flag them as deserialisation methods.
 */
package de.milaro.core.sexpression.serialiser;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface Deserialisable {

  /**
   * Marks a method as a deserialisation method.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public static @interface DeserialisationMethod {
  }

}
