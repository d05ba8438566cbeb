/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

public class TupleSpaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum TupleSpaceError {
		UNKNOWN
	}

	private final TupleSpaceError error;

	public TupleSpaceException(TupleSpaceError error, String message) {
		super(message);
		this.error = error;
	}

	@Override
	public String toString() {
		return super.toString() + " (" + error + ")";
	}
}
