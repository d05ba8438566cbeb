package de.milaro.core.base;

/**
 * Position of a device in the space, given by its x, y and z coordinates.
 */
public class Position {

	private double x;
	private double y;
	private double z;

	/**
	 * All three coordinates start at 0, the default value of a double field.
	 */
	public Position() {
	}

	/**
	 * There is no range check, so any double, NaN included, is stored as given.
	 */
	public Position(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
}
