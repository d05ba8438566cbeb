/*
 * Starts one adapter server on a free port, with its telnet and HTTP ports set to 0, and reaches
 * it through a network proxy of Tuplespace, as a client in another process would. Every test
 * shares that server and proxy. Each container test builds its container on the shared space under
 * its own name and id atom, initializes it where needed, and checks what its methods return. The
 * publisher and error tests reach a device through a tuplespace proxy; in the error test, a thread
 * of the test plays the device.
 */
package de.milaro.core.tuplespace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.SQLSpaceAdapter.SQLSpaceAdapterMain;
import de.milaro.SQLSpaceAdapter.SQLSpaceAdapterMainTest;
import de.milaro.core.base.Position;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.test.intchanger.ICInterface;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.pojop.test.intchanger.TestEvent;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tuplespace containers, publisher, proxy and device information on the running server
 * program, reached as a remote client does.
 */
public class TuplespaceContainersTest {
	static SQLSpaceAdapterMain main;
	static Tuplespace space;

	static SExpression exp(String s) throws Exception {
		return SExpressionParser.parseUTF8(s);
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		main = new SQLSpaceAdapterMain();
		// A free port keeps this server apart from other servers running at the same time.
		main.port = SQLSpaceAdapterMainTest.freePort();
		main.port_telnet = 0;
		main.port_http = 0;
		main.publishAdapter();
		space = NetworkProxy.createProxy(Tuplespace.class, "localhost", main.port);
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		// The client proxy is deleted while its server still runs, and only then is the adapter
		// stopped.
		NetworkProxy.deleteProxy(space);
		main.stopAdapter();
	}

	@Test
	public void queueTest() throws Exception {
		TuplespaceQueue queue = new TuplespaceQueue(space, "jobs", new Atom("q1"));
		queue.initQueue();
		queue.push(exp("(a 1)"));
		queue.push(new Atom("b"));
		queue.push(exp("(c)"));
		// A list, a bare atom and an empty-headed list all count toward the size, and the pops
		// below return them first in, first out.
		assertEquals(3, queue.getSize());
		assertEquals(exp("(a 1)"), queue.pop());
		assertEquals(new Atom("b"), queue.pop());
		assertEquals(exp("(c)"), queue.pop());
	}

	@Test
	public void commandQueueTest() throws Exception {
		TuplespaceCommandQueue queue = new TuplespaceCommandQueue(space, "calls", new Atom("c1"));
		queue.initQueue();
		// The index returned by push is the key under which takeResult later finds the result that
		// writeResult stored for this command.
		long index = queue.push(exp("(add 2 3)"));
		assertEquals(exp("(add 2 3)"), queue.pop());
		queue.writeResult(new Atom("5"));
		assertEquals(new Atom("5"), queue.takeResult(index));
	}

	@Test
	public void eventQueueTest() throws Exception {
		TuplespaceEventQueue queue = new TuplespaceEventQueue(space, "events", new Atom("e1"));
		queue.initQueue();
		queue.push(new Atom("old"));
		// The reader starts after "old" was pushed, so the first event it reads is "new": events
		// already in the queue are not read.
		queue.initEventQueueReader();
		queue.push(new Atom("new"));
		assertEquals(new Atom("new"), queue.readNextEvent());
	}

	@Test
	public void synchronizedMapTest() throws Exception {
		TuplespaceSynchronizedMap map = new TuplespaceSynchronizedMap(space, "colours", new Atom("m1"));
		map.initMap();
		map.put(new Atom("sky"), new Atom("blue"));
		map.put(new Atom("sea"), new Atom("blue"));
		assertEquals(new Atom("blue"), map.get(new Atom("sky")));
		// getKeys looks up by value; containsAll is used because the order of the returned keys is
		// not asserted.
		assertTrue(map.getKeys(new Atom("blue")).containsAll(Arrays.asList(new Atom("sky"), new Atom("sea"))));
		assertEquals(new Atom("blue"), map.remove(new Atom("sky")));
		// remove returns the removed value, and the removed key also leaves the reverse lookup, so
		// only "sea" remains.
		assertEquals(Arrays.asList(new Atom("sea")), map.getKeys(new Atom("blue")));
	}

