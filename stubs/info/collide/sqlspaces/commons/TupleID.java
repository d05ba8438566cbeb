/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

import java.io.Serializable;

public class TupleID implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long id;

	public TupleID(long id) {
		this.id = id;
	}

	public long getID() {
		return id;
	}
}
