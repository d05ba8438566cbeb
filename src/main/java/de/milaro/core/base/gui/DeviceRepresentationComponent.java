/*
 * Declares a device representation component: a display name, a class applicability test, its
 * panel and a Dimension for that representation.
 */
package de.milaro.core.base.gui;

import java.awt.Dimension;

import javax.swing.JPanel;

public interface DeviceRepresentationComponent<D> extends GUIComponent<D> {

	public String getDisplayName();

	public boolean isApplicableForRepresenting(Class<?> objectClass);

	public JPanel getRepresentationPanel();

	public Dimension getRepresentationDimension();
}
