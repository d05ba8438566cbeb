/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons.command;

import info.collide.sqlspaces.commons.Tuple;

import java.io.Serializable;

/**
 * Asks for the tuples matching a template, a window of windowSize tuples at a time. Without an id it
 * starts a query; with the id the server answered, it fetches the next window; window size -1
 * closes the query.
 */
public class QueryCommand implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Tuple template;
	private int windowSize;
	private String id;

	public QueryCommand(Tuple template, int windowSize) {
		this.template = template;
		this.windowSize = windowSize;
	}

	public Tuple getTemplate() {
		return template;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
