/*
 * Publishes one local object on a remote tuplespace reached through a NetworkProxy, so that other
 * devices can call its methods, read its property values and receive its events. The constructor
 * creates three structures under the same id on that space: a command queue, a property map and an
 * event queue. It then fills the map from the object's getters, writes a status tuple and
 * class-description tuples, and starts two daemon threads. One thread drains the command queue
 * whenever it signals a change. The other re-reads the getters every refreshTime milliseconds.
 * Events from the object's GenericObserver arrive in notify, which refreshes the map and pushes
 * the event; close removes the tuples, stops both threads and deletes the proxy.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.base.Toolbox;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.sexpression.util.event.GenericObserver;
import de.milaro.core.sexpression.util.event.GenericObserverEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * This class is used to publish the given object to the global tuplespace. The methods of the given object are called when other devices
 * write a tuple containing method invocations to the TS. This class also reflects changes of the given objects fields in additional
 * tuples and transforms all events concerning the given object to TS events.
 * 
 */
public class TuplespacePublisher implements Observer<GenericObserverEvent> {

	private final ObjectDescriptor objectDescriptor;

	/**
	 * Created from the descriptor and may be null; registration in the constructor and removal in
	 * close are both skipped in that case.
	 */
	private final GenericObserver<?> genericObserver;

	/**
	 * Proxy to the remote tuplespace; every tuple read and write in this class goes through it
	 * until close deletes it.
	 */
	private final Tuplespace space;

	private final TuplespaceCommandQueue commandQueue;

	private final TuplespaceSynchronizedMap propertyMap;

	private final TuplespaceEventQueue eventQueue;

	/**
	 * Names this device in every structure and tuple it writes, and in both thread names through
	 * its toString.
	 */
	private final SExpression id;

	private static final long DEFAULT_EVENT_LEASETIME = 1000 * 10; // 10 sec

	private static final long DEFAULT_REFRESH_TIME = Long.MAX_VALUE;

	/**
	 * Milliseconds to wait on blocking space calls, used by the three structures, close and event
	 * pushes.
	 */
	private final long timeout;

	private final long eventLeaseTime;

	/**
	 * Pause between property refreshes; with the default Long.MAX_VALUE the refresh thread sleeps
	 * indefinitely, so properties change only at construction and in notify.
	 */
	private final long refreshTime;

	private final boolean enableModifiers;

	/**
	 * Template passed to takeIfExists in writeStatusTuple; its third element is the atom "?"
	 * rather than a concrete status.
	 */
	private final Struct statusTuple;

	private final Thread eventListenThread;

	private final Thread refreshThread;

