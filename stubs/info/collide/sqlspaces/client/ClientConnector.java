/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.client;

import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.command.QueryCommand;
import info.collide.sqlspaces.commons.command.TSResponse;
import info.collide.sqlspaces.server.Server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

/**
 * A client's link to its session on the server: the session itself when the server runs in this
 * process, or a TCP connection on which each call goes out as {method, arguments} and comes back as
 * {true, result} or {false, exception} (Java object streams).
 */
public class ClientConnector {
	private Server.Session session;
	private Socket socket;
	private ObjectOutputStream out;
	private ObjectInputStream in;

	/** connects to the server running in this process */
	ClientConnector(String space) throws TupleSpaceException {
		session = Server.connect(space, "localhost");
	}

	/** connects to a server over TCP; a null space joins none */
	ClientConnector(String host, int port, String space) throws TupleSpaceException {
		try {
			socket = new Socket(host, port);
			out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN,
					"cannot connect to " + host + ":" + port + ": " + e);
		}
		call(null, space);
	}

	Object call(String method, Object... args) throws TupleSpaceException {
		if (session != null)
			return session.call(method, args);
		synchronized (this) {
			if (socket == null)
				throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "not connected");
			Object[] answer;
			try {
				out.writeObject(new Object[] { method, args });
				out.reset();
				out.flush();
				answer = (Object[]) in.readObject();
			} catch (IOException | ClassNotFoundException e) {
				throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "connection failed: " + e);
			}
			if (Boolean.TRUE.equals(answer[0]))
				return answer[1];
			if (answer[1] instanceof TupleSpaceException)
				throw (TupleSpaceException) answer[1];
			throw (RuntimeException) answer[1];
		}
	}

	public TSResponse sendReceive(QueryCommand command) throws TupleSpaceException {
		return (TSResponse) call("query", command);
	}

	public boolean isConnected() {
		return session != null ? !session.isClosed() : socket != null;
	}

	void disconnect() throws TupleSpaceException {
		call("disconnect");
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}
}
