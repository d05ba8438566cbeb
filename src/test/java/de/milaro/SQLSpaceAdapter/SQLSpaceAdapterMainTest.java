/*
 * Tests the server program that publishes an SQLSpaceAdapter. Before the tests, one shared
 * instance is started on a free loopback port with the telnet and HTTP ports set to 0, and it is
 * stopped after all of them. remoteClientTest reaches the adapter through a network proxy of
 * Tuplespace, as a remote client would. It checks notification, write, read, scan, take, a read
 * with a timeout, an aborted transaction, and a tuple written directly by an SQLSpaces client. The
 * other two tests use the adapter object directly from short-lived threads and look up that
 * thread's client record.
 */
package de.milaro.SQLSpaceAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.tuplespace.Notification;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceEvent;

import info.collide.sqlspaces.client.TupleSpace;
import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleSpaceException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server program: the adapter published on loopback ports of its own, used as a remote client
 * does.
 */
public class SQLSpaceAdapterMainTest {
	static SQLSpaceAdapterMain main;

	/**
	 * A server socket on port 0 gets an unused port from the system; the socket is closed on
	 * return, leaving that number for the adapter.
	 */
	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static SExpression exp(String s) throws Exception {
		return SExpressionParser.parseUTF8(s);
	}

	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		main = new SQLSpaceAdapterMain();
		main.port = freePort();
		main.port_telnet = 0;
		main.port_http = 0;
		main.publishAdapter();
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		main.stopAdapter();
	}

	@Test
	public void remoteClientTest() throws Exception {
		Tuplespace space = NetworkProxy.createProxy(Tuplespace.class, "localhost", main.port);
		final CountDownLatch notified = new CountDownLatch(1);
		space.addObserver(new Observer<TuplespaceEvent>() {
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event) {
				notified.countDown();
			}
		});
		// The observer is added before the notification pattern; the latch lets the test wait up
		// to five seconds for the event rather than assume it has come when write returns.
		space.notify(new Notification(exp("(lamp ?)")));

		space.write(exp("(lamp on)"));
		assertTrue(notified.await(5, TimeUnit.SECONDS));
		assertEquals(exp("(lamp on)"), space.read(exp("(lamp ?)")));
		space.write(exp("(fan off)"));
		assertTrue(space.scan().containsAll(Arrays.asList(exp("(lamp on)"), exp("(fan off)"))));
		assertEquals(exp("(lamp on)"), space.take(exp("(lamp ?)")));
		// The take removed the only lamp tuple, so a read with timeout 100 gives null.
		assertNull(space.read(exp("(lamp ?)"), 100));

		// an aborted transaction gives back what it took
		space.newTransaction();
		assertEquals(exp("(fan off)"), space.takeIfExists(exp("(fan ?)")));
		space.abortTransaction();
		assertEquals(exp("(fan off)"), space.readIfExists(exp("(fan ?)")));

		// a field of another type, as the shell writes it, comes as its serialised value
		TupleSpace shell = new TupleSpace();
		// The Integer 3 is written by a plain SQLSpaces client with its own connection, which is
		// closed before the proxy scans.
		shell.write(new Tuple("dimmer", 3));
		shell.disconnect();
		assertTrue(space.scan().contains(exp("(dimmer 3)")));
		NetworkProxy.deleteProxy(space);
	}

	/**
	 * The cleanup of a dead client thread deregisters that thread's notifications and disconnects
	 * its client.
	 */
	@Test
	public void cleanupTest() throws Exception {
		final SQLSpaceAdapter adapter = (SQLSpaceAdapter) main.getAdapter();
		final AtomicInteger deadThreadEvents = new AtomicInteger();
		Thread client = new Thread() {
			public void run() {
				try {
					adapter.addObserver(new Observer<TuplespaceEvent>() {
						public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event) {
							deadThreadEvents.incrementAndGet();
						}
					});
					adapter.notify(new Notification(exp("(door ?)")));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		client.start();
		client.join();
		// The finished thread's client is fetched before cleanupClients runs; writing through it
		// afterwards is expected to throw TupleSpaceException, which shows it was disconnected.
		TupleSpace deadClient = adapter.clients.get(client).space;
		adapter.cleanupClients();
		try {
			deadClient.write(new Tuple("door", "shut"));
			fail("the dead thread's client is still connected");
		} catch (TupleSpaceException e) {
		}

		final CountDownLatch notified = new CountDownLatch(1);
		adapter.addObserver(new Observer<TuplespaceEvent>() {
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event) {
				notified.countDown();
			}
		});
		// A new observer and pattern registered from the test thread; once its event has arrived,
		// a counter still at 0 shows that the dead thread's notification was removed.
		adapter.notify(new Notification(exp("(door ?)")));
		adapter.write(exp("(door open)"));
		// callbacks run in order on one thread, so the dead thread's would have come first
		assertTrue(notified.await(5, TimeUnit.SECONDS));
		assertEquals(0, deadThreadEvents.get());
	}

	/**
	 * A scan whose window cannot be fetched fails instead of giving a cut-off result.
	 */
	@Test
	public void scanFailureTest() throws Exception {
		final SQLSpaceAdapter adapter = (SQLSpaceAdapter) main.getAdapter();
		final AtomicReference<Exception> failure = new AtomicReference<>();
		Thread client = new Thread() {
			public void run() {
				try {
					adapter.write(exp("(bell ring)"));
					// Disconnecting this thread's own client after the write makes the scan's
					// fetch fail; the exception is stored because one thrown in run would only end
					// the thread.
					adapter.getClientInfo(this).space.disconnect();
					adapter.scan();
				} catch (Exception e) {
					failure.set(e);
				}
			}
		};
		client.start();
		client.join();
		// The message shows the exception actually caught, or null if the scan returned normally.
		assertTrue(String.valueOf(failure.get()), failure.get() instanceof IllegalStateException);
	}
}
