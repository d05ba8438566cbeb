package de.milaro.core.sexpression;

import de.milaro.core.base.Toolbox;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser.DeserialisableException;
import de.milaro.core.sexpression.serialiser.Serialisable;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.util.Hashtable;

/**
 * abstract class used to represent S-Expressions
 */
public abstract class SExpression implements Serialisable, Deserialisable {
    /**
     * the type of an SExpression, determing the subclass it contains: -
     * {@link Type#Atom} - {@link Atom} - {@link Type#Struct} - {@link Struct} -
     * <i>{@link Type#Base64Container}</i> - {@link Base64Container} (helper SExpression type, intended for atom content only)
     */
    public static enum Type {
        Atom, Struct, Base64Container
    }
    
    public abstract Type getType();

    /**
     * gets the SExpression instance which is contained inside base64containers.
     * 
     * @param deepCopy true if a deep copy should be created, false to return a reference to the inner sexpression
     * @return inner SExpression
     */
    public abstract SExpression unwrapBase64Container(boolean deepCopy);
    
    /**
     * Creates an SExpression object from the given object. The SExpression is created according to the current serialiser configuration and
     * the registered serialisers
     *  @param object object to serialse
     * @return SExpression-representation of the given object
     */
    public static SExpression fromObject(Object object) {
        return SerialiserHelper.serialiseObject(object);
    }
    
    public static SExpression fromObject(Object object, Class<?> intendedClass, boolean enableModifiers) {
        return fromObject(object, GClass.fromClass(intendedClass), enableModifiers);
    }
    
    public static SExpression fromObject(Object object, GClass intendedClass, boolean enableModifiers) {
        return SerialiserHelper.serialiseObject(object, intendedClass, null, enableModifiers);
    }

    /**
     * converts this SExpression to an object of the given type. The conversion is done using the deserialisers, registered at the serialiser and the
     * caller is responsible for the result class.
     * @param <T> type of the intended result class
     * @param type type of the intended result object
     * @return deserialised object
     */
    public <T> T getAs(GClass type) throws DeserialisableException {
        // Starts each top-level conversion with a fresh id map, so references are resolved only
        // within this one call.
        return getAs(type, new Hashtable<String, Object>());
    }
    
    /**
     * converts this SExpression to an object of the given type. The conversion is done using the deserialisers, registered at the serialiser and the
     * caller is responsible for the result class.
     * @param <T> type of the intended result class
     * @param type type of the intended result object
     * @return deserialised object
     */
    public <T> T getAs(Class<T> type) throws DeserialisableException {
        return getAs(GClass.fromType(type, null));
    }

    /**
     * converts this SExpression to an object of the given type. The conversion is done using the deserialisers, registered at the serialiser and the
     * caller is responsible for the result class.
     * @param <T> type of the intended result class
     * @param intendedClass type of the intended result object
     * @param idmap hashmap which is used for {@link SerialiserId}/{@link SerialiserIdRef} to check if objects were already serialised
     * @return deserialised object
     */
    public <T> T getAs(GClass intendedClass, Hashtable<String, Object> idmap) throws DeserialisableException {
        try {
            // The cast to T is unchecked and happens at the caller, so a wrong type may fail
            // there. A ClassCastException raised inside the deserialiser is wrapped here.
            return (T) SerialiserHelper.deserialiseObject(this, intendedClass, idmap);
        } catch (ClassCastException e) {
            throw new DeserialisableException(this, e);
        }
    }
    
    /**
     * converts this SExpression to an object of the given type. The conversion is done using the deserialisers, registered at the serialiser and the
     * caller is responsible for the result class.
     * @param <T> type of the intended result class
     * @param type type of the intended result object
     * @param idmap hashmap which is used for {@link SerialiserId}/{@link SerialiserIdRef} to check if objects were already serialised
     * @return deserialised object
     */
    public <T> T getAs(Class<?> type, Hashtable<String, Object> idmap) throws DeserialisableException {
        return getAs(GClass.fromType(type, null), idmap);
    }
    
