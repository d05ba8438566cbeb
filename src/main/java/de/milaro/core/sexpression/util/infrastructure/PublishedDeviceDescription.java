package de.milaro.core.sexpression.util.infrastructure;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * This class realises the device representation in the {@link Infrastructure}. It provides means to directly access a
 * device with all its advertised interfaces using the published host and port information. For this purpose, the
 * {@link PublishType}-parameter is relevant. The {@link #getID()}, {@link #getType()} and {@link #getPort()} methods can
 * aid the underlying object-identification internally.
 * 
 * Besides its S-Expression serialisation it can be used for other means, such as XML serialisation or Java
 * serialisation. Naturally, these will require additional implementation.
 * 
 * @see Infrastructure
 * 
 */
public class PublishedDeviceDescription implements Serialisable, Deserialisable {
	// TODO use gclass to denote interface?
	private SExpression id;
	private List<Class<?>> interfaces;
	private String deviceHost;
	private PublishType type;
	private String host;
	private int port;

	public static enum PublishType {
		SOCKET, HTTP, TELNET, TUPLESPACE
	};

	/**
	 * Use full constructor if possible
	 * @param ID
	 * @param interfaces
	 * @param type
	 * @param host
	 * @param port
	 */
	public PublishedDeviceDescription(SExpression ID, List<Class<?>> interfaces, PublishType type, String host, int port) {
		String deviceHost;
		try {
			// The local host name is recorded as the device host; if it cannot be resolved,
			// "unknown" is stored.
			deviceHost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			deviceHost = "unknown";
			
			e.printStackTrace();
		}
		
		setFields(ID, interfaces, deviceHost, type, host, port);
	}
	
	/**
	 * Use this constructor if possible
	 * @param ID
	 * @param interfaces
	 * @param deviceHost
	 * @param type
	 * @param host
	 * @param port
	 */	
	public PublishedDeviceDescription(SExpression ID, List<Class<?>> interfaces,String deviceHost, PublishType type, String host, int port) {
		setFields(ID, interfaces, deviceHost, type, host, port);
	}	
	

	/**
	 * Sets all fields; shared by the constructors
	 * 
	 */
	private void setFields(SExpression ID, List<Class<?>> interfaces, String deviceHost, PublishType type, String host, int port) {
		this.id = ID;
		this.interfaces = interfaces;
		this.deviceHost = deviceHost;
		this.type = type;
		this.host = host;
		this.port = port;
	}

	/**
	 * Returns the device identifier
	 * 
	 * @return
	 */
	public SExpression getID() {
		return id;
	}

	public List<Class<?>> getInterfaces() {
		return interfaces;
	}

	public PublishType getType() {
		return type;
	}

	public String getDeviceHost() {
		return deviceHost;
	}
	
	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	/**
	 * Null fields, or port -1, in the pattern act as wildcards; interfaces must all be contained
	 * in this description's list.
	 */
	public boolean matches(PublishedDeviceDescription pattern) {
		if (pattern.id != null && !pattern.id.equals(id))
			return false;

		if (pattern.type != null && !pattern.type.equals(type))
			return false;

		if (pattern.deviceHost != null && !pattern.deviceHost.equals(deviceHost))
			return false;

		if (pattern.host != null && !pattern.host.equals(host))
			return false;

		if (pattern.port != -1 && pattern.port != port)
			return false;

		// Throws NullPointerException if the pattern names interfaces but this description has
		// none.
		if (pattern.interfaces != null)
			return interfaces.containsAll(pattern.interfaces);

		return true;
	}

	public String toString() {
		return SExpression.fromObject(this).toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || (!(obj instanceof PublishedDeviceDescription))){
			return false;
		}	else{
			PublishedDeviceDescription o = (PublishedDeviceDescription) obj;
			// Equality compares serialised forms, so it agrees with serialise() field for field,
			// including interface order.
			return SExpression.fromObject(this).equals(SExpression.fromObject(o)); 
		}
	}
	
	@Override
	public int hashCode() {
		//TODO improve!!
		return SExpression.fromObject(this).hashCode();
	}

	// C O N S T R U C T I O N

	private static <T> T deAst(SExpression e, Class<T> clazz) throws Deserialiser.DeserialisableException {
		// The atom "?" marks an unset field and becomes null, making the result usable as a
		// pattern.
		if (e.equals(new Atom("?")))
			return null;
		return e.getAs(clazz);
	}

	@Deserialisable.DeserialisationMethod
	public static PublishedDeviceDescription deserialise(SExpression e, Hashtable<String, Object> idmap) throws Deserialiser.DeserialisableException {
		if (!(e instanceof Struct))
			throw new Deserialiser.DeserialisableException(e, "Expression must be a struct");
		final Struct s = (Struct) e;
		// Field order is id, interfaces, deviceHost, type, host, port, matching serialise().
		if (s.getNumberOfSubExpressions() != 6)
			throw new Deserialiser.DeserialisableException(e, "Expression must have 6 sub-expressions");
		final SExpression s0 = s.getSubExpression(0);
		final SExpression s1 = s.getSubExpression(1);
		final SExpression s2 = s.getSubExpression(2);
		final SExpression s3 = s.getSubExpression(3);
		final SExpression s4 = s.getSubExpression(4);
		final SExpression s5 = s.getSubExpression(5);
		final SExpression ID = deAst(s0, SExpression.class);

		final LinkedList<Class<?>> interfaces = new LinkedList<Class<?>>();
		// "?" for interfaces leaves an empty list, not null, so the result does not act as an
		// interfaces wildcard in matches.
		if (!s1.equals(new Atom("?"))) {
			if (!(s1 instanceof Struct))
				throw new Deserialiser.DeserialisableException(s.getSubExpression(1), "second sub-expression must be a struct");
			final Struct interfaceStruct = (Struct) s.getSubExpression(1);
			for (SExpression c : interfaceStruct) {
				interfaces.add(c.getAs(Class.class));
			}
		}
		final String deviceHost = deAst(s2, String.class);
		final PublishType type = deAst(s3, PublishType.class);
		final String host = deAst(s4, String.class);
		final Integer port = deAst(s5, Integer.class);
		// A missing port maps to -1, the wildcard value used by matches and isPattern.
		return new PublishedDeviceDescription(ID, interfaces, deviceHost, type, host, port == null ? -1 : port.intValue());
	}

	public SExpression serialise() {
		Struct result = new Struct();
		result.add(SExpression.fromObject(id));

		final Struct interfaceStruct = new Struct();
		// Null interfaces serialise as an empty struct, which deserialises to an empty list.
		if (interfaces != null)
			for (Class<?> c : interfaces) {
				interfaceStruct.add(SExpression.fromObject(c));
			}
		result.add(interfaceStruct);

		result.add(SExpression.fromObject(deviceHost));
		result.add(SExpression.fromObject(type));
		result.add(SExpression.fromObject(host));
		result.add(SExpression.fromObject(port));

		return result;
	}

	/**
	 * True when any scalar field is a wildcard; interfaces are not considered.
	 */
	public boolean isPattern() {
		if (id == null || deviceHost == null || type == null || host == null || port == -1)
			return true;
		else
			return false;
	}
}
