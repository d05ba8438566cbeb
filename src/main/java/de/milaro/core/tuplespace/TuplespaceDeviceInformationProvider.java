/*
 * Answers device queries from the tuplespace, mostly by looking up key paths in the superclass's
 * map under the "device-information" id; the device class name is instead read directly from a
 * (:device class id) tuple. Each query catches its tuplespace, timeout or deserialisation errors,
 * prints the stack trace and returns null, so callers cannot tell a failure from a missing value.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.Position;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.util.DeviceInformationProvider;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class TuplespaceDeviceInformationProvider extends TuplespaceInformationProvider implements DeviceInformationProvider
{
	/**
	 * This id goes to the superclass together with host and port, and it names the map that every
	 * map-based lookup here reads from.
	 */
	private static final SExpression MAP_ID = new Atom("device-information");
	
	public TuplespaceDeviceInformationProvider(String host, int port) throws TuplespaceException
	{
		super(MAP_ID, host, port);
	}

	@Override
	public String getDisplayName(SExpression id)
	{
		try
		{
			// The key path is the device id followed by "display-name"; a non-Atom value yields
			// null rather than a failed cast.
			SExpression exp = map.getValue(new SExpression[] { id, new Atom("display-name") });
			if (exp == null || exp.getType() != SExpression.Type.Atom)
				return null;
			return ((Atom) exp).getUTF8Data();
		}
		catch (TuplespaceException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Position getPosition(SExpression id)
	{
		try
		{
			SExpression exp = map.getValue(new SExpression[] { id, new Atom("position") });
			if (exp == null)
				return null;
			// If the stored value cannot be converted to a Position, getAs throws a
			// DeserialisableException, which is also turned into null below.
			return exp.getAs(Position.class);
		}
		catch (TuplespaceException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		catch (Deserialiser.DeserialisableException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public SExpression getLocalInstanceSExpression(SExpression id)
	{
		try
		{
			// Unlike the other lookups, this value is returned as it is, with no type check.
			return map.getValue(new SExpression[] { id, new Atom("local-instance") });
		}
		catch (TuplespaceException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String[] getControlComponentClassNames()
	{
		try
		{
			// The lookup path holds only "control-component" and no device id; non-Atom entries
			// are skipped, so the result can be an empty array, while null from the map gives
			// null.
			SExpression[] exps = map.getAllValues(new SExpression[] { new Atom("control-component") });
			if (exps != null)
			{
				ArrayList<String> ret = new ArrayList<String>();
				for (SExpression exp : exps)
				{
					if (exp.getType() == SExpression.Type.Atom)
					{
						ret.add(((Atom) exp).getUTF8Data());
					}
				}
				return ret.toArray(new String[ret.size()]);
			}
		}
		catch (TuplespaceException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String[] getRepresentationComponentClassNames()
	{
		try
		{
			// Follows the same path shape and filtering as getControlComponentClassNames, under
			// "representation-component".
			SExpression[] exps = map.getAllValues(new SExpression[] { new Atom("representation-component") });
			if (exps != null)
			{
				ArrayList<String> ret = new ArrayList<String>();
				for (SExpression exp : exps)
				{
					if (exp.getType() == SExpression.Type.Atom)
					{
						ret.add(((Atom) exp).getUTF8Data());
					}
				}
				return ret.toArray(new String[ret.size()]);
			}
		}
		catch (TuplespaceException e)
		{
			e.printStackTrace();
		}
		catch (TimeoutException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public String getDeviceClassName(SExpression id)
	{
		SExpression exp;
		try
		{
			// In the template (:device ? id), the middle '?' is the wildcard slot; readIfExists
			// does not block and returns null when no tuple matches.
			exp = space.readIfExists(new Struct(new Atom(":device"), new Atom("?"), id));
		}
		catch (TuplespaceException e)
		{
			System.err.println("ERROR while determining device class name:");
			e.printStackTrace();
			return null;
		}
		
		// Sub-expression 1 is the slot that matched '?'; for a tuple (:device X id), X is returned
		// only when it is an Atom.
		if (exp == null || ((Struct) exp).getSubExpression(1).getType() != SExpression.Type.Atom)
			return null;
		return ((Atom) ((Struct) exp).getSubExpression(1)).getUTF8Data();
	}

}