    /**
     * checks if this SExpression can be converted to the given class. The conversion is done using the registered deserialisers, registered at the serialiser.
     * 
     * @param type type to check
     * @return true if possible, false otherwise
     */
    public boolean isClass(Class<?> type) {
        return isClass(GClass.fromType(type, null));
    }        
    
    /**
     * checks if this SExpression can be converted to the given class. The conversion is done using the registered deserialisers, registered at the serialiser.
     * 
     * @param type type to check
     * @return true if possible, false otherwise
     */
    public boolean isClass(GClass type) {
        // Runs a full deserialisation and discards the result, so the cost equals a real
        // conversion. Any DeserialisableException means false; other exceptions still propagate.
        try {
            getAs(type);
            return true;
        } catch (DeserialisableException e) {
            return false;
        }
    }    
    
    /**
     * gets this atom's contents as boolean. This yields an exception if for example this SExpression is no atom or contains no boolean
     * 
     * @return this atom's content as boolean
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a boolean
     */
    public boolean getAsBoolean() throws DeserialisableException {
        // Auto-unboxing; a null result from the deserialiser would throw NullPointerException
        // rather than DeserialisableException. The same holds for the other primitive getters
        // below.
        return getAs(Boolean.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as boolean
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isBoolean() {
        return isClass(Boolean.class);
    }
 
    /**
     * gets this atom's contents as byte. This yields an exception if for example this SExpression is no atom or contains no byte
     * 
     * @return this atom's content as byte
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a byte
     */
    public byte getAsByte() throws DeserialisableException {
        return getAs(Byte.class);
    }    
    
    /**
     * checks if this atom's contents could be interpreted as byte
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isByte() {
        return isClass(Byte.class);
    }
    
    /**
     * gets this atom's contents as short. This yields an exception if for example this SExpression is no atom or contains no short
     * 
     * @return this atom's content as short
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a short
     */    
    public short getAsShort() throws DeserialisableException {
        return getAs(Short.class);
    }    
    
    /**
     * checks if this atom's contents could be interpreted as short
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isShort() {
        return isClass(Short.class);
    }
    
    /**
     * gets this atom's contents as int. This yields an exception if for example this SExpression is no atom or contains no int
     * 
     * @return this atom's content as int
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a int
     */    
    public int getAsInt() throws DeserialisableException {
        return getAs(Integer.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as int
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isInt() {
        return isClass(Integer.class);
    }
    
    /**
     * gets this atom's contents as long. This yields an exception if for example this SExpression is no atom or contains no long
     * 
     * @return this atom's content as long
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a long
     */    
    public long getAsLong() throws DeserialisableException {
        return getAs(Long.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as long
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isLong() {
        return isClass(Long.class);
    }

    
    /**
     * gets this atom's contents as float. This yields an exception if for example this SExpression is no atom or contains no float
     * 
     * @return this atom's content as float
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a float
     */    
    public float getAsFloat() throws DeserialisableException {
        return getAs(Float.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as float
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isFloat() {
        return isClass(Float.class);
    }
    
    /**
     * gets this atom's contents as double. This yields an exception if for example this SExpression is no atom or contains no double
     * 
     * @return this atom's content as double
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a double
     */    
    public double getAsDouble() throws DeserialisableException {
        return getAs(Double.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as double
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isDouble() {
        return isClass(Double.class);
    }
    
    /**
     * gets this atom's contents as char. This yields an exception if for example this SExpression is no atom or contains no char
     * 
     * @return this atom's content as character
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a character
     */
    public char getAsChar() throws DeserialisableException {
        return getAs(Character.class);
    }    
    
    /**
     * checks if this atom's contents could be interpreted as character
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isChar() {
        return isClass(Character.class);
    }
    
    /**
     * gets this atom's contents as string. This yields an exception if for example this SExpression is no atom or contains no string
     * 
     * @return this atom's content as string
     * @throws DeserialisableException error, usually because this SExpression cannot be deserialised to a string
     */
    public String getAsString() throws DeserialisableException {
        return getAs(String.class);
    }
    
    /**
     * checks if this atom's contents could be interpreted as string
     * 
     * @return true if possible, false otherwise
     */    
    public boolean isString() {
        return isClass(String.class);
    }        
    
    /**
     * gets this atom's contents as symbol. Symbol ("name" in binary coding) is the string representation of a atom's content, if contained atom is token
     * 
     * @return symbol (=token atom content as string)
     * @throws DeserialisableException error, usually because this SExpression is no token atom
     */
    public String getAsSymbol() throws DeserialisableException {
        // Checked directly instead of through the deserialisers: only Token atoms count as
        // symbols, so a Quoted atom with the same text is not one.
        if (getType() == Type.Atom && ((Atom) this).getEncoding() == Atom.Encoding.Token) {
            return ((Atom) this).getUTF8Data();
        } else {
            throw new DeserialisableException(this, "SExpression is no Token atom");
        }
    }
    
    /**
     * checks if this token (string binary representation)
     * 
     * @return true if this SExpression is a token atom containing a symbol
     */    
    public boolean isSymbol() {
        try {
            getAsSymbol();
            
            return true;
        } catch (DeserialisableException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return toString(false);
    }
    
    /**
     * renders this SExpression to string
     * 
     * @param escapeNonPrintableCharacters true to escape (non-printable and '\' characters) using '\ddd' syntax with ascii-code ddd (3 digits)
     * @return string representation
     */
    public String toString(boolean escapeNonPrintableCharacters) {
        // The buffer holds raw atom bytes. Binary content may not be valid UTF-8, which is why the
        // escaped form exists.
        byte[] buf = SExpressionWriter.writeSExpression(this);
        if (escapeNonPrintableCharacters) {
            return byteArrayToString(buf);
        } else {
            return Toolbox.toUTF8String(buf);
        }
    }

    private static String byteArrayToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Masked to 0..255 so bytes above 127 are not negative and get escaped.
            int bi = b[i] & 0xff;
            // A backslash is doubled so it cannot be read as the start of a \ddd escape.
            if (bi == '\\') {
            	sb.append("\\\\");
            } else if (bi > 31 && bi < 127) {
                sb.append((char) bi);
            } else {
                sb.append('\\');
                sb.append((char) (bi / 100 + 0x30));
                sb.append((char) (bi % 100 / 10 + 0x30));
                sb.append((char) (bi % 10 + 0x30));
            }
        }
        return sb.toString();
    }
    
	public boolean matchPattern(SExpression pattern) {
		// The argument is the pattern, and only its "?" atoms act as wildcards.
		return equals(pattern, true);
	}
    
    @Override
    public abstract int hashCode();

    @Override
    public boolean equals(Object o) {
        // Returns false for null and for non-expressions; otherwise compares exactly, with no
        // wildcards.
        if (!(o instanceof SExpression))
            return false;
        
    	return equals((SExpression) o, false);
    }
    
    /**
     * Returns true iff other is equal to this. If wildcards is true, the string "?" is matched to any SExpression.
     * 
     * @param e SExpression to compare
     * @param wildcards treat the token atom "?" as wildcard
     * @return true if both SExpressions are equal, false otherwise
     * @see Atom#equalsUTF8String(String)
     */
    protected abstract boolean equals(SExpression e, boolean wildcards);
    
    @Override
    public SExpression serialise() {
        // An expression serialises to itself, not to a copy.
        return this;
    }
    
    @DeserialisationMethod
    public static SExpression deserialise(SExpression e, Hashtable<String, Object> idmap) {
        // The expression is returned unchanged and the id map is ignored.
        return e;
    }
}
