/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

/**
 * Called on a thread of the server for every write (WRITE) or take (DELETE) that matches the
 * template it was registered with. A WRITE passes the written tuple as afterTuple, a DELETE the
 * taken one as beforeTuple.
 */
public interface Callback {
	public enum Command {
		WRITE, DELETE, ALL
	}

	public void call(Command command, int seqnum, Tuple afterTuple, Tuple beforeTuple);
}
