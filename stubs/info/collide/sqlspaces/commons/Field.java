/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

import java.io.Serializable;

/**
 * One field of a tuple: an actual field holds a value, a formal field only its type. In a template
 * a formal field matches any value of its type.
 */
public class Field implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum FieldType {
		ACTUAL, FORMAL, SEMIFORMAL, WILDCARD, INVERSE
	}

	private final FieldType fieldType;
	private final Class<?> type;
	private final Object value;

	public Field(Class<?> type) {
		this.fieldType = FieldType.FORMAL;
		this.type = type;
		this.value = null;
	}

	public Field(Object value) {
		this.fieldType = FieldType.ACTUAL;
		this.type = value.getClass();
		this.value = value;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * The signature text of this field: the type name, followed by "=value" for an actual field.
	 */
	@Override
	public String toString() {
		return fieldType == FieldType.ACTUAL ? type.getSimpleName() + "=" + value : type.getSimpleName();
	}
}