	@Test
	public void multikeyMapTest() throws Exception {
		TuplespaceMultikeyMap map = new TuplespaceMultikeyMap(space, "rooms", new Atom("k1"));
		map.initMap();
		map.addValue(new Atom("lamp"), new Atom("kitchen"), new Atom("ceiling"));
		// With "?" in one key position, the value is found through the other key alone, in either
		// position.
		assertEquals(new Atom("lamp"), map.getValue(new Atom("kitchen"), new Atom("?")));
		assertEquals(new Atom("lamp"), map.getValue(new Atom("?"), new Atom("ceiling")));
	}

	@Test
	public void asyncMapTest() throws Exception {
		TuplespaceAsyncMap map = new TuplespaceAsyncMap(space, "async", new Atom("a1"), Long.MAX_VALUE, 5000);
		map.addValue(new Atom("door"), new Atom("open"));
		assertEquals(new Atom("open"), map.get(new Atom("door")));
		// put returns the value it replaces, here "open", and remove then returns the current
		// value "shut".
		assertEquals(new Atom("open"), map.put(new Atom("door"), new Atom("shut")));
		assertEquals(new Atom("shut"), map.remove(new Atom("door")));
	}

	@Test
	public void publisherAndProxyTest() throws Exception {
		IntChanger changer = new IntChanger(2);
		TuplespacePublisher publisher = new TuplespacePublisher(changer, new Atom("ic"), "localhost", main.port,
				LoggingMode.NONE, null);
		ICInterface proxy = TuplespaceProxy.createProxy(ICInterface.class, new Atom("ic"), "localhost", main.port);
		// The latch counts down only for an event whose value is 42; the await below bounds the
		// wait at 10 seconds.
		final CountDownLatch events = new CountDownLatch(1);
		proxy.addObserver(new Observer<TestEvent>() {
			public void notify(Observable<? extends TestEvent> sender, TestEvent event) {
				if (event.getValue() == 42)
					events.countDown();
			}
		});
		// The call goes through the tuplespace to the published IntChanger and back, giving 2 + 3
		// = 5.
		assertEquals(5, proxy.add(2, 3));
		changer.event();
		assertTrue(events.await(10, TimeUnit.SECONDS));
		TuplespaceProxy.deleteProxy(proxy);
		publisher.close();
	}

	/**
	 * A device's error of class and message alone reaches the caller as that exception.
	 */
	@Test
	public void proxyErrorTest() throws Exception {
		// The queue uses the same id atom as the proxy below, so the proxy's call to run lands in
		// this queue.
		final TuplespaceCommandQueue commands = new TuplespaceCommandQueue(space, "command", new Atom("bell"));
		commands.initQueue();
		Runnable proxy = TuplespaceProxy.createProxy(Runnable.class, new Atom("bell"), "localhost", main.port);
		Thread device = new Thread() {
			public void run() {
				try {
					// pop gives null while the queue is empty, so the thread polls every 20 ms
					// until the call arrives.
					while (commands.pop() == null)
						Thread.sleep(20);
					// A result of the form (:error class message) makes proxy.run throw that class
					// with that message.
					commands.writeResult(exp("(:error java.lang.IllegalStateException \"bell broken\")"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		device.start();
		try {
			proxy.run();
			fail("the error was not raised");
		} catch (IllegalStateException e) {
			assertEquals("bell broken", e.getMessage());
		}
		TuplespaceProxy.deleteProxy(proxy);
	}

	@Test
	public void deviceInformationTest() throws Exception {
		TuplespaceMultikeyMap map = new TuplespaceMultikeyMap(space, "informationprovider", new Atom("device-information"));
		map.initMap();
		// The display name contains a space, so it is stored as a quoted atom.
		map.addValue(new Atom("Kitchen lamp", Atom.Encoding.Quoted), new Atom("lamp1"), new Atom("display-name"));
		map.addValue(SExpression.fromObject(new Position(1, 2, 3)), new Atom("lamp1"), new Atom("position"));

		TuplespaceDeviceInformationProvider provider = new TuplespaceDeviceInformationProvider("localhost", main.port);
		assertEquals("Kitchen lamp", provider.getDisplayName(new Atom("lamp1")));
		Position p = provider.getPosition(new Atom("lamp1"));
		assertEquals(3.0, p.getZ(), 0);
		assertEquals(1.0, p.getX(), 0);
	}
}
