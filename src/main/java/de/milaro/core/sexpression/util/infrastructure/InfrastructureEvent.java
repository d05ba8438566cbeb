/*
 * Carries an infrastructure notification of one of seven types plus public payload fields; which
 * fields matter depends on the type, as toString shows.
 */
package de.milaro.core.sexpression.util.infrastructure;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.sexpression.SExpression;

import java.net.InetAddress;

public class InfrastructureEvent extends AbstractTypedEvent<InfrastructureEvent.InfrastructureEventType> {
	public enum InfrastructureEventType {
		NEW_DEVICE, DEVICE_REMOVED, ANSWER_DEVICE, NEW_MACHINE, MIGRATED, SHUT_DOWN_ANNOUNCEMENT, SHUT_DOWN

	}

	public PublishedDeviceDescription device;

	public SExpression ID;
	public Exception exception;
	public InetAddress address;
	public boolean clean;

	public InfrastructureEvent(InfrastructureEventType t) {
		super(t);
	}

	public String toString() {
		String s = getEventType().toString();

		// Device types append the serialised device and address types the address, so those fields
		// must be set; SHUT_DOWN adds the exception only when present.
		switch (getEventType()) {
			case NEW_DEVICE:
			case DEVICE_REMOVED:
			case ANSWER_DEVICE:
				s += " " + SExpression.fromObject(device).toString();
				break;
			case NEW_MACHINE:
			case MIGRATED:
			case SHUT_DOWN_ANNOUNCEMENT:
				s += " " + address.toString();
				break;
			case SHUT_DOWN:
				if (exception != null)
					s += " " + exception.toString();
				break;
		}
		// Only removals and migrations add clean or dirty.
		switch (getEventType()) {
			case DEVICE_REMOVED:
			case MIGRATED:
				if (clean)
					s += " clean";
				else
					s += " dirty";
				break;
		}
		return s;
	}
}