	/**
	 * Each shorter constructor fills the missing arguments and delegates: timeout 10000 ms, tuple
	 * lease Long.MAX_VALUE, event lease 10 s and refresh time Long.MAX_VALUE.
	 */
	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout)
			throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, false, 10000L, Long.MAX_VALUE, DEFAULT_EVENT_LEASETIME,
				Long.MAX_VALUE);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout)
			throws TuplespaceException {
		this(objectDescriptor, id, host, port, logmode, logout, false, 10000L, Long.MAX_VALUE, DEFAULT_EVENT_LEASETIME, Long.MAX_VALUE);
	}

	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers) throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, enableModifiers, 10000L, Long.MAX_VALUE,
				DEFAULT_EVENT_LEASETIME, Long.MAX_VALUE);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers) throws TuplespaceException {
		this(objectDescriptor, id, host, port, logmode, logout, enableModifiers, 10000L, Long.MAX_VALUE, DEFAULT_EVENT_LEASETIME,
				Long.MAX_VALUE);
	}

	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout) throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, enableModifiers, timeout, Long.MAX_VALUE, DEFAULT_EVENT_LEASETIME,
				Long.MAX_VALUE);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout) throws TuplespaceException {
		this(objectDescriptor, id, host, port, logmode, logout, enableModifiers, timeout, Long.MAX_VALUE, DEFAULT_EVENT_LEASETIME, Long.MAX_VALUE);
	}

	/**
	 * 
	 * Create a TupelspacePublisher with the given parameters.
	 * 
	 * @param object
	 *            the device object to publish to the TS
	 * @param id
	 *            a unique expression which identifies the given object.
	 * @param host
	 *            the host name at which to connect to the TS
	 * @param port
	 *            the port number at which to connect to the TS
	 * @param logmode
	 *            defines whether the communication with the TS should be logged on the output stream <code>logout</code>
	 * @param logout
	 *            the output stream to which log messages should be written if <code>logmode</code> is not LoggingMode.QUIET
	 * @param leaseTime
	 *            defines how long the tuples for this device should be valid on the TS
	 * @throws TuplespaceException
	 */
	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime) throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, enableModifiers, timeout, leaseTime, DEFAULT_EVENT_LEASETIME,
				Long.MAX_VALUE);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime) throws TuplespaceException {
		this(objectDescriptor, id, host, port, logmode, logout, enableModifiers, timeout, leaseTime, DEFAULT_EVENT_LEASETIME, Long.MAX_VALUE);
	}

	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime, long eventLeaseTime) throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, enableModifiers, timeout, leaseTime, eventLeaseTime, Long.MAX_VALUE);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime, long eventLeaseTime) throws TuplespaceException {
		this(objectDescriptor, id, host, port, logmode, logout, enableModifiers, timeout, leaseTime, eventLeaseTime, Long.MAX_VALUE);
	}

	public TuplespacePublisher(Object object, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime, long eventLeaseTime, long refreshTime) throws TuplespaceException {
		this(new ObjectDescriptor(object), id, host, port, logmode, logout, enableModifiers, timeout, leaseTime, eventLeaseTime, refreshTime);
	}

	public TuplespacePublisher(ObjectDescriptor objectDescriptor, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout,
			boolean enableModifiers, long timeout, long leaseTime, long eventLeaseTime, long refreshTime) throws TuplespaceException {

		this.objectDescriptor = objectDescriptor;

		this.enableModifiers = enableModifiers;
		this.timeout = timeout;
		this.eventLeaseTime = eventLeaseTime;
		this.refreshTime = refreshTime;
		// Built before the connection exists, so a failing connection still leaves it created but
		// never registered with this publisher.
		this.genericObserver = GenericObserver.createGenericObserver(objectDescriptor, enableModifiers);

		this.id = id;

		try {
			// A connection failure is rethrown as TuplespaceException, so no publisher exists
			// without a proxy.
			this.space = NetworkProxy.createProxy(Tuplespace.class, host, port, logmode, logout);
		} catch (IOException e1) {
			throw new TuplespaceException("cannot connect to tuplespace", e1);
		}

		// All three structures share the proxy and id and differ only in their name atom, which
		// keeps their tuples apart on the space.
		this.commandQueue = new TuplespaceCommandQueue(space, "command", this.id, timeout, leaseTime);
		this.propertyMap = new TuplespaceSynchronizedMap(space, "property", this.id, timeout, leaseTime);
		this.eventQueue = new TuplespaceEventQueue(space, "event", this.id, timeout, leaseTime);

		// Initialising before refreshProperties is needed because that call writes into the
		// property map right away.
		commandQueue.initQueue();
		propertyMap.initMap();
		eventQueue.initQueue();

		// init properties
		refreshProperties();

		// attach handler to listen for GenericObserverEvent on the object
		if (this.genericObserver != null) {
			// From here on, every event of the object runs notify, on whatever thread the observer
			// fires it.
			this.genericObserver.addObserver(this);
		}

		//
		// Thread listens for changes in the command queue. The observer is attached before the
		// thread starts, and a change that comes while no one waits is kept in commandPending; the
		// first check finds the commands written since initQueue.
		//
		final Object commandNotify = new Object();
		final AtomicBoolean commandPending = new AtomicBoolean(true);
		// The listener only sets the flag and wakes the waiter, so the space is never read on the
		// thread that reports the change.
		commandQueue.addObserver(new Observer<TuplespaceEvent>() {
			@Override
			public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event) {
				synchronized (commandNotify) {
					commandPending.set(true);
					commandNotify.notifyAll();
				}
			}
		});
		eventListenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					boolean newCommand = false;
					synchronized (commandNotify) {
						try {
							// getAndSet clears the flag as it reads it, so several changes
							// arriving during one drain collapse into a single extra pass; that
							// pass loses nothing because checkNewCommands pops until the queue is
							// empty.
							while (!commandPending.getAndSet(false))
								commandNotify.wait();
							newCommand = true;
						} catch (InterruptedException e) {
							// close ends this thread
							return;
						}
					}
					if (newCommand) {
						try {
							// Runs outside the monitor, so new change signals can set the flag
							// while commands are being executed.
							checkNewCommands();
						} catch (TuplespaceException e) {
							// A failed pass is only printed; the loop goes back to waiting, and
							// the next signal retries.
							e.printStackTrace();
						}
					}
				}
			}
		});
		eventListenThread.setName(this.id + " eventListenThread");
		// Both threads are daemons, so a publisher that is never closed does not keep the JVM
		// running.
		eventListenThread.setDaemon(true);
		eventListenThread.start();

		//
		// Thread periodically refreshes the property map
		//
		refreshThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Thread.sleep(TuplespacePublisher.this.refreshTime);
						// A TuplespaceException is printed and the loop sleeps again; only an
						// interrupt from close ends it.
						refreshProperties();
					} catch (TuplespaceException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						// close ends this thread
						return;
					}
				}
			}
		});
		refreshThread.setName(this.id + " refreshThread");
		refreshThread.setDaemon(true);
		refreshThread.start();

		// show other devices that this device is available now
		statusTuple = new Struct(new Atom(":status"), this.id, new Atom("?"));
		// Written after both threads are running, so commands sent by devices that react to the
		// active status are already being served.
		writeStatusTuple(new Atom("active"));

		writeDeviceClassInformation();

	}

	/**
	 * Removes any earlier status of this id, then writes the new one with an unlimited lease; this
	 * lets close replace "active" with "disabled".
	 */
	private void writeStatusTuple(SExpression exp) throws TuplespaceException {
		space.takeIfExists(statusTuple);
		Struct newStatusTuple = new Struct(new Atom(":status"), id, exp);
		space.write(newStatusTuple, Long.MAX_VALUE);
	}

	/**
	 * Taking before writing keeps repeated publications of the same tuple from piling up.
	 */
	private void rewrite(SExpression exp) throws TuplespaceException {
		space.takeIfExists(exp);
		space.write(exp);
	}

	/**
	 * Describes the object's class on the space: one implements tuple per interface, one method
	 * tuple per method descriptor, and finally the instance tuple linking the class name to this
	 * id.
	 */
	private void writeDeviceClassInformation() throws TuplespaceException {
		String className = objectDescriptor.getObject().getClass().getName();

		// write tuple for each interface of this class
		for (Class<?> clazz : Toolbox.getAllInterfaces(objectDescriptor.getObject().getClass(), null)) {
			rewrite(new Struct(new Atom(className), new Atom("implements"), new Atom(clazz.getName())));
		}

		// write tuple for each method of this class
		for (MethodDescriptor md : objectDescriptor.getMethodDescriptors()) {

			// The method name comes first; each parameter is appended as an (argument-name type)
			// pair, then an optional :returns and type.
			Struct methodStruct = new Struct(new Atom(md.getName()));

			// parameter types

			for (int i = 0; i < md.getArgumentCount(); i++) {
				Class<?> bc = md.getParameterType(i).getBaseClass();

				String parameterClassName;
				// Primitive types and String become their lowercased simple name (int gives "int",
				// String gives "string"); enums also get a datatype tuple; other classes use their
				// full name, and a type with no base class falls back to its toString.
				if (bc != null && (bc.isPrimitive() || bc == String.class)) {
					parameterClassName = bc.getSimpleName().toLowerCase();
				} else if (bc != null && bc.isEnum()) {
					writeEnumType(bc);
					parameterClassName = bc.getName();
				} else if (bc != null) {
					parameterClassName = bc.getName();
				} else {
					parameterClassName = md.getParameterType(i).toString();
				}

				methodStruct.add(new Struct(new Atom(md.getArgumentName(i)), new Atom(parameterClassName)));
			}

			// return type

			if (md.getReturnType().getBaseClass() != void.class) {
				methodStruct.add(new Atom(":returns"));
				Class<?> bc = md.getReturnType().getBaseClass();

				String returnClassName;
				if (bc != null && (bc.isPrimitive() || bc == String.class)) {
					returnClassName = bc.getSimpleName().toLowerCase();
				} else if (bc != null && bc.isEnum()) {
					writeEnumType(bc);
					returnClassName = bc.getName();
				} else if (bc != null) {
					returnClassName = bc.getName();
				} else {
					returnClassName = md.getReturnType().toString();
				}

				methodStruct.add(new Atom(returnClassName));
			}

			// A method with no parameters and no return value has only its name, so the bare name
			// atom is published instead of a one-element struct.
			SExpression methodTuple = (methodStruct.getNumberOfSubExpressions() == 1) ? methodStruct.getSubExpression(0) : methodStruct;
			Struct tuple = new Struct(new Atom(":device-class"), new Atom(className), new Atom(":method"), methodTuple);
			space.takeIfExists(tuple);
			space.write(tuple);
		}

		// Written without a prior take; close removes it by taking this same tuple.
		space.write(getInstanceTuple());

	}

	private SExpression getInstanceTuple() {
		String className = objectDescriptor.getObject().getClass().getName();
		return new Struct(new Atom(":device"), new Atom(className), id);
	}

	/**
	 * Publishes an enum's constants as a datatype tuple; for an enum with constants RED and GREEN
	 * the tuple is (:datatype fully.qualified.Name enum (RED GREEN)).
	 */
	private void writeEnumType(Class<?> bc) throws TuplespaceException {
		String className = bc.getName();
		Struct tuple = new Struct(new Atom(":datatype"), new Atom(className), new Atom("enum"), new Atom("?"));
		space.takeIfExists(tuple);
		Struct enumTuple = new Struct();
		for (Object elem : bc.getEnumConstants()) {
			enumTuple.add(new Atom(elem.toString()));
		}
		// The "?" in the fourth position is used for the takeIfExists template and is replaced by
		// the constant list only for the write.
		tuple.setSubExpression(3, enumTuple);
		space.write(tuple);
	}

	/**
	 * 
	 * Shut the publisher down, i.e. delete all tuples for the corresponding device, stop its
	 * threads and release its connection to the tuplespace.
	 * 
	 */
	public void close() {

		// try to take the tuple from the space
		try {
			// Blocks for up to timeout; a failure is only logged so the rest of the shutdown still
			// runs.
			space.take(getInstanceTuple(), timeout);
		} catch (TuplespaceException e) {
			System.err.println("WARNING: TuplespaceException while getting instance tuple");
		}

		try {
			// Each shutdown step has its own try so one failing space call does not stop the next;
			// the event queue is not deinitialised here.
			writeStatusTuple(new Atom("disabled"));
		} catch (TuplespaceException e1) {
			System.err.println("WARNING: TuplespaceException while setting device status to disabled");
		}
		try {
			commandQueue.deinitQueue();
			propertyMap.deinitMap();
		} catch (TuplespaceException e) {
			System.err.println("WARNING: TuplespaceException while deinitializing command queue and property map");
		}
		if (this.genericObserver != null) {
			this.genericObserver.removeObserver(this);
		}
		// The interrupt makes wait or sleep throw InterruptedException, which returns from run; if
		// the command thread is busy, its interrupt flag stays set and its next wait throws at
		// once.
		eventListenThread.interrupt();
		refreshThread.interrupt();
		// Deleted last because every step above still uses the proxy.
		NetworkProxy.deleteProxy(space);
	}

	/**
	 * Calls each getter by reflection, converts the value with the getter's declared return type,
	 * and stores it in the map under the getter name.
	 */
	private void refreshProperties() throws TuplespaceException {
		for (MethodDescriptor md : objectDescriptor.getGetterMethodDescriptors()) {
			try {
				Object returnValue = md.getMethod().invoke(objectDescriptor.getObject());

				SExpression retexp = SExpression.fromObject(returnValue, md.getReturnType(), enableModifiers);
				propertyMap.setValue(new Atom(md.getGetterName()), retexp);

			} catch (IllegalAccessException e) {
				// Failures of one getter are logged and the loop continues with the next, but a
				// TuplespaceException aborts the remaining getters and reaches the caller.
				System.err.println("error while invoking method " + md.getName() + ": " + e.toString());
			} catch (InvocationTargetException e) {
				System.err.println("error while invoking method " + md.getName() + ": " + e.toString());
			} catch (TimeoutException e) {
				System.err.println("WARNING: timed out while trying to set " + md.getName() + " property");
			}

		}
	}

	/**
	 * 
	 * Checks for new commands written to the tuplespace for the corresponding device and writes back their results.
	 * 
	 * @throws TuplespaceException
	 */
	protected void checkNewCommands() throws TuplespaceException {
		try {
			// Pops until pop returns null, executing each command on the object and writing one
			// result per command.
			if (commandQueue.getSize() > 0) {
				SExpression command = commandQueue.pop();
				while (command != null) {
					SExpression result;
					try {
						result = SerialiserHelper.invokeObjectMethod(objectDescriptor, command, new Hashtable<String, Object>())
								.toSExpression(enableModifiers);
					} catch (SerialiserHelper.MethodInvocationException e) {
						// Invocation errors and unmatched commands become result expressions, so
						// the sender still gets a reply instead of waiting for nothing.
						result = e.toSExpression();
					} catch (SerialiserHelper.NoMatchingMethodFoundException e) {
						result = e.toSExpression();
					}
					// A null result, as from a void method, is written as :void so that every
					// command yields exactly one result.
					commandQueue.writeResult((result != null) ? result : new Atom(":void"));

					command = commandQueue.pop();
				}
			}
		} catch (TimeoutException e) {
			// A timeout abandons the drain; commands still queued are handled on the next change
			// signal.
			System.err.println("WARNING: timed out while trying to check for new commands ");
		}
	}

	@Override
	public void notify(Observable<? extends GenericObserverEvent> sender, GenericObserverEvent event) {
		try {
			// Refreshes all getters, not only those touched by the event; a refresh failure is
			// logged and the event is still pushed.
			refreshProperties();
		} catch (TuplespaceException e) {
			System.err.println("TuplespaceMap error while refreshing properties: " + e.toString());
		}
		try {
			// Event tuples use eventLeaseTime, 10 s by default, instead of the tuple lease.
			eventQueue.push(event.getContent(), timeout, eventLeaseTime);
		} catch (TuplespaceException e) {
			System.err.println("TuplespaceQueue error while pushing event tuple: " + e.toString());
		} catch (TimeoutException e) {
			System.err.println("TuplespaceQueue error while pushing event tuple: " + e.toString());
		}
	}

}
