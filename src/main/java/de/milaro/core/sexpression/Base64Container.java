package de.milaro.core.sexpression;

/**
 * class used to represent special base64 container
 * 
 */
public class Base64Container extends SExpression {
	private SExpression inner;

	/**
	 * inits a Base64 container with the given SExpression inside
	 * @param inner SExpression to wrap
	 */
	public Base64Container(SExpression inner) {
		// The inner expression is not copied; unwrapping without a deep copy returns objects
		// shared with it.
		this.inner = inner;
	}
	
	/**
	 * Gets inner SExpression inside this Base64 container
	 * 
	 * @return inner SExpression
	 */
	public SExpression getInnerExpression() {
		return inner;
	}

	@Override
	public Type getType() {
		return Type.Base64Container;
	}

	@Override
	public SExpression unwrapBase64Container(boolean deepCopy) {
		// Recursive, so nested containers collapse down to the innermost atom or struct.
		return inner.unwrapBase64Container(deepCopy);
	}

	@Override
    public int hashCode() {
		// Negated so a container hashes differently from its bare content, e.g. inner hash 7 gives
		// -7. Equal containers still have equal hashes.
		return -inner.hashCode();
	}
	
	@Override
	protected boolean equals(SExpression e, boolean wildcards) {
	    if (wildcards) {
	        if (e.getType() == Type.Atom && ((Atom) e).getEncoding() == Atom.Encoding.Token && ((Atom) e).equalsUTF8String("?"))
	            return true;
	    }
	    
		// A container never equals its unwrapped content; both sides must be containers.
		if (e.getType() == Type.Base64Container && inner.equals(((Base64Container) e).inner, wildcards))
			return true;
		else
			return false;
	}
}
