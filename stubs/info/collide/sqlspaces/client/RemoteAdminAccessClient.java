/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.client;

import info.collide.sqlspaces.commons.Configuration;
import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.User;

/**
 * Reads the server's state over its TCP port (Configuration.getNonSSLPort()). The server answers
 * only while remote admin is enabled.
 */
public class RemoteAdminAccessClient {
	public enum AdminMode {
		INVESTIGATOR
	}

	private final ClientConnector connector;

	public RemoteAdminAccessClient(User user, String host, AdminMode mode) throws TupleSpaceException {
		connector = new ClientConnector(host, Configuration.getConfiguration().getNonSSLPort(), null);
	}

	/**
	 * @return the connections per host, as "[host (n)]" joined by ", "
	 */
	public String getConns() throws TupleSpaceException {
		return (String) connector.call("getConns");
	}

	/**
	 * @return lines "Key: value"
	 */
	public String[] getHealth() throws TupleSpaceException {
		return (String[]) connector.call("getHealth");
	}

	/**
	 * @return one "signature,count" for each signature among the space's tuples
	 */
	public String[] getTupleProps(int spaceId, int version) {
		try {
			return (String[]) connector.call("getTupleProps", spaceId, version);
		} catch (TupleSpaceException e) {
			throw new IllegalStateException(e);
		}
	}
}
