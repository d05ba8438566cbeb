/*
 * Builds Java dynamic proxies whose method calls become S-expression structs pushed onto a command
 * queue in a tuplespace reached over the network; the caller then blocks for the matching result.
 * The shorter createProxy overloads fill in defaults (no logging, modifiers off, timeout 10000,
 * lease Long.MAX_VALUE), and each ends in the full overload. That overload builds a
 * TuplespaceInvocationHandler, lets it scan every interface for an Observable type, and then makes
 * the proxy. For an Observable with one type parameter, the handler starts a daemon thread that
 * drains an event queue into local observers. Error results are turned into thrown exceptions, and
 * deleteProxy stops the listener and releases the connection.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.Annotations;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SerialisableNetworkInvocationHandler;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.sexpression.util.event.GenericObservable;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public class TuplespaceProxy {
/**
 * Thrown when an error result cannot be turned into a matching Throwable; it keeps the raw
 * S-expression, and its message is that expression's toString, so exp must not be null.
 */
public static class TuplespaceProxyException extends RuntimeException {
	
	private SExpression exp;

	private static final long serialVersionUID = -4031241840272244157L;
	
	protected TuplespaceProxyException(SExpression exp) {
		super(exp.toString());
		this.exp = exp;
	}
	protected TuplespaceProxyException(SExpression exp, Throwable cause) {
		super(exp.toString(), cause);
		this.exp = exp;
	}
	
