/*
 * Converts dynamic proxies whose invocation handler is a SerialisableNetworkInvocationHandler to
 * and from a six-element struct: the ":proxy" marker, then the handler's ID, proxy creation class,
 * implemented interfaces, host and port. Deserialising decodes those five values and passes four
 * of them (all but the creation class) to a static createProxy method on the stored creation class
 * to rebuild the proxy. A null proxy and the token atom "null" map to each other.
 */
package de.milaro.core.sexpression.serialiser.internal;

import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SerialisableNetworkInvocationHandler;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialiser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

class ProxySerialiser implements Serialiser<Proxy>, Deserialiser<Proxy> {

	@Override
	public Proxy deserialise(SExpression exp, GClass toclass, Hashtable<String, Object> idmap)
		throws Deserialiser.DeserialisableException {
		// handle null-atom as object
		if ((exp.getType()==SExpression.Type.Atom) &&
				(((Atom)exp).getEncoding()==Atom.Encoding.Token) &&
				(((Atom)exp).equalsUTF8String("null")))
			return null;
		// The element count must be exactly six; each of positions 1 to 5 is then decoded by its
		// own getAs into the type that serialise wrote there.
		if ((exp.getType()!=SExpression.Type.Struct) ||
				(((Struct)exp).getNumberOfSubExpressions()!=6))
			throw new DeserialisableException(exp,"SExpression is no 6-elem Struct");
		if ((((Struct)exp).getSubExpression(0).getType()!=SExpression.Type.Atom) ||
				(!((Atom)((Struct)exp).getSubExpression(0)).equalsUTF8String(":proxy")))
			throw new DeserialisableException(exp,"SExpression Struct does not begin with :proxy marker");
		SExpression id = ((Struct)exp).getSubExpression(1).getAs(SExpression.class);
		Class<?> proxyClass = (((Struct)exp).getSubExpression(2).getAs(Class.class));
		Class<?>[] interfaces = (((Struct)exp).getSubExpression(3).getAs(Class[].class));
		String host = (((Struct)exp).getSubExpression(4).getAs(String.class));
		// The port is requested as primitive int and unboxed.
		int port = (((Struct)exp).getSubExpression(5).getAs(Integer.TYPE)).intValue();
		Method m;
		try {
			// getMethod finds only a public createProxy taking (SExpression, Class[], String,
			// int).
			m = proxyClass.getMethod("createProxy", SExpression.class,Class[].class,String.class,Integer.TYPE);
		} catch (SecurityException e) {
			throw new DeserialisableException(exp,e,
					"error while getting proxy creation method");
		} catch (NoSuchMethodException e) {
			throw new DeserialisableException(exp,e,
					"error while getting proxy creation method");
		}
		try {
			// The receiver is null, so createProxy has to be static; any exception it throws
			// arrives wrapped in InvocationTargetException.
			return (Proxy)m.invoke(null, id,interfaces,host,port);
		} catch (IllegalArgumentException e) {
			throw new DeserialisableException(exp,e,
					"error while invoking proxy creation method");
		} catch (IllegalAccessException e) {
			throw new DeserialisableException(exp,e,
					"error while invoking proxy creation method");
		} catch (InvocationTargetException e) {
			throw new DeserialisableException(exp,e,
					"error while invoking proxy creation method");
		}
	}

	@Override
	public SExpression serialise(Object object) {
		if (object==null)
			return new Atom("null");
		// Non-proxies and proxies with any other handler type fail with IllegalArgumentException,
		// not DeserialisableException.
		if (!Proxy.isProxyClass(object.getClass()))
			throw new IllegalArgumentException("The passed object ("+object+") is not a proxy object");
		InvocationHandler inv=Proxy.getInvocationHandler(object);
		if (!(inv instanceof SerialisableNetworkInvocationHandler))
			throw new IllegalArgumentException("The passed object ("+object+") is not a serialisable proxy object");
		SerialisableNetworkInvocationHandler sinv=(SerialisableNetworkInvocationHandler)inv;
		// The order of these five values must match the indices read back in deserialise.
		return new Struct(
				new Atom(":proxy"),
				SExpression.fromObject(sinv.getID()),
				SExpression.fromObject(sinv.getProxyCreationClass()),
				SExpression.fromObject(sinv.getImplementingInterfaces()),
				SExpression.fromObject(sinv.getHost()),
				SExpression.fromObject(Integer.valueOf(sinv.getPort())));
	}

}
