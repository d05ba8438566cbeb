/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.client;

import info.collide.sqlspaces.commons.Callback;
import info.collide.sqlspaces.commons.Space;
import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleID;
import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.User;
import info.collide.sqlspaces.commons.command.QueryCommand;

import java.util.logging.Logger;

/**
 * A client of one space. read and take answer at once (null when nothing matches); waitToRead and
 * waitToTake block until a tuple matches, or give null after the timeout in milliseconds.
 */
public class TupleSpace {
	public static final Logger LOGGER = Logger.getLogger(TupleSpace.class.getName());

	private final ClientConnector connector;

	/** a client of the space "default" on the server running in this process */
	public TupleSpace() throws TupleSpaceException {
		connector = new ClientConnector("default");
	}

	public TupleSpace(User user, String host, int port, String space) throws TupleSpaceException {
		connector = new ClientConnector(host, port, space);
	}

	public TupleID write(Tuple tuple) throws TupleSpaceException {
		return (TupleID) connector.call("write", tuple);
	}

	public Tuple read(Tuple template) throws TupleSpaceException {
		return waitToRead(template, 0);
	}

	public Tuple take(Tuple template) throws TupleSpaceException {
		return waitToTake(template, 0);
	}

	public Tuple waitToRead(Tuple template) throws TupleSpaceException {
		return waitToRead(template, -1);
	}

	public Tuple waitToRead(Tuple template, long timeout) throws TupleSpaceException {
		return (Tuple) connector.call("waitFor", template, timeout, false);
	}

	public Tuple waitToTake(Tuple template) throws TupleSpaceException {
		return waitToTake(template, -1);
	}

	public Tuple waitToTake(Tuple template, long timeout) throws TupleSpaceException {
		return (Tuple) connector.call("waitFor", template, timeout, true);
	}

	public Tuple[] readAll(Tuple template) throws TupleSpaceException {
		return (Tuple[]) connector.call("all", template, false);
	}

	public TupleIterator readAll(Tuple template, int windowSize) throws TupleSpaceException {
		return new TupleIterator(connector, new QueryCommand(template, windowSize));
	}

	public Tuple[] takeAll(Tuple template) throws TupleSpaceException {
		return (Tuple[]) connector.call("all", template, true);
	}

	/**
	 * @return the handle that eventDeRegister takes
	 */
	public int eventRegister(Callback.Command command, Tuple template, Callback callback, boolean withTuples)
			throws TupleSpaceException {
		return (Integer) connector.call("eventRegister", command, template, callback, withTuples);
	}

	public void eventDeRegister(int handle) throws TupleSpaceException {
		connector.call("eventDeRegister", handle);
	}

	public void beginTransaction() throws TupleSpaceException {
		connector.call("beginTransaction");
	}

	public void commitTransaction() throws TupleSpaceException {
		connector.call("commitTransaction");
	}

	public void abortTransaction() throws TupleSpaceException {
		connector.call("abortTransaction");
	}

	/** this client's own space */
	public Space[] getSpaces() throws TupleSpaceException {
		return (Space[]) connector.call("getSpaces");
	}

	public Space[] getAllSpaces() throws TupleSpaceException {
		return (Space[]) connector.call("getAllSpaces");
	}

	public void disconnect() throws TupleSpaceException {
		connector.disconnect();
	}
}
