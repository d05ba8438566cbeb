package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * 
 * This class is a TupleSpace map implementation.
 * 
 */
public class TuplespaceSynchronizedMap extends TuplespaceContainer implements
		Map<SExpression, SExpression> {

	/**
	 * This string serves as suffix to the map elem tuples.
	 */
	private static final String MAP_ELEM_NAME_SUFFIX = "-map-elem";

	/**
	 * This string serves as suffix to the map tuple.
	 */
	private static final String MAP_NAME_SUFFIX = "-map";

	/**
	 * This string is the prefix for all TupleSpace entries.
	 */
	private static final String MAP_NAME_PREFIX = ":";

	/**
	 * the Tuplespace to use
	 */
	private final Tuplespace space;

	/**
	 * the map name
	 */
	private final String name;

	/**
	 * the atom containing the map name
	 */
	private final Atom mapName;

	/**
	 * the atom containing the map elem name
	 */
	private final Atom mapElemName;

	/**
	 * the id to use to identify this map
	 */
	private final SExpression id;

	/**
	 * the struct representing this map
	 */
	private final Struct mapTuple;

	/**
	 * the struct representing the elements of this map
	 */
	private final Struct mapElemTuple;

	/**
	 * Creates a new TuplespaceSynchronizedMap object.
	 * 
	 * @param space
	 *            the space to use
	 * @param name
	 *            the map name
	 * @param id
	 *            the id to use to identify this map
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name,
			SExpression id) {
		// Defaults to a 10000 timeout for space operations and a lease of Long.MAX_VALUE for
		// written tuples.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}

	/**
	 * Creates a new TuplespaceSynchronizedMap object.
	 * 
	 * @param space
	 *            the space to use
	 * @param name
	 *            the map name
	 * @param id
	 *            the id to use to identify this map
	 * @param timeout
	 *            the timeout to use for space-operations
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name,
			SExpression id, long timeout) {
		this(space, name, id, timeout, Long.MAX_VALUE);
	}

	/**
	 * Creates a new TuplespaceSynchronizedMap object.
	 * 
	 * @param space
	 *            the space to use
	 * @param name
	 *            the map name
	 * @param id
	 *            the id to use to identify this map
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @param leaseTime
	 *            the lease time to use
	 */
	public TuplespaceSynchronizedMap(Tuplespace space, String name,
			SExpression id, long timeout, long leaseTime) {
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		this.mapName = new Atom(MAP_NAME_PREFIX + this.name + MAP_NAME_SUFFIX);
		this.mapElemName = new Atom(MAP_NAME_PREFIX + this.name
				+ MAP_ELEM_NAME_SUFFIX);
		// The map tuple (mapName id) has no payload and acts only as a lock token; each element
		// has the form (mapElemName id key value).
		this.mapTuple = new Struct(mapName, this.id);
		// This template matches every entry of this map and is used for draining.
		this.mapElemTuple = new Struct(mapElemName, this.id, new Atom("?"),
				new Atom("?"));
	}

	/**
	 * This method initizalizes the map in the TS. If a map already
	 * exists, it is removed along with all it's elements.
	 * 
	 * @throws TuplespaceException
	 */
	public void initMap() throws TuplespaceException {
		// With a timeout of 0 an absent map does not block, so init also works on a fresh space.
		deinitMap(0);
		space.write(mapTuple, leaseTime);
	}

	/**
	 * This method returns true, if this map object is present in the TS.
	 * 
	 * @return true if the map object exist in the TS, false otherwise
	 * @throws TuplespaceException
	 */
	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	/**
	 * This method returns true, if this map object is present in the TS.
	 * 
	 * @return true if the map object exist in the TS, false otherwise
	 * @throws TuplespaceException
	 * @param timeout
	 *            the timeout to use
	 */
	public boolean isPresent(long timeout) throws TuplespaceException {
		// A timeout of zero or below means a single non-blocking check instead of a blocking read.
		if (timeout <= 0) {
			if (space.readIfExists(mapTuple) != null) {
				return true;
			}
			return false;
		}
		if (space.read(mapTuple, timeout) == null) {
			return false;
		}
		return true;
	}

	/**
	 * This method removes the map object in the TS, if available. The name of
	 * the map is also removed so you can create a new map.
	 * 
	 * @throws TuplespaceException
	 */
	public void deinitMap() throws TuplespaceException {
		deinitMap(getTimeout());
	}

	/**
	 * This method removes the map object in the TS, if available. The name of
	 * the map is also removed so you can create a new map.
	 * 
	 * @throws TuplespaceException
	 * @param timeout
	 *            the timeout to use
	 */
	public void deinitMap(long timeout) throws TuplespaceException {
		// The map tuple is removed first, so concurrent operations block instead of adding entries
		// while the entries are being drained.
		if (timeout <= 0) {
			space.takeIfExists(mapTuple);
		} else {
			space.take(mapTuple, timeout);
		}
		while (space.takeIfExists(mapElemTuple) != null);
	}

	/**
	 * sets the value for the key to the given new value. If the value already
	 * exists, it is overwritten.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @param value
	 *            the value to store
	 * @return the old value, null if not set
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression setValue(SExpression key, SExpression value)
			throws TuplespaceException, TimeoutException {
		return setValue(key, value, getTimeout(), leaseTime);
	}

	/**
	 * sets the value for the key to the given new value. If the value already
	 * exists, it is overwritten.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @param value
	 *            the value to store
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @return the old value, null if not set
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression setValue(SExpression key, SExpression value, long timeout)
			throws TuplespaceException, TimeoutException {
		return setValue(key, value, timeout, leaseTime);
	}

	/**
	 * sets the value for the key to the given new value. If the value already
	 * exists, it is overwritten.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @param value
	 *            the value to store
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @param leaseTime
	 *            the lease time to use for the written tuples
	 * @return the old value, null if not set
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression setValue(SExpression key, SExpression value,
			long timeout, long leaseTime) throws TuplespaceException,
			TimeoutException {
		// Taking the map tuple makes this read-modify-write exclusive against other map operations
		// on the same id.
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		Struct temp = new Struct(mapElemName, id, key, new Atom("?"));

		SExpression ret;
		try {
			// Any existing entry for the key is removed first, so at most one entry per key exists
			// once this returns.
			ret = space.takeIfExists(temp);
			if (ret != null) {
				ret = ((Struct) ret).getSubExpression(3);
			}

			temp.setSubExpression(3, value);
			// The entry gets the lease time given to this call, while the map tuple below keeps the
			// instance lease.
			space.write(temp, leaseTime);
		} finally {
			space.write(mapTuple, this.leaseTime);
		}

		return ret;
	}

	/**
	 * Retrieves the value for the key.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @return the value associated with the key, null if no such value exists
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression getValue(SExpression key) throws TuplespaceException,
			TimeoutException {
		return getValue(key, getTimeout());
	}

	/**
	 * Retrieves the value for the key.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @return the value associated with the key, null if no such value exists
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression getValue(SExpression key, long timeout)
			throws TuplespaceException, TimeoutException {
		// Even reads take the lock, so they never see the gap inside setValue between removing and
		// rewriting an entry.
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		Struct temp = new Struct(mapElemName, id, key, new Atom("?"));

		SExpression ret;
		try {
			ret = space.readIfExists(temp);
		} finally {
			space.write(mapTuple, leaseTime);
		}

		if (ret == null) {
			return ret;
		}
		return ((Struct) ret).getSubExpression(3);
	}

	/**
	 * Retrieves a list of keys for which the given values are assigned.
	 * 
	 * @param value
	 *            the value to retrieve a list of keys for
	 * @return a list of keys, empty list if no keys have been found
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public List<SExpression> getKeys(SExpression value)
			throws TuplespaceException, TimeoutException {
		return getKeys(value, getTimeout());
	}

	/**
	 * Retrieves a list of keys for which the given values are assigned.
	 * 
	 * @param value
	 *            the value to retrieve a list of keys for
	 * @param timeout
	 *            the timeout to use for space-operations
	 * @return a list of keys, empty list if no keys have been found
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public List<SExpression> getKeys(SExpression value, long timeout)
			throws TuplespaceException, TimeoutException {
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		// The value is matched exactly and the key is a wildcard, so every key mapped to an equal
		// value is returned.
		Struct temp = new Struct(mapElemName, id, new Atom("?"), value);

		List<SExpression> ret;
		try {
			ret = space.scan(temp);
			for (int i = 0; i < ret.size(); i++)
				ret.set(i, ((Struct) ret.get(i)).getSubExpression(2));
		} finally {
			space.write(mapTuple, leaseTime);
		}

		return ret;
	}

	/**
	 * Removes the value for the specified key.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @return the value associated with the key, null if no such value exists
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression removeKey(SExpression key) throws TuplespaceException,
			TimeoutException {
		return removeKey(key, getTimeout());
	}

	/**
	 * Removes the value for the specified key.
	 * 
	 * @param key
	 *            the key identifying the value
	 * @param timeout
	 *            the timeout to use
	 * @return the value associated with the key, null if no such value exists
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public SExpression removeKey(SExpression key, long timeout)
			throws TuplespaceException, TimeoutException {
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		Struct temp = new Struct(mapElemName, id, key, new Atom("?"));

		SExpression ret;
		try {
			ret = space.takeIfExists(temp);
			if (ret != null) {
				ret = ((Struct) ret).getSubExpression(3);
			}
		} finally {
			space.write(mapTuple, leaseTime);
		}
		return ret;
	}

	/**
	 * Removes all value/key pairs in the map object in the TS, if available.
	 * 
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public void removeAll() throws TuplespaceException, TimeoutException {
		removeAll(getTimeout());
	}

	/**
	 * Removes all value/key pairs in the map object in the TS, if available.
	 * 
	 * @throws TuplespaceException
	 * @param timeout
	 *            the timeout to use
	 * @throws TimeoutException
	 */
	public void removeAll(long timeout) throws TuplespaceException,
			TimeoutException {
		// The entries are drained while the lock is held, but the map tuple itself is kept, unlike
		// in deinitMap.
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null) {
			throw new TimeoutException("map tuple take timed out");
		}

		try {
			while (space.takeIfExists(mapElemTuple) != null);
		} finally {
			space.write(mapTuple, leaseTime);
		}
	}

	@Override
	public void clear() {
		try {
			removeAll();
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsKey(Object key) {
		try {
			// Keys that are not SExpressions can never be stored, so they report false without
			// accessing the space.
			if (!(key instanceof SExpression)) {
				return false;
			}
			if (getValue((SExpression) key) != null) {
				return true;
			}
			return false;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean containsValue(Object value) {
		try {
			if (!(value instanceof SExpression)) {
				return false;
			}
			// This is a full scan of the space for the value, not a lookup.
			if (getKeys((SExpression) value).size() != 0) {
				return true;
			}
			return false;
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public Set<Entry<SExpression, SExpression>> entrySet() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression get(Object key) {
		if (!(key instanceof SExpression)) {
			return null;
		}
		try {
			return getValue((SExpression) key);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean isEmpty() {
		// the wildcard key matches any element of this map
		if (get(new Atom("?")) == null) {
			return true;
		}
		return false;
	}

	@Override
	public Set<SExpression> keySet() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression put(SExpression key, SExpression value) {
		try {
			return setValue(key, value);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void putAll(Map<? extends SExpression, ? extends SExpression> m) {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public SExpression remove(Object key) {
		if (!(key instanceof SExpression)) {
			return null;
		}
		try {
			return removeKey((SExpression) key);
		} catch (TuplespaceException e) {
			throw new IllegalStateException(e);
		} catch (TimeoutException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int size() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

	@Override
	public Collection<SExpression> values() {
		throw new UnsupportedOperationException("not allowed in TuplespaceMap");
	}

}
