package de.milaro.core.base.gui;

import de.milaro.core.base.Device;

import javax.swing.JPanel;

/**
 * An abstract representation component, which serves as super class for actual
 * implementations.
 */
public abstract class AbstractRepresentationComponent<D> extends JPanel
		implements
			DeviceRepresentationComponent<D> {

	private static final long	serialVersionUID	= -8145746761387570594L;

	/**
	 * device this component represents
	 */
	protected Device<D>			device				= null;

	/**
	 * initializes the component for the given class and device
	 * 
	 * @param clazz
	 * @param device
	 */
	@Override
	public void initialize(Class<?> clazz, Device<D> device) {
		// Assigned first so the abstract initialize can reach the device.
		this.device = device;
		initialize(clazz);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public JPanel getRepresentationPanel() {
		// The component is its own panel; no separate panel is built.
		return this;
	}

	/**
	 * initializes the component for the given class
	 * 
	 * @param clazz
	 *            the class
	 */
	public abstract void initialize(Class<?> clazz);

	@Override
	public String toString() {
		// Lists and combo boxes showing these components display the display name.
		return getDisplayName();
	}
}
