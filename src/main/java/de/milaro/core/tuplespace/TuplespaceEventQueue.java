package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.util.concurrent.TimeoutException;

/**
 * Reads events from a queue without taking them, so several readers can follow the same queue,
 * each keeping its own read position.
 */
public class TuplespaceEventQueue extends TuplespaceQueue {

	/**
	 * Long.MAX_VALUE until initEventQueueReader runs, so readNextEvent finds nothing to read
	 * before that.
	 */
	private long nextEventIndexToRead = Long.MAX_VALUE;

	/**
	 * creates a queue reader that creates events
	 * 
	 * @param space
	 * @param name
	 * @param id
	 * @throws TuplespaceException
	 */
	public TuplespaceEventQueue(Tuplespace space, String name, SExpression id) throws TuplespaceException {
		super(space, name, id);
	}

	/**
	 * creates a queue reader that creates events with custom timeout value
	 * 
	 * @param space
	 * @param name
	 * @param id
	 * @param timeout
	 *            the timeout in ms
	 * @throws TuplespaceException
	 */
	public TuplespaceEventQueue(Tuplespace space, String name, SExpression id, long timeout)
			throws TuplespaceException {
		super(space, name, id, timeout);
	}

	/**
	 * creates a queue reader that creates events with custom timeout and lease time values
	 * 
	 * @param space
	 * @param name
	 * @param id
	 * @param timeout
	 *            the timeout in ms
	 * @param leaseTime
	 *            the lease time in ms
	 * @throws TuplespaceException
	 */
	public TuplespaceEventQueue(Tuplespace space, String name, SExpression id, long timeout, long leaseTime)
			throws TuplespaceException {
		super(space, name, id, timeout, leaseTime);
	}

	/**
	 * reads the queue state and initializes the event queue reading index using the initial timeout value
	 * 
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public void initEventQueueReader() throws TuplespaceException, TimeoutException {
		initEventQueueReader(this.timeout);
	}

	/**
	 * reads the queue state and initializes the event queue reading index using a custom timeout value
	 * 
	 * @param timeout
	 *            the timeout in ms
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public void initEventQueueReader(long timeout) throws TuplespaceException, TimeoutException {
		Struct queue = (Struct) space.read(queueQueryTuple, timeout);
		if (queue == null) {
			throw new TimeoutException("queue tuple read timed out");
		}
		long end = Long.parseLong(((Atom) queue.getSubExpression(3)).getUTF8Data());
		// Starts after the current last element, so only events appended from now on are returned;
		// with end 41 the first read asks for index 42.
		nextEventIndexToRead = end + 1;
	}

	/**
	 * reads the next event of the event queue if available using the initial timeout value
	 * 
	 * @return an event if available, null otherwise
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression readNextEvent() throws TuplespaceException, TimeoutException {
		return readNextEvent(this.timeout);
	}

	/**
	 * reads the next event of the event queue if available using a custom timeout value
	 * 
	 * @param timeout
	 *            the timeout in ms
	 * @return an event if available, null otherwise
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression readNextEvent(long timeout) throws TuplespaceException, TimeoutException {
		// Pattern for the element at the read position; the "?" in the last field matches any
		// event payload.
		Struct temp = new Struct(queueElemName, id, new Atom(Long.toString(nextEventIndexToRead)), new Atom("?"));
		Struct ret = (Struct) space.readIfExists(temp);
		// Nothing at the expected index, so it may have been removed; scan forward up to the
		// current queue end to skip the gap.
		if (ret == null) {
			Struct queue = (Struct) space.read(queueQueryTuple, timeout);
			if (queue == null) {
				throw new TimeoutException("queue tuple read timed out");
			}
			long end = Long.parseLong(((Atom) queue.getSubExpression(3)).getUTF8Data());
			// Stops at end + 1, so a reader that is already past the end reads nothing and keeps
			// its position.
			while (ret == null && nextEventIndexToRead <= end) {
				nextEventIndexToRead++;
				((Atom) temp.getSubExpression(2)).setUTF8Data(Long.toString(nextEventIndexToRead));
				ret = (Struct) space.readIfExists(temp);
			}
		}

		// The position only advances when an event is returned, so a miss is retried from the same
		// index next time.
		if (ret != null) {
			nextEventIndexToRead++;
			return ret.getSubExpression(3);
		}

		return null;
	}

}
