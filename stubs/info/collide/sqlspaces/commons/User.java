/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

/**
 * The name a client connects with; the stand-in server does not check it.
 */
public class User {
	public User(String name) {
	}
}
