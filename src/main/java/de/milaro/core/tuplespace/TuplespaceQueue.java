package de.milaro.core.tuplespace;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * This class is a FIFO TupleSpace queue implementation. TupleSpaceQueue
 * represents a fifo queue in a TupleSpace.
 * 
 */
public class TuplespaceQueue extends TuplespaceContainer implements
		Queue<SExpression>, Observable<TuplespaceEvent> {

	/**
	 * This string serves as suffix to the queue elem tuples.
	 */
	private static final String QUEUE_ELEM_NAME_SUFFIX = "-queue-elem";

	/**
	 * This string serves as suffix to the queue tuple.
	 */
	private static final String QUEUE_NAME_SUFFIX = "-queue";

	/**
	 * This string is the prefix for all TupleSpace entries.
	 */
	protected static final String QUEUE_NAME_PREFIX = ":";

	/**
	 * the local space to use
	 */
	protected final Tuplespace space;

	/**
	 * the name of this queue
	 */
	protected final String name;

	/**
	 * a unique id to be used inside the queue tuple
	 */
	protected final SExpression id;

	/**
	 * the atom containing the queue name
	 */
	protected final Atom queueName;

	/**
	 * the atom containing the queue elem name
	 */
	protected final Atom queueElemName;

	/**
	 * the struct representing this queue
	 */
	protected final Struct queueQueryTuple;

	/**
	 * the struct representing the elements of this queue
	 */
	protected final Struct queueElemQueryTuple;

	/**
	 * list of observers of this class
	 */
	private final ArrayList<Observer<TuplespaceEvent>> observers;

	/**
	 * this var will be set to that index which has been last returned in a read
	 * or take operation.
	 */
	private long lastReadElem;

	/**
	 * Creates a new TupleSpaceQueue object.
	 * 
	 * @param space
	 *            the local TupleSpace object
	 * @param name
	 *            the queue name to use
	 * @param id
	 *            the unique id to use
	 * @throws TuplespaceException
	 */
	public TuplespaceQueue(Tuplespace space, String name, SExpression id)
			throws TuplespaceException {
		// Defaults to a 10000 timeout for space operations and a lease of Long.MAX_VALUE for
		// written tuples.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}

	/**
	 * Creates a new TupleSpaceQueue object.
	 * 
	 * @param space
	 *            the local TupleSpace object
	 * @param name
	 *            the queue name to use
	 * @param id
	 *            the unique id to use
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @throws TuplespaceException
	 */
	public TuplespaceQueue(Tuplespace space, String name, SExpression id,
			long timeout) throws TuplespaceException {
		this(space, name, id, timeout, Long.MAX_VALUE);
	}

	/**
	 * Creates a new TupleSpaceQueue object.
	 * 
	 * @param space
	 *            the local TupleSpace object
	 * @param name
	 *            the queue name to use
	 * @param id
	 *            the unique id to use
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @param leaseTime
	 *            the lease time to use
	 * @throws TuplespaceException
	 */
	public TuplespaceQueue(Tuplespace space, String name, SExpression id,
			long timeout, long leaseTime) throws TuplespaceException {
		// The queue tuple has the form (queueName id start end), and each element has the form
		// (queueElemName id index value), so one id scopes one queue instance in the space.
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		this.queueName = new Atom(QUEUE_NAME_PREFIX + name + QUEUE_NAME_SUFFIX);
		this.queueElemName = new Atom(QUEUE_NAME_PREFIX + name
				+ QUEUE_ELEM_NAME_SUFFIX);
		// The "?" atoms act as wildcards, so this template matches the queue tuple whatever its
		// start and end counters are.
		this.queueQueryTuple = new Struct(queueName, id, new Atom("?"),
				new Atom("?"));
		// This template matches every element of this queue, which lets deinitQueue drain them one
		// by one.
		this.queueElemQueryTuple = new Struct(queueElemName, id, new Atom("?"),
				new Atom("?"));

		this.observers = new ArrayList<>();

		// The space is asked to notify on writes of the queue tuple; push and pop both rewrite
		// that tuple, so every change to the queue triggers an event.
		Notification notification = new Notification(Notification.Command.WRITE,
				queueQueryTuple);
		space.notify(notification);
		space.addObserver(new Observer<TuplespaceEvent>() {
			public void notify(Observable<? extends TuplespaceEvent> sender,
					TuplespaceEvent event) {
				// The space observer receives events for all templates, and only those for this
				// queue's template are passed on to this queue's observers.
				if (queueQueryTuple.equals(event.getTemplate())) {
					fireEvent(event);
				}
			}
		});
	}

	/**
	 * This method initializes the tuplespace queue. If the queue exists the old
	 * queue will be removed along with it's elements.
	 * 
	 * @throws TuplespaceException
	 */
	public void initQueue() throws TuplespaceException {
		// With a timeout of 0 an absent queue does not block, so init also works on a fresh space.
		deinitQueue(0);
		// A new queue starts with start=1 and end=0, and getSize reports 0 for it because start >
		// end.
		Struct queueTuple = new Struct(queueName, id, new Atom("1"), new Atom(
				"0"));
		space.write(queueTuple, leaseTime);
	}

	/**
	 * This method returns true, if this queue object is present in the TS.
	 * 
	 * @return true if the queue object exist in the TS, false otherwise
	 * @throws TuplespaceException
	 */
	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	/**
	 * This method returns true, if this queue object is present in the TS.
	 * 
	 * @param timeout
	 *            the timeout to use
	 * @return true if the queue object exist in the TS, false otherwise
	 * @throws TuplespaceException
	 */
	public boolean isPresent(long timeout) throws TuplespaceException {
		// A timeout of zero or below means a single non-blocking check instead of a blocking read.
		if (timeout <= 0) {
			if (space.readIfExists(queueQueryTuple) != null) {
				return true;
			}
			return false;
		}
		if (space.read(queueQueryTuple, timeout) == null) {
			return false;
		}
		return true;
	}

	/**
	 * This method removes the queue object in the TS, if available. The name of
	 * the queue is also removed so you can create a new queue.
	 * 
	 * @throws TuplespaceException
	 */
	public void deinitQueue() throws TuplespaceException {
		deinitQueue(getTimeout());
	}

	/**
	 * This method removes the queue object in the TS, if available. The name of
	 * the queue is also removed so you can create a new queue.
	 * 
	 * @param timeout
	 *            the timeout to use
	 * @throws TuplespaceException
	 */
	public void deinitQueue(long timeout) throws TuplespaceException {
		// The queue tuple is removed before the elements, so any concurrent push or pop that is
		// waiting for it blocks and cannot add elements while they are being drained.
		if (timeout <= 0) {
			space.takeIfExists(queueQueryTuple);
		} else {
			space.take(queueQueryTuple, timeout);
		}
		while (space.takeIfExists(queueElemQueryTuple) != null);
	}

	/**
	 * Inserts the expression in the queue element queue.
	 * 
	 * @param tuple
	 *            the tuple to push
	 * @return the index where the tuple is written to
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public long push(SExpression tuple) throws TuplespaceException,
			TimeoutException {
		return push(tuple, getTimeout(), this.leaseTime);
	}

	/**
	 * Inserts the expression in the queue element queue.
	 * 
	 * @param tuple
	 *            the tuple to push
	 * @param timeout
	 *            the timeout to use for TS operations
	 * @return the index where the tuple is written to
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public long push(SExpression tuple, long timeout)
			throws TuplespaceException, TimeoutException {
		return push(tuple, timeout, this.leaseTime);
	}

	/**
	 * Inserts the expression in the queue element queue.
	 * 
	 * @param tuple
	 *            the tuple to push
	 * @param timeout
	 *            the timeout to use for TS operations
	 * @param leaseTime
	 *            the lease time to use
	 * @return the index where the tuple is written to
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public long push(SExpression tuple, long timeout, long leaseTime)
			throws TuplespaceException, TimeoutException {
		// Taking the queue tuple serves as the lock: other push or pop calls block until it is
		// written back below.
		Struct queue = (Struct) space.take(queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue take timed out");
		}

		long end;
		try {
			// The new index is end+1. For example, a queue at (start=1, end=0) writes its first
			// element at index 1 and stores end=1.
			end = 1 + Long.parseLong(((Atom) queue.getSubExpression(3))
					.getUTF8Data());

			Struct temp = new Struct(queueElemName, id, new Atom(
					Long.toString(end)), tuple);
			// The element is written before the queue tuple is released, so a reader that sees the
			// new end value always finds the element too.
			space.write(temp, leaseTime);

			((Atom) queue.getSubExpression(3)).setUTF8Data(Long.toString(end));
		} finally {
			// The queue tuple itself always gets the instance lease, while the element gets the
			// lease time given to this call. It is written back also when a step above failed.
			space.write(queue, this.leaseTime);
		}

		return end;
	}

	/**
	 * Gets the first expression in the list and removes it
	 * 
	 * @return the expression which has been removed
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression pop() throws TuplespaceException, TimeoutException {
		return pop(getTimeout());
	}

	/**
	 * Gets the first expression in the list and removes it
	 * 
	 * @param timeout
	 *            the timeout to use for TS operations
	 * 
	 * @return the expression which has been removed
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression pop(long timeout) throws TuplespaceException,
			TimeoutException {
		// Pop is serialized with push and with other pops by taking the queue tuple.
		Struct queue = (Struct) space.take(queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue take timed out");
		}

		long start = Long.parseLong(((Atom) queue.getSubExpression(2))
				.getUTF8Data());
		long end = Long.parseLong(((Atom) queue.getSubExpression(3))
				.getUTF8Data());

		Struct temp = new Struct(queueElemName, id, new Atom(
				Long.toString(start)), new Atom("?"));
		Struct elem = null;
		try {
			// Indexes whose element is missing, for example because its lease expired, are skipped
			// until an element is found or start passes end.
			while (start <= end) {
				((Atom) temp.getSubExpression(2)).setUTF8Data(Long
						.toString(start));
				elem = (Struct) space.takeIfExists(temp);

				// start is advanced before the check, so after the loop it points one past the
				// element that was taken.
				start++;
				if (elem != null) {
					break;
				}
			}
		} finally {
			// written back also when a take above failed, with start at the index not yet taken
			((Atom) queue.getSubExpression(2)).setUTF8Data(Long.toString(start));
			space.write(queue, this.leaseTime);
		}

		// If the queue is empty, this returns null rather than throwing, and lastReadElem stays
		// unchanged.
		if (elem == null) {
			return null;
		}
		// start was advanced past the taken element, so the element's own index is start-1.
		this.lastReadElem = start - 1;
		return elem.getSubExpression(3);
	}

	/**
	 * Returns the first element in the list and does not remove it
	 * 
	 * @return the first expression in the list
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression top() throws TuplespaceException, TimeoutException {
		return top(getTimeout());
	}

	/**
	 * Returns the first element in the list and does not remove it
	 * 
	 * @param timeout
	 *            the timeout to use
	 * 
	 * @return the first expression in the list
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression top(long timeout) throws TuplespaceException,
			TimeoutException {
		// Top only reads the queue tuple, so it does not block writers, but the element it returns
		// may be popped at the same time by someone else.
		Struct queue = (Struct) space.read(queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue read timed out");
		}

		long start = Long.parseLong(((Atom) queue.getSubExpression(2))
				.getUTF8Data());
		long end = Long.parseLong(((Atom) queue.getSubExpression(3))
				.getUTF8Data());

		Struct temp = new Struct(queueElemName, id, new Atom(
				Long.toString(start)), new Atom("?"));
		Struct elem = null;
		while (start <= end) {
			((Atom) temp.getSubExpression(2)).setUTF8Data(Long
					.toString(start));
			elem = (Struct) space.readIfExists(temp);
			if (elem != null) {
				break;
			}
			// Unlike pop, start is incremented only on a miss, so it ends up equal to the index
			// that was found.
			start++;
		}
		if (elem == null) {
			return null;
		}
		this.lastReadElem = start;
		return elem.getSubExpression(3);
	}

	/**
	 * This method returns the number of elements in this queue.
	 * 
	 * @return the number of elements available in this queue
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public long getSize() throws TuplespaceException, TimeoutException {
		return getSize(getTimeout());
	}

	/**
	 * This method returns the number of elements in this queue.
	 * 
	 * @param timeout
	 *            the timeout to use
	 * @return the number of elements available in this queue
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public long getSize(long timeout) throws TuplespaceException,
			TimeoutException {
		Struct queue = (Struct) space.read(queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue read timed out");
		}

		long start = Long.parseLong(((Atom) queue.getSubExpression(2))
				.getUTF8Data());
		long end = Long.parseLong(((Atom) queue.getSubExpression(3))
				.getUTF8Data());

		// For example, start=3 and end=5 gives 3. Indexes whose element lease has expired are
		// still counted.
		return start > end ? 0 : end - start + 1;
	}

	/**
	 * A failure in the space or a timeout surfaces as IllegalStateException, because Queue.add
	 * cannot throw checked exceptions.
	 */
	@Override
	public boolean add(SExpression tuple) {
		try {
			push(tuple, getTimeout());
			return true;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public SExpression element() {
		SExpression ret = peek();
		if (ret == null) {
			throw new NoSuchElementException();
		}
		return ret;
	}

	/**
	 * This never returns false; a timeout throws instead, as in add.
	 */
	@Override
	public boolean offer(SExpression tuple) {
		return add(tuple);
	}

	@Override
	public SExpression peek() {
		try {
			return top();
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public SExpression poll() {
		try {
			return pop();
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public SExpression remove() {
		SExpression ret = poll();
		if (ret == null) {
			throw new NoSuchElementException();
		}
		return ret;
	}

	@Override
	public boolean addAll(Collection<? extends SExpression> tuples) {
		if (tuples.isEmpty()) {
			return false;
		}
		for (SExpression exp : tuples) {
			add(exp);
		}
		return true;
	}

	@Override
	public void clear() {
		try {
			initQueue();
		} catch (TuplespaceException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	@Override
	public boolean contains(Object object) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public boolean containsAll(Collection<?> collection) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public boolean isEmpty() {
		try {
			if (getSize() == 0) {
				return true;
			}
			return false;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Iterator<SExpression> iterator() {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public boolean remove(Object object) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public boolean retainAll(Collection<?> collection) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public int size() {
		try {
			// A size larger than Integer.MAX_VALUE is truncated by this cast.
			return (int) getSize();
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Object[] toArray() {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	@Override
	public <T> T[] toArray(T[] array) {
		throw new UnsupportedOperationException("not supported by TuplespaceQueue");
	}

	/**
	 * Returns the name of this queue
	 * 
	 * @return the queue name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the id of this queue
	 * 
	 * @return the unique id of the local queue instance
	 */
	public SExpression getId() {
		return id;
	}

	/**
	 * Returns the index of the last element that has been read.
	 * 
	 * @return the last element read
	 */
	public long getLastReadElem() {
		return lastReadElem;
	}

	/**
	 * notifies all observers of this queue
	 * 
	 * @param event
	 *            the TuplespaceEvent
	 */
	@SuppressWarnings("unchecked")
	protected void fireEvent(TuplespaceEvent event) {
		// Observers are called while the list lock is held, so an observer that adds or removes an
		// observer from another thread blocks until notification ends.
		synchronized (observers) {
			for (Observer<TuplespaceEvent> observer : observers) {
				observer.notify(this, event);
			}
		}
	}

	@Override
	public void addObserver(Observer<TuplespaceEvent> observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	@Override
	public void removeObserver(Observer<TuplespaceEvent> observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}

}
