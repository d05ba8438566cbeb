/*
 * Tests NetworkProxy against a live NetworkPublisher. One IntChanger is published once per class
 * on socket port 43934, and each test gets a fresh ICInterface proxy that is deleted afterwards.
 * The tests cover a plain remote call, adding and removing observers through the proxy, an
 * observer that removes itself during notification, and calls failing after the connection drops.
 * The test instance is itself an observer and counts the notifications it receives in numEvents.
 */
package de.milaro.core.pojop.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.Server;
import de.milaro.core.pojop.test.intchanger.ICInterface;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.pojop.test.intchanger.TestEvent;
import de.milaro.core.sexpression.Atom;

import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * part of the junit test for the POJOP component
 *
 */
public class NetworkProxyTest implements Observer<TestEvent> {
	static NetworkPublisher nwp;
	static Server socketServer;
	/**
	 * JUnit creates a new instance for each test method, so this count starts at zero in every
	 * test.
	 */
	int numEvents = 0;

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		nwp = new NetworkPublisher(new IntChanger(2), new Atom(
				"IC1"));
		socketServer = nwp.publish(NetworkPublisher.ServerType.Socket, 43934);
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		socketServer.stopListening();
	}

	@Before
	public void setUp() throws Exception {
		intChanger = NetworkProxy.createProxy(ICInterface.class, "localhost", 43934);
	}

	@After
	public void tearDown() throws Exception {
		NetworkProxy.deleteProxy(intChanger);
	}

	ICInterface intChanger;
	
	@Test
	public void addingTest() throws Exception {
		assertEquals(5,intChanger.add(2, 3));
	}

	@Test
	public void observableTest() throws Exception{
		intChanger.event();
		assertEquals(0, numEvents);
		
		intChanger.addObserver(this);
		intChanger.event();
		assertEquals(1, numEvents);
		
		intChanger.removeObserver(this);
		intChanger.event();
		assertEquals(1, numEvents);
	}
	
	/**
	 * An observer that removes itself while notified leaves the next one notified, on the object
	 * and on its proxy.
	 */
	@Test
	public void selfRemovingObserverTest() throws Exception {
		IntChanger changer = new IntChanger(2);
		changer.addObserver(new Observer<TestEvent>() {
			public void notify(Observable<? extends TestEvent> sender, TestEvent event) {
				// The removal happens while the observable is still delivering this event; the
				// assertion below shows that the test instance, registered second, is still
				// notified once.
				changer.removeObserver(this);
			}
		});
		changer.addObserver(this);
		changer.event();
		assertEquals(1, numEvents);

		final CountDownLatch notified = new CountDownLatch(1);
		intChanger.addObserver(new Observer<TestEvent>() {
			public void notify(Observable<? extends TestEvent> sender, TestEvent event) {
				intChanger.removeObserver(this);
			}
		});
		intChanger.addObserver(new Observer<TestEvent>() {
			public void notify(Observable<? extends TestEvent> sender, TestEvent event) {
				notified.countDown();
			}
		});
		intChanger.event();
		// The latch lets the assertion wait up to five seconds for the second remote observer,
		// instead of requiring it to have run by the time event() returns.
		assertTrue(notified.await(5, TimeUnit.SECONDS));
	}

	/**
	 * Calls on a proxy whose connection has dropped fail instead of waiting for an answer.
	 */
	@Test(timeout = 10000)
	public void droppedConnectionTest() throws Exception {
		// Port 0 lets the system pick a free port. The accept below returns the proxy's
		// connection, which is closed at once so the proxy is left with a dropped link.
		try (ServerSocket server = new ServerSocket(0)) {
			Runnable proxy = NetworkProxy.createProxy(Runnable.class, "localhost", server.getLocalPort());
			server.accept().close();
			// The second call checks that the failure persists. The AssertionError thrown by fail
			// is not a RuntimeException, so the catch cannot swallow it. The ten second timeout
			// turns a hang into a test failure.
			for (int i = 0; i < 2; i++)
				try {
					proxy.run();
					fail("a call on a dropped connection returned");
				} catch (RuntimeException e) {
				}
			NetworkProxy.deleteProxy(proxy);
		}
	}

	@Override
	public void notify(Observable<? extends TestEvent> sender, TestEvent event) {
		numEvents++;
	}
}
