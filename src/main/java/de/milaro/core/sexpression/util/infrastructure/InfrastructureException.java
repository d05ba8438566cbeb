package de.milaro.core.sexpression.util.infrastructure;

/**
 * Thrown when an infrastructure cannot add, remove or search a device.
 */
public class InfrastructureException extends Exception {
	/**
	 * Kept fixed so that Java serialisation accepts instances across recompiles of a compatible
	 * class.
	 */
	private static final long serialVersionUID = 4630532207918453178L;
}
