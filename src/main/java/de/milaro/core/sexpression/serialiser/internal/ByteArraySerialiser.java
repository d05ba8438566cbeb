/*
 * Maps a byte array to a single Base64 atom holding its bytes, and reads any atom back into a copy
 * of its data; a null array is the token null.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GArray;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.Atom.Encoding;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpression.Type;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.util.Hashtable;

class ByteArraySerialiser implements Serialiser<byte[]>, Deserialiser<byte[]> {
	
	@Override
	public byte[] deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap) throws DeserialisableException {
		
		if (exp.getType() == Type.Atom && ((Atom) exp).getEncoding() == Encoding.Token && ((Atom) exp).equalsUTF8String("null"))
			return null;
		
		// Accepts either the Class byte[] or a GArray whose component is byte.
		if (!(toclass.equalsClass(byte[].class) || (toclass instanceof GArray && ((GArray) toclass).getComponentType().equalsClass(byte.class))))
			throw new DeserialisableException(exp, "cannot convert to classes other than byte arrays");
		// The atom's encoding is not checked, so the raw data of any atom other than the null
		// token is returned.
		if (exp.getType() != Type.Atom)
			throw new DeserialisableException(exp, "SExpression is no atom");
		// Cloning keeps the returned array and the atom from sharing storage.
		return ((Atom) exp).getData().clone();
		
	}
	
	@Override
	public SExpression serialise(Object object) {
		
		if (object == null)
			return new Atom(new byte[] { 'n', 'u', 'l', 'l' }, Encoding.Token);
		if (object.getClass() != byte[].class)
			throw new IllegalArgumentException("The passed object (" + object + ") is not an byte array");
		// Base64 encoding keeps a four-byte array spelling null apart from the null token, which
		// must be a Token atom.
		return new Atom(((byte[]) object).clone(), Encoding.Base64);
		
	}
	
}
