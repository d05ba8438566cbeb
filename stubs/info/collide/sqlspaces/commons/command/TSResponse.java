/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons.command;

import info.collide.sqlspaces.commons.Tuple;

import java.io.Serializable;
import java.util.List;

public class TSResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ResponseType {
		ANSWER
	}

	private final String id;
	private final ResponseType type;
	private final List<Tuple> tuples;

	public TSResponse(String id, ResponseType type, List<Tuple> tuples) {
		this.id = id;
		this.type = type;
		this.tuples = tuples;
	}

	public String getId() {
		return id;
	}

	public ResponseType getType() {
		return type;
	}

	public int getTupleCount() {
		return tuples.size();
	}

	public List<Tuple> getTuples() {
		return tuples;
	}
}
