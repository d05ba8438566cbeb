package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

/**
 * A tuplespace map class that allows having more than one key per element in a tuplespace
 */
public class TuplespaceMultikeyMap extends TuplespaceContainer {

	/**
	 * Element tuples have the form (:<name>-map-elem id key... value); the head tuple is
	 * (:<name>-map id).
	 */
	private static final String MAP_ELEM_NAME_SUFFIX = "-map-elem";
	private static final String MAP_NAME_SUFFIX = "-map";
	private static final String MAP_NAME_PREFIX = ":";

	private final Tuplespace space;
	private final String name;
	private final Atom mapName;
	private final Atom mapElemName;
	private final SExpression id;
	private final Struct mapTuple;

	/**
	 * Largest key count written through this instance, -1 before any write; deinitMap removes
	 * elements only up to this count, so elements written by other instances with longer key
	 * chains are not removed.
	 */
	private long maxNumKeys = -1;

	public TuplespaceMultikeyMap(Tuplespace space, String name, SExpression id) {
		// Default timeout of 10000 ms and an unbounded lease.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}

	public TuplespaceMultikeyMap(Tuplespace space, String name, SExpression id, long timeout) {
		this(space, name, id, timeout, Long.MAX_VALUE);
	}

	public TuplespaceMultikeyMap(Tuplespace space, String name, SExpression id, long timeout, long leaseTime) {
		super(timeout, leaseTime);
		this.space = space;
		this.name = name;
		this.id = id;
		this.mapName = new Atom(MAP_NAME_PREFIX + this.name + MAP_NAME_SUFFIX);
		this.mapElemName = new Atom(MAP_NAME_PREFIX + this.name + MAP_ELEM_NAME_SUFFIX);
		this.mapTuple = new Struct(mapName, this.id);
	}

	/**
	 * Initializes an empty map in the tuplespace by first de-initilaizing the map
	 * 
	 * @throws TuplespaceException
	 */
	public void initMap() throws TuplespaceException {
		// Timeout 0 makes deinitMap non-blocking, so initialising a map that does not exist yet
		// does not wait.
		deinitMap(0);
		space.write(mapTuple, leaseTime);
	}

	public boolean isPresent() throws TuplespaceException {
		return isPresent(getTimeout());
	}

	public boolean isPresent(long timeout) throws TuplespaceException {
		// A timeout of zero or less checks once without waiting.
		if (timeout <= 0) {
			if (space.readIfExists(mapTuple) != null)
				return true;
			return false;
		}
		if (space.read(mapTuple, timeout) == null)
			return false;
		return true;
	}

	/**
	 * un-initializes a previously initialized map by
	 * <ol>
	 * <li>removing the current map tuple from the tuplespace if available</li>
	 * <li>removing all tuples starting with the map element name followed by the given id</li>
	 * </ol>
	 * 
	 * @throws TuplespaceException
	 */
	public void deinitMap() throws TuplespaceException {
		deinitMap(getTimeout());
	}

	public void deinitMap(long timeout) throws TuplespaceException {
		// With a positive timeout this blocks until the head tuple appears or the timeout ends;
		// the element cleanup below runs either way.
		if (timeout <= 0)
			space.takeIfExists(mapTuple);
		else
			space.take(mapTuple, timeout);

		// Numbers of keys from 0 to maxNumKeys; each pattern has numKeys wildcards plus one for
		// the value, since matching depends on tuple length.
		for (long numKeys = 0; numKeys <= maxNumKeys; numKeys++) {
			Struct temp = new Struct(mapElemName, id);
			for (int i = 0; i < numKeys; i++)
				temp.add(new Atom("?"));
			temp.add(new Atom("?"));
			while (space.takeIfExists(temp) != null) {
				// nothing to do here
			}
		}
	}

	/**
	 * Sets a new value for the given key-chain using a map tuplespace operation. In order to set the value, the following operations are performed:
	 * 
	 * <ol>
	 * <li>first, the map tuple is taken out of the tuplespace</li>
	 * <li>Then, all map element tuples for this key chain are taken out of the tuplespace</li>
	 * <li>Finally, the new map element tuple and the map tuple are put back into the tuplespace</li>
	 * </ol>
	 * 
	 * Also, the maximum number of keys is increased when the number of keys is higher then the current one.
	 * 
	 * @param value
	 *            the value to be set for this key chain
	 * @param keys
	 *            the keys to be used for this key chain
	 * @return the old value if available
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression setValue(SExpression value, SExpression... keys) throws TuplespaceException, TimeoutException {
		return setValue(value, getTimeout(), leaseTime, keys);
	}

	public SExpression setValue(SExpression value, long timeout, SExpression... keys) throws TuplespaceException, TimeoutException {
		return setValue(value, timeout, leaseTime, keys);
	}

	/**
	 * The head tuple is taken for the whole update and works as a lock: other map operations block
	 * on take until it is written back.
	 */
	public SExpression setValue(SExpression value, long timeout, long leaseTime, SExpression... keys) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (SExpression key : keys)
			temp.add(key);

		temp.add(new Atom("?"));

		SExpression ret = null;
		SExpression takeExp = null;
		try {
			// Removes all elements for this key chain and keeps the last one taken, so duplicates
			// collapse into a single new value.
			do {
				ret = takeExp;
				takeExp = space.takeIfExists(temp);
			} while (takeExp != null);

			// The value is the last field, at index keys.length + 2.
			if (ret != null)
				ret = ((Struct) ret).getSubExpression(temp.getNumberOfSubExpressions() - 1);
			// put the new value into the local copy of the elem tuple
			temp.setSubExpression(temp.getNumberOfSubExpressions() - 1, value);
			// write elem back to tuplespace
			space.write(temp, leaseTime);

			// adjust list length if needed
			maxNumKeys = Math.max(maxNumKeys, keys.length);
		} finally {
			// write back head
			space.write(mapTuple, this.leaseTime);
		}
		return ret;
	}

