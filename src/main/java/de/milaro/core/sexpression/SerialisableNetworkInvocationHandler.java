/*
 * An InvocationHandler that also exposes its proxy class, its interfaces, an SExpression ID, a
 * host and a port.
 */
package de.milaro.core.sexpression;

import java.lang.reflect.InvocationHandler;

public interface SerialisableNetworkInvocationHandler extends InvocationHandler {
	public Class<?> getProxyCreationClass();
	
	public SExpression getID();
	
	public Class<?>[] getImplementingInterfaces();
	
	public String getHost();

	public int getPort();
}
