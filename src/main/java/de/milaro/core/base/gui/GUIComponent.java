package de.milaro.core.base.gui;

import de.milaro.core.base.Device;

import java.util.Map;

/**
 * A very generic Interface for any GUI component that basically can represent
 * some {@link Device}. This interface just defines basic initialization
 * parameters.
 */
public interface GUIComponent<D> {

    /**
     * initializes the component for the given device
     * 
     * @param clazz
     *            the class of the device - is used to identify the actual type
     *            of the device, e.g. if this component just supports a subset
     *            of devices implementing this interface
     * @param device
     *            the device to communicate with
     */
    public void initialize(Class<?> clazz, Device<D> device);

    /**
     * updates the state of this component to reflect the state of the device
     */
    public void update();

    /**
     * enables the use customisation of various GUI elements. Not all components
     * need this feature...
     * 
     * @param customisationInfo
     */
    public void setCustomisationInfo(Map<String, String> customisationInfo);

    /**
     * returns the customisation info set by previous call to
     * {@link #setCustomisationInfo(Map)}
     * 
     * @return the customisation info
     */
    public Map<String, String> getCustomisationInfo();

}