	/**
	 * Adds a new value to the given key chain using the tuplespace map operations without replacing existing values for the same keys
	 * 
	 * @param value
	 *            the value to be added to the given key chain
	 * @param keys
	 *            the keys to be used for this key chain
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public void addValue(SExpression value, SExpression... keys) throws TuplespaceException, TimeoutException {
		addValue(value, getTimeout(), leaseTime, keys);
	}

	public void addValue(SExpression value, long timeout, SExpression... keys) throws TuplespaceException, TimeoutException {
		addValue(value, timeout, leaseTime, keys);
	}

	/**
	 * Unlike setValue, only an identical key chain with an identical value is replaced, so
	 * different values for the same keys sit side by side.
	 */
	public void addValue(SExpression value, long timeout, long leaseTime, SExpression... keys) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (SExpression key : keys)
			temp.add(key);

		temp.add(value);

		try {
			// Removes exact duplicates so that the same value appears only once after the write.
			while (space.takeIfExists(temp) != null) {
				// nothing to do here, simply running
			}

			space.write(temp, leaseTime);

			// adjust list length if needed
			maxNumKeys = Math.max(maxNumKeys, keys.length);
		} finally {
			// write back head
			space.write(mapTuple, this.leaseTime);
		}
	}

	/**
	 * Reads the value for the given key-chain using a map tuplespace operation. In order to find the matching map element, the following operations are performed:
	 * 
	 * <ol>
	 * <li>first, the correct map element tuple is read out of the tuplespace if it exists</li>
	 * <li>Finally, the map tuple is put back into the tuplespace</li>
	 * </ol>
	 * 
	 * @param keys
	 *            the key chain for which a value should be returned
	 * @return the first matching value, or null if no match was found
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression getValue(SExpression... keys) throws TuplespaceException, TimeoutException {
		return getValue(getTimeout(), keys);
	}

	/**
	 * Also takes the head although it only reads, so it waits while another update holds the map.
	 */
	public SExpression getValue(long timeout, SExpression... keys) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (SExpression key : keys)
			temp.add(key);

		temp.add(new Atom("?"));

		SExpression ret;
		try {
			// If several values match, which one is returned is up to the tuplespace.
			ret = space.readIfExists(temp);
		} finally {
			// write back head
			space.write(mapTuple, leaseTime);
		}

		if (ret == null)
			return ret;
		else
			return ((Struct) ret).getSubExpression(temp.getNumberOfSubExpressions() - 1);
	}

	public SExpression[] getAllValues(SExpression... keys) throws TuplespaceException, TimeoutException {
		return getAllValues(getTimeout(), keys);
	}

	public SExpression[] getAllValues(long timeout, SExpression... keys) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (SExpression key : keys)
			temp.add(key);

		temp.add(new Atom("?"));

		ArrayList<SExpression> scanRet;
		try {
			// Empty result when nothing matches; the array then has length 0.
			scanRet = space.scan(temp);
		} finally {
			// write back head
			space.write(mapTuple, leaseTime);
		}

		SExpression[] ret = new SExpression[scanRet.size()];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ((Struct) scanRet.get(i)).getSubExpression(temp.getNumberOfSubExpressions() - 1);
		}

		return ret;
	}

	public SExpression removeKey(SExpression... keys) throws TuplespaceException, TimeoutException {
		return removeKey(getTimeout(), keys);
	}

	public SExpression removeKey(long timeout, SExpression... keys) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (SExpression key : keys)
			temp.add(key);

		temp.add(new Atom("?"));

		SExpression ret;
		try {
			// Removes only one matching element; other values added for the same keys stay.
			ret = space.takeIfExists(temp);
			if (ret != null)
				ret = ((Struct) ret).getSubExpression(temp.getNumberOfSubExpressions() - 1);
		} finally {
			// write back head
			space.write(mapTuple, leaseTime);
		}

		return ret;
	}

	/**
	 * In order to remove all elements with the given number of keys from the map, the following operations are performed:
	 * <ol>
	 * <li>first, the map tuple is taken out of the tuplespace</li>
	 * <li>Then, all map element tuples with the given number of keys are removed from the tuplespace</li>
	 * <li>Finally, the map tuple is put back into the tuplespace</li>
	 * </ol>
	 * 
	 * @param numKeys
	 *            the number of keys of the elements to be removed
	 * @throws TimeoutException
	 * @throws TuplespaceException
	 */
	public void removeAll(long numKeys) throws TuplespaceException, TimeoutException {
		removeAll(numKeys, getTimeout());
	}

	/**
	 * numKeys counts keys only; the extra wildcard below matches the value. Zero removes the
	 * elements that have no keys.
	 */
	public void removeAll(long numKeys, long timeout) throws TuplespaceException, TimeoutException {
		// try reading map head
		Struct mapTuple = (Struct) space.take(this.mapTuple, timeout);
		if (mapTuple == null)
			throw new TimeoutException("map tuple take timed out");

		Struct temp = new Struct(mapElemName, id);
		for (int i = 0; i < numKeys; i++)
			temp.add(new Atom("?"));

		temp.add(new Atom("?"));

		try {
			while (space.takeIfExists(temp) != null) {
				// nothing to do here, simply running
			}
		} finally {
			// write back head
			space.write(mapTuple, this.leaseTime);
		}
	}
}
