/*
 * Declares a device control component: a class applicability test, its control panel and a display
 * name.
 */
package de.milaro.core.base.gui;

import javax.swing.JPanel;

public interface DeviceControlComponent<D> extends GUIComponent<D> {
    public boolean isApplicableForControlling(Class<?> objectClass);

    public JPanel getControlPanel();

    public String getDisplayName();
}
