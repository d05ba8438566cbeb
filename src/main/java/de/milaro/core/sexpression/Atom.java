package de.milaro.core.sexpression;

import de.milaro.core.base.Toolbox;

import java.util.Arrays;

/**
 * an atom
 * 
 */
public class Atom extends SExpression {

    public static enum Encoding {
        Token, Quoted, Hex, Verbatim, Base64
    }
    
    /**
     * Token atom "?". The equals methods with wildcards enabled treat a Token-encoded "?" on the
     * pattern side as matching any expression.
     */
    public static final SExpression WILDCARD = new Atom("?");

    private byte[] data;
    private Encoding encoding;
    private byte[] displayHintData;
    private Encoding displayHintEncoding;

    /**
     * creates an empty token atom
     */
    public Atom() {
        // An empty byte array rather than null, so getData().length and equalsUTF8String work on a
        // default atom.
        this(new byte[0], Encoding.Token, null, null);
    }

    /**
     * creates a new atom with the given content. required encoding is determined automatically 
     * @param UTF8data data to set as UTF8 encoded atom
     */
    public Atom(String UTF8data) {
        this(UTF8data, null);
    }
    
    /**
     * creates a new atom with the given content and encoding
     * @param UTF8data data to set as UTF8 encoded atom
     * @param encoding encoding (use null for auto-detection)
     */    
    public Atom(String UTF8data, Encoding encoding) {
        data = Toolbox.toUTF8Bytes(UTF8data);
        if (encoding == null) {
            // determine required encoding
            if (UTF8data.contains("(") || UTF8data.contains(")") || UTF8data.contains("[") || UTF8data.contains("]")) {
                encoding = Encoding.Quoted;
            }
            
            // The loop keeps scanning after the first match, but a single whitespace byte is
            // enough to choose Quoted. Whitespace is judged per UTF-8 byte by the parser's rule,
            // so the choice agrees with how the text will be read back.
            if (encoding == null) {
                for (int i = 0; i < data.length; i++) {
                    if (SExpressionParser.isWhitespace(data[i])) {
                        encoding = Encoding.Quoted;
                    }
                }
            }
            // Neither brackets nor whitespace were found, so the text is written bare as a token.
            if (encoding == null) {
                encoding = Encoding.Token;
            }
        }
        this.encoding = encoding;
        // The string constructors never carry a display hint, so both hint fields start null.
        setDisplayHintData(null);
        setDisplayHintEncoding(null);
    }
    
    /**
     * creates a new non-UTF8 atom
     * @param data content bytes
     * @param encoding encoding to use
     */
    public Atom(byte[] data, Encoding encoding) {
        this(data, encoding, /** displayhint-data */null,  /** displayhint-encoding */null);
    }

    /**
     * creates a construct with the given raw content and settings
     * @param data content bytes
     * @param encoding encoding to use
     * @param displayHintData bytes of display-hint data
     * @param displayHintEncoding encoding of display hint data
     */
    public Atom(byte[] data, Encoding encoding, byte[] displayHintData, Encoding displayHintEncoding) {
        // The array is stored, not copied; later changes to the caller's array show up in this
        // atom and change its hash.
        this.data = data;
        this.encoding = encoding;

        setDisplayHintData(displayHintData);
        setDisplayHintEncoding(displayHintEncoding);
    }

    /**
     * Sets the binary content of this Atom
     * 
     * @param data new data
     */
    public void setData(byte[] data) {
        // Stores the reference without copying and leaves the encoding as it was. A Token atom
        // given whitespace or bracket bytes here is not switched to Quoted.
        this.data = data;
    }

    /**
     * sets the content of this atom
     * 
     * @param data new data
     */
    public void setUTF8Data(String data) {
        // Unlike the String constructor, the encoding is not recomputed here.
        this.data = Toolbox.toUTF8Bytes(data);
    }
    
    /**
     * gets this atom's content
     * 
     * @return this atom's content
     */
    public byte[] getData() {
        // Returns the internal array, so writing into it changes this atom in place.
        return data;
    }
    
    /**
     * gets this atom's content as String (interpreting as UTF8 coding)
     * 
     * @return this atom's content
     */
    public String getUTF8Data() {
        return Toolbox.toUTF8String(data);
    }