	public SExpression getSExpression() { return exp; }
}
	
	public static <T> T createProxy(Class<T> interfaze, SExpression id, String host, int port) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		// The single-interface forms use interfaze both as the result type and as the only
		// implemented interface.
		return createProxy(interfaze, new Class<?>[] {interfaze}, id, host, port, LoggingMode.NONE, null, false, 10000, Long.MAX_VALUE);
	}
	public static Proxy createProxy(SExpression id, Class<?>[] interfaces, String host, int port) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		// Returns the proxy typed as Proxy, so callers can pass any set of interfaces and cast it
		// themselves.
		return createProxy(Proxy.class, interfaces, id, host, port, LoggingMode.NONE, null, false, 10000, Long.MAX_VALUE);
	}
	public static <T> T createProxy(Class<T> interfaze, SExpression id, String host, int port, LoggingMode logmode) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		return createProxy(interfaze, new Class<?>[] {interfaze}, id, host, port, logmode, null, false, 10000, Long.MAX_VALUE);
	}
	public static <T> T createProxy(Class<T> interfaze, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		return createProxy(interfaze, new Class<?>[] {interfaze}, id, host, port, logmode, logout, false, 10000, Long.MAX_VALUE);
	}
	public static <T> T createProxy(Class<T> interfaze, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		return createProxy(interfaze, new Class<?>[] {interfaze}, id, host, port, logmode, logout, enableModifiers, 10000, Long.MAX_VALUE);
	}
	public static <T> T createProxy(Class<T> interfaze, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers, long timeout) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		return createProxy(interfaze, new Class<?>[] {interfaze}, id, host, port, logmode, logout, enableModifiers, timeout, Long.MAX_VALUE);
	}
	
	/**
	 * The cast to T is unchecked; returnType only fixes the static type and must be one of
	 * interfazes, or Proxy, for the cast at the call site to hold.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(Class<T> returnType, Class<?>[] interfazes, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers, long timeout, long leaseTime) throws UnknownHostException, IOException, TuplespaceException, TimeoutException {
		// The handler connects in its constructor, so network failures surface here before any
		// proxy or listener thread exists.
		TuplespaceInvocationHandler invHandler = new TuplespaceInvocationHandler(interfazes, id, host, port, logmode, logout, enableModifiers, timeout, leaseTime);

		for(Class<?> c : interfazes)
			invHandler.findObservableType(c);

		// Uses the first interface's class loader so the proxy class can see it; with an empty
		// array it falls back to this class's loader.
		ClassLoader cl = TuplespaceProxy.class.getClassLoader();
		if (interfazes.length > 0)
			cl = interfazes[0].getClassLoader();
		
		return (T) Proxy.newProxyInstance(cl, interfazes, invHandler);
	}
	
	/**
	 * Only proxies made by createProxy work here: another proxy's handler fails the cast, and a
	 * non-proxy object is rejected by Proxy.getInvocationHandler.
	 */
	public static void deleteProxy(Object proxy) {
		((TuplespaceInvocationHandler)Proxy.getInvocationHandler(proxy)).close();
	}
	
	/**
	 * Turns each proxy call into a remote command and holds the tuplespace connection, both queues
	 * and the type-variable bindings shared by all calls.
	 */
	static class TuplespaceInvocationHandler implements SerialisableNetworkInvocationHandler {
		
		private Tuplespace space;
		private TuplespaceCommandQueue commandQueue;
		private TuplespaceEventQueue eventQueue;
		private boolean enableModifiers;
		
		/**
		 * The GClass returned by fromType is discarded; the call is made with the shared
		 * typevarmap, which invoke later uses to resolve generic parameter and return types.
		 */
		public void findObservableType(Type curtype) throws TuplespaceException, TimeoutException {
			GClass.fromType(curtype, typevarmap);
			
			GClass[] obsparams = GClass.getGenericsOf(curtype, Observable.class, typevarmap);
			
			// The listener is set up only when exactly one Observable parameter is found, which
			// becomes the event type of genericObservable.
			if (obsparams != null && obsparams.length == 1) {
				genericObservable = new GenericObservable(obsparams[0]);
				
				// start additional thread reading events from tuplespace
				final Object eventNotify = new Object();
				// The flag lets the observer record a notification without the listener holding
				// the lock, so the listener still sees it on its next check.
				final AtomicBoolean eventPending = new AtomicBoolean();
				eventListenThread = new Thread(new Runnable() {

					@Override
					public void run() {
						while(true) {
							boolean newCommand = false;
							synchronized(eventNotify) {
								try {
									// Each notification from the event queue, also one that came
									// while no one waited, wakes this thread, which then drains
									// every pending event; an interrupt from close ends it.
									while (!eventPending.getAndSet(false))
										eventNotify.wait();
									newCommand = true;
								} catch (InterruptedException e) {
									return;
								}
							}
							// processEvents runs outside the lock, so the observer can set the
							// flag again while a drain is in progress and trigger one more drain.
							if(newCommand)
								processEvents();
						}
					}});
				eventListenThread.setName("TuplespaceProxy eventListenThread");
				// Daemon, so this listener never keeps the JVM alive after the proxy is no
				// longer used.
				eventListenThread.setDaemon(true);
				eventListenThread.start();
				
				// The observer is added before initEventQueueReader, so the first notification the
				// reader may raise already finds it in place.
				eventQueue.addObserver(new Observer<TuplespaceEvent>() {

					@Override
					public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event) {
						synchronized(eventNotify) {
							eventPending.set(true);
							eventNotify.notifyAll();
						}
					}});
				
				eventQueue.initEventQueueReader();
			}
		}
		
		private SExpression id;
		private GenericObservable genericObservable = null; /* only an observer generator for tuplespace events */
		private Hashtable<TypeVariable<?>, GClass> typevarmap = new Hashtable<TypeVariable<?>, GClass>(); /* for generic type resolving */
		private String host;
		private int port;
		private Class<?>[] interfaces;
		private Thread eventListenThread;
		
		/**
		 * The command and event queues share one network proxy and this id and differ only by the
		 * names "command" and "event".
		 */
		public TuplespaceInvocationHandler(Class<?>[] interfaces, SExpression id, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers, long timeout, long leaseTime) throws UnknownHostException, IOException, TuplespaceException {
			this.id = id;
			this.interfaces = interfaces;
			this.host = host;
			this.port = port;
			space = NetworkProxy.createProxy(Tuplespace.class, host, port, logmode, logout);
			commandQueue = new TuplespaceCommandQueue(space, "command", id, timeout, leaseTime);
			eventQueue = new TuplespaceEventQueue(space, "event", id, timeout, leaseTime);
			this.enableModifiers = enableModifiers;
		}
		/**
		 * When genericObservable is set, addObserver and removeObserver with one argument are
		 * handled locally and never reach the tuplespace; every other call is sent remotely.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			/* generic observable notify additional stuff */
			if ( genericObservable != null ) {
				if (method.getName().equals("addObserver") && args.length == 1) {
					genericObservable.addObserver((Observer)args[0]);
					return null;
				} else if (method.getName().equals("removeObserver") && args.length == 1) {
					genericObservable.removeObserver((Observer)args[0]);
					return null;
				}
			}
			
			// A call foo(a, b) becomes a Struct whose first element is the Atom foo, followed by a
			// and b converted using their declared generic parameter types.
			Struct funcCall = new Struct();
			funcCall.add(new Atom(method.getName()));
			Type[] paramTypes = method.getGenericParameterTypes();
			if (args != null)
				for (int i = 0; i < args.length; ++i)
					funcCall.add(SExpression.fromObject(args[i], GClass.fromType(paramTypes[i], typevarmap), enableModifiers));
			
			// publish call in queue
			long resultId = commandQueue.push(funcCall);
			
			// An annotation on the method or arguments may set the wait; otherwise the command
			// queue's timeout applies.
			long timeout = Annotations.getAnnotationTimeout(method, args, commandQueue.getTimeout());
			// wait for result
			SExpression retexp = commandQueue.takeResult(resultId, timeout);
			
			// A reply is treated as an error when it is a Struct whose first element is the Atom
			// ":error".
			if ( retexp != null && retexp.getType() == SExpression.Type.Struct && ((Struct) retexp).getNumberOfSubExpressions() > 0 && ((Struct)retexp).getSubExpression(0).getType() == SExpression.Type.Atom && ((Atom)((Struct)retexp).getSubExpression(0)).equalsUTF8String(":error") /* exception */ ) {
				throw generateException(retexp);
			}
			// For void methods any returned value is ignored.
			if ( method.getReturnType() == void.class )
				return null;
			else {
				// Each result is decoded with a fresh reference table, so nothing is shared
				// between calls.
				return SerialiserHelper.deserialiseObject(retexp, GClass.fromType(method.getGenericReturnType(), typevarmap), new Hashtable<>());
			}
		}
		
		/**
		 * Expects (:error Class "message" [object]) with a token class name and a quoted message.
		 * It tries, in order, to deserialise element 3 as that class, then the one-String
		 * constructor, then the no-argument constructor. A class that is not found or not a
		 * Throwable, or any exception along the way, ends in TuplespaceProxyException.
		 */
		private Throwable generateException(SExpression errexp) {
			if ( errexp != null && errexp.getType() == SExpression.Type.Struct && ((Struct) errexp).getNumberOfSubExpressions() >= 3 && ((Struct)errexp).getSubExpression(1).getType() == SExpression.Type.Atom && ((Atom)((Struct)errexp).getSubExpression(1)).getEncoding() == Atom.Encoding.Token && ((Struct)errexp).getSubExpression(2).getType() == SExpression.Type.Atom && ((Atom)((Struct)errexp).getSubExpression(2)).getEncoding() == Atom.Encoding.Quoted ) {
				String exceptionClass = ((Atom)((Struct)errexp).getSubExpression(1)).getUTF8Data();
				String exceptionMessage = ((Atom)((Struct)errexp).getSubExpression(2)).getUTF8Data();
				try {
					// The class is loaded without running its static initialisers.
					Class<?> clazz = Class.forName(exceptionClass, false, TuplespaceProxy.class.getClassLoader());
					if ( !Throwable.class.isAssignableFrom(clazz) )
						return new TuplespaceProxyException(errexp);
					try {
						return (Throwable)((Struct)errexp).getSubExpression(3).getAs(clazz); /* try to deserialise object */ 
					} catch ( Deserialiser.DeserialisableException | IndexOutOfBoundsException e ) {
						try {
							Constructor<?> cons = clazz.getConstructor(String.class);
							return (Throwable)cons.newInstance(exceptionMessage);
						} catch ( NoSuchMethodException e1 ) {
							return (Throwable)clazz.newInstance();
						}
					}
				} catch ( Exception e ) {}
			}
			return new TuplespaceProxyException(errexp);
		}

		/**
		 * Releases the thread and connection when the handler is collected without deleteProxy
		 * having been called.
		 */
		@Override
		public void finalize() {
			close();
		}
		
		public void close() {
			// The event listener thread is ended and the network proxy to the tuplespace released.
			if ( eventListenThread != null )
				eventListenThread.interrupt();
			if ( space != null ) {
				NetworkProxy.deleteProxy(space);
			}
		}
		
		/**
		 * Reads events until readNextEvent returns null and fires each to the local observers. A
		 * queue error or timeout is printed and ends this drain only; the listener thread then
		 * waits for the next notification.
		 */
		protected void processEvents() {
			try {
				SExpression eventExpression = eventQueue.readNextEvent();
				
				while(eventExpression != null) {
					genericObservable.fireEvent(eventExpression);
					eventExpression = eventQueue.readNextEvent();
				}
			} catch (TuplespaceException e) {
				System.err.println("TuplespaceQueue error while reading next event" + e.toString());
			} catch (TimeoutException e) {
				System.err.println("TuplespaceQueue error while reading next event: " + e.toString());
			}
		}
		
		/**
		 * These accessors report the data the handler was built with: host, port, interfaces and
		 * id, with TuplespaceProxy as the creating class.
		 */
		@Override
		public String getHost() {
			return host;
		}
		@Override
		public Class<?>[] getImplementingInterfaces() {
			return interfaces;
		}
		@Override
		public int getPort() {
			return port;
		}
		@Override
		public Class<?> getProxyCreationClass() {
			return TuplespaceProxy.class;
		}
		@Override
		public SExpression getID() {
			return id;
		}
	}
}
