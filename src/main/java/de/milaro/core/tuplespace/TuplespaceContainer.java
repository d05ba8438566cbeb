/*
 * Holds the timeout and lease time shared by tuplespace-backed containers; subclasses pass both up
 * the constructor chain, and omitted values fall back to the defaults below.
 */
package de.milaro.core.tuplespace;

/**
 * basic class for containers that are put into a tuplespace.
 */
public abstract class TuplespaceContainer
{
	protected final static long DEFAULT_LEASETIME = Long.MAX_VALUE;
	/**
	 * A timeout of 10000 is used whenever a subclass passes no timeout of its own.
	 */
	protected final static long DEFAULT_TIMEOUT = 10000;

	protected final long timeout, leaseTime;
	
	public TuplespaceContainer()
	{
		this(DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}
	
	public TuplespaceContainer(long timeout)
	{
		this(timeout, DEFAULT_LEASETIME);
	}
	
	public TuplespaceContainer(long timeout, long leaseTime)
	{
		this.timeout = timeout;
		this.leaseTime = leaseTime;
	}
	
	public long getTimeout()
	{
		return timeout;
	}
	
	public long getLeaseTime()
	{
		return leaseTime;
	}
}