    /**
     * Sets encoding of this Atom
     * 
     * @param encoding new encoding
     */
    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    /**
     * gets encoding of this Atom
     * 
     * @return this atom's encoding
     */
    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * checks if display-hint is set 
     * @return true if display-hint data is set, false otherwise
     */
    public boolean isDisplayHintSet() {
        // Only the data decides whether a hint is present; the hint encoding is not looked at.
        if (displayHintData != null)
            return true;
        else
            return false;
    }
    
    /**
     * Sets the binary content of this Atom display hint
     * 
     * @param displayHintData new data
     */    
    public void setDisplayHintData(byte[] displayHintData) {
        this.displayHintData = displayHintData;
    }

    /**
     * gets this atom display-hint's data
     * 
     * @return display-hint content or null if no display-hint was set
     */
    public byte[] getDisplayHintData() {
        return displayHintData;
    }
    
    /**
     * Sets display-hint nested encoding of this Atom
     * 
     * @param displayHintEncoding new display-hint nested encoding
     */
    public void setDisplayHintEncoding(Encoding displayHintEncoding) {
        this.displayHintEncoding = displayHintEncoding;
    }

    /**
     * gets display-hint nested encoding of this Atom
     * 
     * @return this atom's display-hint nested encoding or null if no display-hint is set
     */
    public Encoding getDisplayHintEncoding() {
        return displayHintEncoding;
    }

    @Override
    public Type getType() {
        return Type.Atom;
    }
    
	@Override
	public SExpression unwrapBase64Container(boolean deepCopy) {
        if (deepCopy) {
		    // A deep copy clones both byte arrays so the copy shares no mutable state. A shallow
		    // call returns this very instance.
		    return new Atom(data == null ? null : data.clone(), encoding, displayHintData == null ? null : displayHintData.clone(), displayHintEncoding);
        } else {
            return this;
        }
	}

	/**
	 * a special equals() method: checks if the given string represents the same
	 * data as this atom does (does not check encoding or the SExpression type)
	 * 
	 * @param s String to compare
	 * @return true if s contains the same content, false otherweise
	 */
	public boolean equalsUTF8String(String s) {
		// Compares bytes after UTF-8 encoding, so encoding and display hint are ignored. Fails if
		// data is null.
		byte[] b = Toolbox.toUTF8Bytes(s);

		if (b.length != data.length)
			return false;

		for (int i = 0; i < b.length; i++) {
			if (b[i] != data[i])
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		int hash = Arrays.hashCode(data);
		// Fails if encoding is null. Atoms built from bytes with a null encoding cannot be hashed.
		hash += encoding.hashCode();
		// The hint encoding is hashed only when hint data is present; with hint data and a null
		// hint encoding this fails. This matches equals, which only compares the hint encoding
		// when data is present.
		if (displayHintData != null) {
            hash += Arrays.hashCode(displayHintData);
            hash += displayHintEncoding.hashCode();
		}
		
		return hash;
	}
	
    protected boolean equals(SExpression e, boolean wildcards) {
        if (wildcards) {
            // The wildcard is checked only on the argument, so a.matchPattern(p) lets p hold "?".
            // A "?" held by this atom does not match everything.
            if (e.getType() == Type.Atom && ((Atom) e).getEncoding() == Encoding.Token && ((Atom) e).equalsUTF8String("?"))
                return true;
        }
        
        if (e.getType() != Type.Atom)
            return false;

        // Same bytes in a different encoding are not equal, so "abc" as Token differs from "abc"
        // as Quoted.
        if (getEncoding() != ((Atom) e).getEncoding())
            return false;
        if (getData().length != ((Atom) e).getData().length)
            return false;
        for (int i = 0; i < getData().length; i++) {
            if (getData()[i] != ((Atom) e).getData()[i])
                return false;
        }

        // One side having a hint and the other not means unequal. The per-byte checks below run
        // only when both have one.
        if ((getDisplayHintData() == null) != (((Atom) e).getDisplayHintData() == null))
            return false;
        if (getDisplayHintData() != null) {
            if (getDisplayHintEncoding() != ((Atom) e).getDisplayHintEncoding())
                return false;
            if (getDisplayHintData().length != ((Atom) e).getDisplayHintData().length)
                return false;

            for (int i = 0; i < getDisplayHintData().length; i++) {
                if (getDisplayHintData()[i] != ((Atom) e).getDisplayHintData()[i])
                    return false;
            }
        }

        return true;
    }
}
