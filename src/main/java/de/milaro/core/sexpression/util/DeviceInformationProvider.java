package de.milaro.core.sexpression.util;

import de.milaro.core.base.Position;
import de.milaro.core.sexpression.SExpression;

/**
 * Information for subject device classes required for saving data in the registry
 * 
 * 
 */
public interface DeviceInformationProvider {
	/**
	 * Get name of device class as registry key
	 * 
	 * @param is
	 * @return name of device class
	 */
	public abstract String getDeviceClassName(SExpression is);

	/**
	 * Get human readable display name of instance
	 * 
	 * @param is
	 * @return display name of instanced device
	 */
	public abstract String getDisplayName(SExpression is);

	/**
	 * Get position of instance
	 * 
	 * @param is
	 * @return position of instanced device
	 */
	public abstract Position getPosition(SExpression is);

	/**
	 * Get local variant of the S-Expression describing an instance of that class
	 * 
	 * @param is
	 * @return adapted S-Expression that represents instanced device
	 */
	public abstract SExpression getLocalInstanceSExpression(SExpression is);

	// TODO remove from interface ?
	/**
	 * Get names of supported control components
	 * 
	 * @return name list
	 */
	public abstract String[] getControlComponentClassNames();

	// TODO remove from interface ?
	/**
	 * Get names of supported representation components
	 * 
	 * @return name list
	 */
	public abstract String[] getRepresentationComponentClassNames();

}
