package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * implements a Map using a Tuplespace. 
 * without timeouts that are < Long.MAX_VALUE
 * blocking is applied...because the map uses non
 * blocking read and takes to perform a synchronization. 
 * an instance of thie class should only be used as the
 * representation of the map on one device to avoid
 * concurrency problems.
 * with timeouts that are < Long.MAX_VALUE the methods
 * setValue, getValue and remove (used by the Map interface)
 * may throw an exception that is marked as runtime...
 * TODO make this class a decorator that will (optionally) 
 * change it's type if there is a need for distribution or raise
 * an exception otherwise.
 */
/*
 * TODO make this class more flexible so that it can work together with
 * a decorator
 */

@Deprecated
public class TuplespaceAsyncMap extends TuplespaceContainer implements Map<SExpression, SExpression>
{
	/**
	 * Entries are written as (:<name>-map-elem id key value). A map named "cfg" therefore uses the
	 * head atom ":cfg-map-elem". The id separates several maps that share the same name.
	 */
	private final static String MAP_ELEM_NAME_SUFFIX = "-map-elem";
	private final static String MAP_NAME_PREFIX = ":";

	private final Tuplespace space; 
	private final String name;
	private final Atom mapElemName;
	private final SExpression id;
	private final Struct mapElemTuple;
	
	/**
	 * Lease time and timeout both default to Long.MAX_VALUE, so entries never expire and the Map
	 * methods block until a match appears.
	 */
	public TuplespaceAsyncMap(Tuplespace space, String name, SExpression id) throws IOException
	{
		this(space, name, id, Long.MAX_VALUE, Long.MAX_VALUE);
	}
	
	public TuplespaceAsyncMap(Tuplespace space, String name, SExpression id, long leaseTime) throws IOException
	{
		this(space, name, id, leaseTime, Long.MAX_VALUE);
	}
	
	public TuplespaceAsyncMap(Tuplespace space, String name, SExpression id, long leaseTime, long timeout) throws IOException
	{
		// The superclass takes (timeout, leaseTime), which is the reverse of this constructor's
		// argument order.
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		
		// the tuple "(:-name--map-elem e k v))" is the entry 
		// for k mapping to v in an SExpressionMap with name 'name'
		mapElemName = new Atom(MAP_NAME_PREFIX+this.name+MAP_ELEM_NAME_SUFFIX);
		
		// This template matches every entry of this map under this id. RemoveAll uses it to drain
		// them.
		mapElemTuple = new Struct(mapElemName, this.id, new Atom("?"), new Atom("?"));
	}
	
	public void addValue(SExpression key, SExpression value) throws IOException
	{
		addValue(key, value, leaseTime);
	}
	
	/**
	 * The tuple is written without first removing any existing entry for the key. If the key
	 * already exists, the space holds two entries and later reads may return either one.
	 */
	public void addValue(SExpression key, SExpression value, long leaseTime) throws IOException
	{
		try
		{
			Struct temp = new Struct(mapElemName, id, key, value);
			space.write(temp, leaseTime);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
	
	public SExpression setValue(SExpression key, SExpression value, long timeout) throws IOException, TimeoutException
	{
		return setValue(key, value, timeout, leaseTime);
	}
	
	public SExpression setValue(SExpression key, SExpression value, long timeout, long leaseTime) throws IOException, TimeoutException
	{
		try
		{
			// Take-then-write acts as a lock: while the entry is taken out, competing setValue
			// calls for the same key block on take. The key must already exist, or the take only
			// times out.
			Struct temp = new Struct(mapElemName, id, key, new Atom("?"));
			SExpression ret = space.take(temp, timeout);
			if( ret == null )
				throw new TimeoutException("map elem tuple take timed out");
			
			// The taken template is reused by replacing the '?' at index 3 with the new value.
			temp.setSubExpression(3, value);
			space.write(temp, leaseTime);
			
			return ((Struct) ret).getSubExpression(3);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
	
	public SExpression getValue(SExpression key, long timeout) throws IOException, TimeoutException
	{
		try
		{
			Struct temp = new Struct(mapElemName, id, key, new Atom("?"));
			SExpression ret = space.read(temp, timeout);
			if( ret == null )
				throw new TimeoutException("map elem tuple read timed out");
			
			return ((Struct) ret).getSubExpression(3);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
	
	public SExpression remove(SExpression key, long timeout) throws IOException, TimeoutException
	{
		try
		{
			Struct temp = new Struct(mapElemName, id, key, new Atom("?"));
			SExpression ret = space.take(temp, timeout);
			if( ret == null )
				throw new TimeoutException("map elem tuple take timed out");
			
			return ((Struct) ret).getSubExpression(3);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
	
	public void removeAll() throws IOException
	{
		try
		{
			// Entries are taken one at a time without blocking until none match. An entry written
			// concurrently may be taken too, or may survive.
			while(true)
			{
				SExpression exp = space.takeIfExists(mapElemTuple);
				if( exp == null )
					break;
			}
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}

	@Override
	public void clear()
	{
		try
		{
			removeAll();
		}
		catch (IOException e)
		{
			// The Map interface allows no checked exceptions, so IO and timeout failures are
			// wrapped as IllegalStateException.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsKey(Object key)
	{
		try
		{
			// A missing key surfaces as IllegalStateException after the timeout rather than as
			// false, because getValue never returns null.
			if( !(key instanceof SExpression) )
				return false;
			if( getValue((SExpression)key, getTimeout()) != null )
				return true;
			return false;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		catch (TimeoutException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsValue(Object value)
	{
		// Iterating, sizing or searching values would need a consistent snapshot of the space, so
		// these Map operations are refused.
		throw new UnsupportedOperationException("not allowed in asnyc TuplespaceMap");
	}

	@Override
	public Set<java.util.Map.Entry<SExpression, SExpression>> entrySet()
	{
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression get(Object key)
	{
		if( !(key instanceof SExpression) )
			return null;
		
		try
		{
			return getValue((SExpression)key, getTimeout());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		catch (TimeoutException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isEmpty()
	{
		throw new UnsupportedOperationException("not allowed in asnyc TuplespaceMap");
	}

	@Override
	public Set<SExpression> keySet()
	{
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression put(SExpression key, SExpression value)
	{
		try
		{
			// Put replaces only an existing key. With a finite timeout, an absent key ends in
			// IllegalStateException instead of an insert.
			return setValue(key, value, getTimeout());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		catch (TimeoutException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void putAll(Map<? extends SExpression, ? extends SExpression> m)
	{
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression remove(Object key)
	{
		if( !(key instanceof SExpression) )
			return null;
		
		try
		{
			return remove((SExpression)key, getTimeout());
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		catch (TimeoutException e)
		{
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int size()
	{
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public Collection<SExpression> values()
	{
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}
}
