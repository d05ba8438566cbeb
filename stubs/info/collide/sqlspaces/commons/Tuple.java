/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class Tuple implements Serializable {
	private static final long serialVersionUID = 1L;

	private static final List<Class<?>> SIGNATURE_TYPES = Arrays.asList(String.class, Integer.class, Long.class,
			Double.class, Boolean.class);

	private final Field[] fields;
	private TupleID tupleID;
	private long expiration;

	public Tuple(Field... fields) {
		this.fields = fields;
	}

	/**
	 * A Field stays a Field, anything else becomes an actual field.
	 */
	public Tuple(Object... values) {
		fields = new Field[values.length];
		for (int i = 0; i < values.length; i++)
			fields[i] = values[i] instanceof Field ? (Field) values[i] : new Field(values[i]);
	}

	/**
	 * Reads a signature such as "String=lamp;Integer=3" or "String;Integer": fields separated by
	 * ';', each a type name (a formal field) or Type=value (an actual one).
	 */
	public static Tuple createFromExtendedSignature(String signature) {
		if (signature.isEmpty())
			throw new IllegalArgumentException("empty signature");
		String[] parts = signature.split(";");
		Field[] fields = new Field[parts.length];
		for (int i = 0; i < parts.length; i++) {
			int eq = parts[i].indexOf('=');
			String typeName = eq < 0 ? parts[i] : parts[i].substring(0, eq);
			Class<?> type = null;
			for (Class<?> c : SIGNATURE_TYPES)
				if (c.getSimpleName().equals(typeName))
					type = c;
			if (type == null)
				throw new IllegalArgumentException("unknown type " + typeName);
			if (eq < 0) {
				fields[i] = new Field(type);
				continue;
			}
			String v = parts[i].substring(eq + 1);
			fields[i] = new Field(type == String.class ? v
					: type == Integer.class ? Integer.valueOf(v)
					: type == Long.class ? Long.valueOf(v)
					: type == Double.class ? (Object) Double.valueOf(v) : Boolean.valueOf(v));
		}
		return new Tuple(fields);
	}

	public Enumeration<Field> fields() {
		return Collections.enumeration(Arrays.asList(fields));
	}

	public Field[] getFields() {
		return fields;
	}

	public TupleID getTupleID() {
		return tupleID;
	}

	public void setTupleID(TupleID tupleID) {
		this.tupleID = tupleID;
	}

	/**
	 * @return the lease in milliseconds from the write, 0 for none
	 */
	public long getExpiration() {
		return expiration;
	}

	/**
	 * @param expiration
	 *            lease in milliseconds from the write, after which the tuple is gone; 0 or less for
	 *            none
	 */
	public void setExpiration(long expiration) {
		this.expiration = expiration;
	}
}
