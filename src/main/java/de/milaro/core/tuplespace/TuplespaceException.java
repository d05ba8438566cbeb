package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.SExpression;

/**
 * Tuplespace error that may also carry the s-expression that caused it, for callers that need to
 * inspect the failing tuple.
 */
public class TuplespaceException extends Exception {
	private static final long serialVersionUID = -283003043783627369L;
	
	private SExpression causingExpression;

	/**
     * Creates a tuplespace exception with null as its error detail message.
     */
    public TuplespaceException() {
        super();
    }
    
    /**
     * Creates a tuplespace exception with the specified detail
     * message. The error message string s can later be
     * retrieved by the {@link
     * java.lang.Throwable#getMessage}
     * method of class java.lang.Throwable.
     *
     * @param   message   the detail message.
     */
	public TuplespaceException(String message) {
		super(message);
	}
	
    /**
     * Constructs a new exception with the specified detail message and
     * cause.  <p>Note that the detail message associated with
     * <code>cause</code> is <i>not</i> automatically incorporated in
     * this exception's detail message.
     *
     * @param  message the detail message (which is saved for later retrieval
     *         by the {@link Throwable#getMessage()} method).
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link Throwable#getCause()} method).  (A <tt>null</tt> value
     *         is permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public TuplespaceException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructs a new exception with the specified cause and a detail
     * message of <tt>(cause==null ? null : cause.toString())</tt> (which
     * typically contains the class and detail message of <tt>cause</tt>).
     * This constructor is useful for exceptions that are little more than
     * wrappers for other throwables (for example, {@link
     * java.security.PrivilegedActionException}).
     *
     * @param  cause the cause (which is saved for later retrieval by the
     *         {@link Throwable#getCause()} method).  (A <tt>null</tt> value is
     *         permitted, and indicates that the cause is nonexistent or
     *         unknown.)
     */
    public TuplespaceException(Throwable cause) {
        super(cause);
    }
	
	/**
	 * Leaves the message and cause null; only the causing expression is recorded.
	 */
	public TuplespaceException(SExpression causingExpression) {
		this.causingExpression = causingExpression;
	}
	
	public TuplespaceException(String message, SExpression causingExpression) {
		super(message);
		this.causingExpression = causingExpression;
	}
	
	public TuplespaceException(String message, Throwable cause, SExpression causingExpression) {
		super(message, cause);
		this.causingExpression = causingExpression;
	}
	
	public TuplespaceException(Throwable cause, SExpression causingExpression) {
		super(cause);
		this.causingExpression = causingExpression;
	}
	
	/**
	 * Null unless one of the constructors taking an SExpression was used.
	 */
	public SExpression getCausingExpression() {
		return this.causingExpression;
	}
}
