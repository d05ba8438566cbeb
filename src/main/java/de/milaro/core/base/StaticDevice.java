/*
 * Device that holds one fixed device, rejects null when constructed, and always reports itself
 * available.
 */
package de.milaro.core.base;

public class StaticDevice<D> implements Device<D> {

	private D device;

	public StaticDevice(D device) {
		if (device == null)
			throw new NullPointerException("device must not be null");

		this.device = device;
	}

	@Override
	public D getDevice() {
		return device;
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

}
