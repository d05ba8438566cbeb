/*
 * Gives access to a device of type D, with an availability check.
 */
package de.milaro.core.base;

public interface Device<D> {
	D getDevice();

	boolean isAvailable();
}
