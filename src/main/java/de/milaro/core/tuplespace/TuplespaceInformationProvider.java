package de.milaro.core.tuplespace;

import de.milaro.core.pojop.NetworkProxy;
import de.milaro.core.sexpression.SExpression;

import java.io.IOException;

/**
 * Creates a class for an information provider. It establishes a connection to
 * the tuplespace, creates the specific information map for the given ID,
 * initializes this map if it is not present yet and provides access to it via
 * two properties: space, which represents the connection to the tuplespace,
 * and map, which is the established multikey map
 */
public abstract class TuplespaceInformationProvider {

	/**
	 * the static name of the information provider map
	 */
	private static final String MAP_NAME = "informationprovider";

	/**
	 * the established access to the tuplespace
	 */
	protected Tuplespace space;

	/**
	 * the connected TuplespaceMultikeyMap representing the information provider
	 */
	protected TuplespaceMultikeyMap map;

	/**
	 * Creates the information map for the given ID by connecting to the
	 * tuplespace via the given host address and port and then setting up the
	 * TuplespaceMultikeyMap
	 * 
	 * @param id
	 *            The information provider ID
	 * @param host
	 *            The host address of the tuplespace
	 * @param port
	 *            The port on which the tuplespace can be reached
	 * @throws TuplespaceException
	 *             when an error occurs while establishing the connection
	 */
	public TuplespaceInformationProvider(SExpression id, String host, int port) throws TuplespaceException {
		// The tuplespace is reached through a network proxy, so connection failures surface here
		// as IOException and are wrapped.
		try {
			space = NetworkProxy.createProxy(Tuplespace.class, host, port);
		} catch (IOException e) {
			throw new TuplespaceException("error while creating NetworkProxy", e);
		}
		map = new TuplespaceMultikeyMap(space, MAP_NAME, id);
		// Checks whether the map head tuple exists (waiting up to the map's default timeout) and
		// creates an empty map only when it is missing, so an existing map keeps its entries.
		if (!map.isPresent()) {
			System.err.println("WARNING: information provider map \"" + id + "\" not found, generating new one");
			map.initMap();
		}
	}
}
