package de.milaro.core.base.gui;

import de.milaro.core.base.Device;

import javax.swing.JPanel;

/**
 * An abstract control component which serves as super class for actual
 * implementations.
 */
public abstract class AbstractControlComponent<D> extends JPanel implements DeviceControlComponent<D> {

    private static final long serialVersionUID = 2175187174771912918L;

    @Override
    public String toString() {
        return getDisplayName();
    }

    /**
     * device this control component manipulates
     */
    protected Device<D> device = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(Class<?> clazz, Device<D> device) {
        // The device is stored before the one-argument initialize runs, so subclasses may already
        // use it there.
        this.device = device;
        initialize(clazz);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public JPanel getControlPanel() {
        // The component itself is the panel, so callers add this instance to their layout.
        return this;
    }

    public abstract void initialize(Class<?> clazz);
}
