/*
 * Times 100 add calls made through a NetworkProxy to an IntChanger published on port 1337 with
 * NORMAL logging. It prints the total time and the average milliseconds per call.
 */
package de.milaro.core.pojop.test;

import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.test.intchanger.ICInterface;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.sexpression.Atom;

import java.io.IOException;

import org.junit.Test;

/**
 * Performance test for POJOP.
 *
 */
public class Performance {

	@Test
	public void performance() throws IOException {
		IntChanger ic = new IntChanger(1);
		NetworkPublisher np = new NetworkPublisher(ic, new Atom("test"));
		np.publish(NetworkPublisher.ServerType.Socket, 1337, LoggingMode.NORMAL);

		ICInterface obj = NetworkProxy.createProxy(ICInterface.class, "localhost", 1337,
				LoggingMode.NORMAL);

		int count = 100;

		long dt = System.currentTimeMillis();
		for (int j = 0; j < count; j++) {
			obj.add(j, 42);

		}
		long t = System.currentTimeMillis() - dt;

		// t / count is integer division, so a total of 250 ms prints an average of 2 ms, and any
		// average below one millisecond prints as 0.
		System.out.println(t + "ms - average: " + (t / count) + " ms");

	}
}
