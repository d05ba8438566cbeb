/*
 * Adapts the Tuplespace interface, which works on S-expressions, onto SQLSpaces TupleSpace
 * clients. Each calling thread gets its own client, and the clients map holds it together with
 * that thread's notification sequence numbers and observers, so transactions, notifications and
 * observers belong to the thread that created them. Each operation turns the S-expression template
 * into a Tuple, calls the thread's client, converts any returned Tuple back, and wraps library
 * exceptions in TuplespaceException. A daemon timer deregisters and disconnects the clients of
 * threads that have died. UIDs come from one shared counter and are tracked in a shared list,
 * apart from any client.
 */
package de.milaro.SQLSpaceAdapter;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionParser.SExpressionParserException;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.tuplespace.Notification;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceEvent;
import de.milaro.core.tuplespace.TuplespaceException;

import info.collide.sqlspaces.client.TupleIterator;
import info.collide.sqlspaces.client.TupleSpace;
import info.collide.sqlspaces.commons.Callback;
import info.collide.sqlspaces.commons.Callback.Command;
import info.collide.sqlspaces.commons.Field;
import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleSpaceException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLSpaceAdapter implements Tuplespace,
		Observable<TuplespaceEvent> {
	/**
	 * Per-thread state: notifications maps each registered Notification to the sequence number its
	 * client returned, and observers is copy-on-write so callbacks can iterate it while other
	 * calls add or remove observers.
	 */
	class ClientInformation {
		TupleSpace space;
		HashMap<Notification, Integer> notifications;
		List<Observer<TuplespaceEvent>> observers;

		public ClientInformation(TupleSpace space) {
			this.space = space;
			this.notifications = new HashMap<>();
			this.observers = new CopyOnWriteArrayList<Observer<TuplespaceEvent>>();
		}
	}

	/**
	 * Keyed by Thread and guarded by synchronizing on the map itself; entries stay here until
	 * cleanupClients finds their thread dead.
	 */
	protected final HashMap<Thread, ClientInformation> clients;
	/**
	 * Milliseconds between cleanup runs, i.e. two minutes.
	 */
	private static final long clientCleanupPeriod = 120000;

	/**
	 * UIDs handed out or claimed so far, guarded by synchronizing on the list; lastUID starts at
	 * 1, so the first getUID returns 1.
	 */
	private final List<Long> UIDs;
	private final AtomicInteger lastUID = new AtomicInteger(1);

	public SQLSpaceAdapter() {
		clients = new HashMap<>();
		UIDs = new ArrayList<>();

		// A daemon timer, so it does not keep the JVM alive; the first cleanup runs at once, then
		// every clientCleanupPeriod.
		Timer clientCleanupTimer = new Timer(true);
		clientCleanupTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				cleanupClients();
			}
		}, 0, clientCleanupPeriod);
	}

	/**
	 * Dead threads are collected under the lock, but their notifications are deregistered through
	 * their own clients after the lock is released, and only then are they removed from the map
	 * and their clients disconnected. This keeps the remote calls out of the synchronized block.
	 * Failures during deregister and disconnect are ignored so that one client cannot stop the
	 * cleanup of the others.
	 */
	protected void cleanupClients() {
		List<Thread> removedThreads = new LinkedList<>();
		synchronized (clients) {
			for (Iterator<Thread> iterator = clients.keySet().iterator(); iterator
					.hasNext();) {
				Thread t = iterator.next();
				if (!t.isAlive()) {
					removedThreads.add(t);
				}
			}
		}

		for (Thread t : removedThreads) {
			try {
				unnotifyAll(t);
			} catch (TuplespaceException e) {
			}
			ClientInformation info;
			synchronized (clients) {
				info = clients.remove(t);
			}
			try {
				info.space.disconnect();
			} catch (TupleSpaceException e) {
			}
		}
	}

	/**
	 * TAKE maps to the library's DELETE and BOTH to ALL; convertCommandToTS below is the exact
	 * inverse.
	 */
	private static Command convertCommandToSQL(Notification.Command c) {
		switch (c) {
		case WRITE:
			return Command.WRITE;
		case TAKE:
			return Command.DELETE;
		case BOTH:
			return Command.ALL;
		}
		return null;
	}

	protected static Notification.Command convertCommandToTS(Command c) {
		switch (c) {
		case WRITE:
			return Notification.Command.WRITE;
		case DELETE:
			return Notification.Command.TAKE;
		case ALL:
			return Notification.Command.BOTH;
		}
		return null;
	}

	private TupleSpace getClient() throws TuplespaceException {
		return getClientInfo().space;
	}

	/**
	 * Creates the thread's client lazily under the clients lock, so two calls for the same thread
	 * cannot both create one.
	 */
	protected ClientInformation getClientInfo(Thread t)
			throws TuplespaceException {
		synchronized (clients) {
			ClientInformation result = clients.get(t);
			if (result == null) {
				// Jeder Thread bekommt einen eigenen Client
				try {
					result = new ClientInformation(new TupleSpace());
					clients.put(t, result);
				} catch (TupleSpaceException e) {
					throw new TuplespaceException(
							"Could not create TupleSpace client", e);
				}
			}
			return result;
		}
	}

	private ClientInformation getClientInfo() throws TuplespaceException {
		return getClientInfo(Thread.currentThread());
	}

	/**
	 * The atom "?" becomes a formal String field matching any string; every other atom becomes an
	 * actual field holding its text.
	 */
	private static Field AtomToField(Atom atom) {
		if (atom.toString().equals("?")) {
			return new Field(String.class);
		}
		return new Field(atom.toString());
	}

	/**
	 * Only top-level atoms are checked for "?"; a nested struct is stored as its text. For a
	 * struct of a, ? and a nested (b c), the tuple has an actual "a", a formal String and the text
	 * of (b c). Expressions that are neither Atom nor Struct yield null.
	 */
	private static Tuple SExpressionToTuple(SExpression expression) {
		Tuple result = null;
		if (expression instanceof Atom) {
			result = new Tuple(new Field[] { AtomToField((Atom) expression) });
		} else if (expression instanceof Struct) {
			Struct struct = (Struct) expression;
			Object[] fields = new Object[struct.getNumberOfSubExpressions()];
			for (int i = 0; i < fields.length; i++) {
				SExpression sub = struct.getSubExpression(i);
				if (sub instanceof Atom) {
					fields[i] = AtomToField((Atom) sub);
				} else {
					fields[i] = sub.toString();
				}
			}
			result = new Tuple(fields);
		}
		return result;
	}

	/**
	 * Reverses SExpressionToTuple: string fields are parsed back, so a nested struct stored as
	 * text becomes a struct again, and formal fields become the atom "?". A null tuple gives null.
	 */
	protected static SExpression tupleToSExpression(Tuple t)
			throws SExpressionParserException {
		if (t == null) {
			return null;
		}

		Struct result = new Struct();
		for (Enumeration<Field> e = t.fields(); e.hasMoreElements();) {
			Field f = e.nextElement();
			SExpression sub = null;
			// A String actual field is parsed; an actual field of any other type, as another client
			// of the server may write, is serialised like any Java object.
			switch (f.getFieldType()) {
			case ACTUAL:
				if (f.getType() == String.class) {
					String value = (String) f.getValue();
					sub = SExpressionParser.parseUTF8(value);
				} else {
					sub = SerialiserHelper.serialiseObject(f.getValue());
				}
				break;

			case FORMAL:
				sub = new Atom("?");
				break;

			case SEMIFORMAL:
				/* fall-through */
			case WILDCARD:
				/* fall-through */
			case INVERSE:
				throw new SExpressionParserException(
						"Inverse, Semiformal and Wildcard fields can't be converted to a SExpression");
			}
			result.add(sub);
		}

		return result;
	}

	/**
	 * Stores under the current thread, which is the thread notify ran on; an equal notification
	 * registered again replaces the earlier sequence number.
	 */
	private void addNotification(Notification notification, int seq)
			throws TuplespaceException {
		ClientInformation info = getClientInfo();
		HashMap<Notification, Integer> notifications = info.notifications;
		notifications.put(notification, seq);
	}

	/**
	 * Returns -1 when the thread has no such notification, which unnotify turns into an exception.
	 */
	private int removeNotification(Thread t, Notification notification)
			throws TuplespaceException {
		HashMap<Notification, Integer> notifications = getClientInfo(t).notifications;
		Integer result = notifications.remove(notification);
		if (result == null) {
			return -1;
		}
		return result.intValue();
	}

	@Override
	public void abortTransaction() throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			client.abortTransaction();
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * A duplicate UID throws and leaves the list unchanged; contains makes this a linear scan.
	 */
	@Override
	public long addUID(long UID) throws TuplespaceException {
		synchronized (UIDs) {
			if (UIDs.contains(UID)) {
				throw new TuplespaceException("UID already used");
			} else {
				UIDs.add(UID);
			}
		}
		return UID;
	}

	@Override
	public void commitTransaction() throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			client.commitTransaction();
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * Returns a copy of the current thread's keys, so callers cannot change the stored map.
	 */
	@Override
	public ArrayList<Notification> getNotifications()
			throws TuplespaceException {
		ArrayList<Notification> result = new ArrayList<Notification>();
		for (Notification n : getClientInfo().notifications.keySet()) {
			result.add(n);
		}
		return result;
	}

	/**
	 * The counter advances before addUID checks, so if the value was already claimed through
	 * addUID the exception propagates and that value is skipped next time.
	 */
	@Override
	public long getUID() throws TuplespaceException {
		long UID = lastUID.getAndIncrement();
		addUID(UID);
		return UID;
	}

	/**
	 * The transaction lives on this thread's client, so commit and abort must come from the same
	 * thread.
	 */
	@Override
	public void newTransaction() throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			client.beginTransaction();
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * Registers on the calling thread's client and captures its ClientInformation, so events reach
	 * only that thread's observers, not every client's.
	 */
	@Override
	public void notify(final Notification notification)
			throws TuplespaceException {
		Command c = convertCommandToSQL(notification.getCommand());
		Tuple template = SExpressionToTuple(notification.getTemplate());

		final Thread thread = Thread.currentThread();
		final ClientInformation info = getClientInfo(thread);

		TupleSpace client = info.space;
		try {
			// The event carries the command and the registered template, not the tuples the
			// callback receives.
			int seq = client.eventRegister(c, template, new Callback() {
				@Override
				public void call(Command cmd, int seqnum, Tuple afterTuple,
						Tuple beforeTuple) {
					Notification.Command c = convertCommandToTS(cmd);
					TuplespaceEvent event = TuplespaceEvent.newNotification(c,
							notification.getTemplate());
					for (Observer<TuplespaceEvent> observer : info.observers) {
						observer.notify(SQLSpaceAdapter.this, event);
					}
				}
			}, false);

			// The sequence number is stored so unnotify can later deregister exactly this
			// registration.
			addNotification(notification, seq);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}

	}

	/**
	 * Delegates to waitToRead with no timeout; readIfExists below uses the library's plain read
	 * instead.
	 */
	@Override
	public SExpression read(SExpression expression) throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.waitToRead(SExpressionToTuple(expression));
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	@Override
	public SExpression read(SExpression expression, long timeout)
			throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.waitToRead(SExpressionToTuple(expression),
					timeout);
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	@Override
	public SExpression readIfExists(SExpression expression)
			throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.read(SExpressionToTuple(expression));
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * Long.valueOf makes this call remove(Object) rather than remove(int index); releasing an
	 * unknown UID does nothing.
	 */
	@Override
	public long releaseUID(long UID) throws TuplespaceException {
		synchronized (UIDs) {
			UIDs.remove(Long.valueOf(UID));
		}
		return UID;
	}

	/**
	 * Takes with the empty-field template, the same one scan(int) uses to list the whole space.
	 */
	@Override
	public void resetSpace() throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			client.takeAll(new Tuple(new Field[0]));
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * The size check caps the result at maxElems even if the iterator yields more; each tuple is
	 * converted as it is read.
	 */
	private ArrayList<SExpression> scan(Tuple tuple, int maxElems)
			throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			ArrayList<SExpression> result = new ArrayList<SExpression>();
			TupleIterator it = client.readAll(tuple, maxElems);
			while (result.size() < maxElems && it.hasNext()) {
				result.add(tupleToSExpression(it.next()));
			}
			return result;
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * Integer.MAX_VALUE serves as "no limit".
	 */
	@Override
	public ArrayList<SExpression> scan() throws TuplespaceException {
		return scan(Integer.MAX_VALUE);
	}

	@Override
	public ArrayList<SExpression> scan(int maxElems) throws TuplespaceException {
		return scan(new Tuple(new Field[0]), maxElems);
	}

	@Override
	public ArrayList<SExpression> scan(SExpression expression)
			throws TuplespaceException {
		return scan(expression, Integer.MAX_VALUE);
	}

	@Override
	public ArrayList<SExpression> scan(SExpression expression, int maxElems)
			throws TuplespaceException {
		return scan(SExpressionToTuple(expression), maxElems);
	}

	/**
	 * Delegates to waitToTake with no timeout; takeIfExists below uses the library's plain take
	 * instead.
	 */
	@Override
	public SExpression take(SExpression expression) throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.waitToTake(SExpressionToTuple(expression));
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	@Override
	public SExpression take(SExpression expression, long timeout)
			throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.waitToTake(SExpressionToTuple(expression),
					timeout);
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	@Override
	public SExpression takeIfExists(SExpression expression)
			throws TuplespaceException {
		TupleSpace client = getClient();
		try {
			Tuple result = client.take(SExpressionToTuple(expression));
			return tupleToSExpression(result);
		} catch (SExpressionParserException e) {
			throw new TuplespaceException(e);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * The entry is removed from the map before eventDeRegister runs, so if deregistering fails the
	 * notification is no longer listed.
	 */
	private void unnotify(Thread t, Notification notification)
			throws TuplespaceException {
		TupleSpace client = getClientInfo(t).space;
		int seq = removeNotification(t, notification);

		if (seq == -1) {
			throw new TuplespaceException("No matching Notification found");
		}

		try {
			client.eventDeRegister(seq);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	@Override
	public void unnotify(Notification notification) throws TuplespaceException {
		unnotify(Thread.currentThread(), notification);
	}

	/**
	 * Stops at the first failing unnotify, leaving the remaining notifications registered and
	 * listed.
	 */
	protected void unnotifyAll(Thread t) throws TuplespaceException {
		HashMap<Notification, Integer> notifications = getClientInfo(t).notifications;
		// unnotify removes entries from the map, so iterate over a copy
		for (Notification n : new ArrayList<Notification>(notifications.keySet())) {
			unnotify(t, n);
		}
	}

	@Override
	public void unnotifyAll() throws TuplespaceException {
		unnotifyAll(Thread.currentThread());
	}

	@Override
	public void write(SExpression expression) throws TuplespaceException {
		TupleSpace client = getClient();

		Tuple tuple = SExpressionToTuple(expression);
		try {
			client.write(tuple);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * The lease is set on the tuple as its expiration before it is written.
	 */
	@Override
	public void write(SExpression expression, long leasetime)
			throws TuplespaceException {
		TupleSpace client = getClient();

		Tuple tuple = SExpressionToTuple(expression);
		tuple.setExpiration(leasetime);
		try {
			client.write(tuple);
		} catch (TupleSpaceException e) {
			throw new TuplespaceException(e);
		}
	}

	/**
	 * Observers are attached to the calling thread's client only; if creating that client fails
	 * the observer is dropped after printing the stack trace.
	 */
	@Override
	public void addObserver(Observer<TuplespaceEvent> observer) {
		ClientInformation info;
		try {
			info = getClientInfo();
		} catch (TuplespaceException e) {
			e.printStackTrace();
			return;
		}
		info.observers.add(observer);
	}

	/**
	 * Unlike notification callbacks, this delivers to the observers of every client, and it holds
	 * the clients lock while observers run.
	 */
	public void fireEvent(TuplespaceEvent event) {
		synchronized (clients) {
			for (ClientInformation info : clients.values()) {
				for (Observer<TuplespaceEvent> observer : info.observers) {
					observer.notify(this, event);
				}
			}
		}
	}

	/**
	 * Only removes the observer from the calling thread's list, so it must run on the thread that
	 * added it.
	 */
	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer) {
		ClientInformation info;
		try {
			info = getClientInfo();
		} catch (TuplespaceException e) {
			e.printStackTrace();
			return;
		}
		info.observers.remove(observer);
	}
}
