/*
 * Checks the static configuration for the SQLSpaceAdapter device. A search of StaticInfrastructure
 * for a device implementing Tuplespace finds it published as a socket on port 21801.
 * StaticDeviceInformationProvider gives its class name, display name, a position with x equal to
 * 0, a local instance expression that starts with :proxy, and no control component classes.
 */
package de.milaro.core.config;

import static org.junit.Assert.assertEquals;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.util.infrastructure.PublishedDeviceDescription;
import de.milaro.core.tuplespace.Tuplespace;

import java.util.Arrays;

import org.junit.Test;

/**
 * The static device descriptions shipped in the config files: the server program's adapter.
 */
public class StaticConfigTest {

	@Test
	public void infrastructureTest() throws Exception {
		PublishedDeviceDescription pattern = new PublishedDeviceDescription(null,
				Arrays.<Class<?>>asList(Tuplespace.class), null, null, null, -1);
		PublishedDeviceDescription device = StaticInfrastructure.getInstance().searchSingleDevice(pattern, 0);
		assertEquals(new Atom("SQLSpaceAdapter"), device.getID());
		assertEquals(PublishedDeviceDescription.PublishType.SOCKET, device.getType());
		assertEquals(21801, device.getPort());
	}

	@Test
	public void deviceInformationTest() throws Exception {
		StaticDeviceInformationProvider provider = new StaticDeviceInformationProvider();
		Atom id = new Atom("SQLSpaceAdapter");
		assertEquals("de.milaro.SQLSpaceAdapter.SQLSpaceAdapter", provider.getDeviceClassName(id));
		assertEquals("Tuplespace adapter", provider.getDisplayName(id));
		// The third argument 0 is the tolerance of the double comparison, so x must be exactly
		// 0.0.
		assertEquals(0.0, provider.getPosition(id).getX(), 0);
		assertEquals(new Atom(":proxy"), ((Struct) provider.getLocalInstanceSExpression(id)).getSubExpression(0));
		assertEquals(0, provider.getControlComponentClassNames().length);
	}
}
