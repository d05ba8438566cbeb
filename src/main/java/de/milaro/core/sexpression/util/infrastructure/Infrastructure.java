/*
 * Declares how devices are added, removed and searched for by their published descriptions, and
 * how the infrastructure is stopped, while observers receive InfrastructureEvent notifications.
 */
package de.milaro.core.sexpression.util.infrastructure;

import de.milaro.core.base.event.Observable;

public interface Infrastructure extends Observable<InfrastructureEvent> {
	public void removeDevice(PublishedDeviceDescription toRemove) throws InfrastructureException;

	public void searchDevice(PublishedDeviceDescription ID) throws InfrastructureException;

	/**
	 * Returns a single description for the given pattern, bounded by the given timeout.
	 */
	public PublishedDeviceDescription searchSingleDevice(PublishedDeviceDescription pattern, int timeout)
			throws InfrastructureException;

	public void addDevice(PublishedDeviceDescription device) throws InfrastructureException;

	public void stop();

}
