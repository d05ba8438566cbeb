/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A named space of the server. Each space has exactly one version.
 */
public class Space implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Version implements Serializable {
		private static final long serialVersionUID = 1L;

		private final int version;

		public Version(int version) {
			this.version = version;
		}

		public int getVersion() {
			return version;
		}
	}

	private final String name;
	private final int id;
	private final Version version = new Version(1);

	public Space(String name, int id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public int getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	public List<Version> getAllVersions() {
		return Collections.singletonList(version);
	}
}
