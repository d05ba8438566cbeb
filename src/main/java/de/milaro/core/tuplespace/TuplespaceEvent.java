/*
 * Represents a typed tuplespace event; currently the only type is NOTIFICATION, which carries a
 * notification command and a template and is built through newNotification. serialise writes the
 * event as (type payload), with a notification payload of (command template). deserialise reverses
 * this, requiring two-element Structs at both levels and choosing a payload decoder from the type.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

import java.util.Hashtable;

public class TuplespaceEvent extends AbstractTypedEvent<TuplespaceEvent.TYPE> implements Serialisable, Deserialisable
{
	/**
	 * Set only by newNotification; it stays null for events built directly through the public
	 * constructor.
	 */
	private SExpression template;
	private Notification.Command notifyCmd;
	
	public TuplespaceEvent(TYPE type)
	{
		super(type);
	}
	
	public static TuplespaceEvent newNotification(Notification.Command cmd, SExpression template)
	{
		TuplespaceEvent e = new TuplespaceEvent(TYPE.NOTIFICATION);
		e.notifyCmd = cmd;
		e.template = template;
		return e;
	}
	
	public SExpression getTemplate()
	{
		return template;
	}
	
	public Notification.Command getNotificationCommand()
	{
		return notifyCmd;
	}
	
	@Override
	public SExpression serialise()
	{
		// This value stays null for any event type that has no case in the switch below.
		SExpression specialSerialise = null;
		
		switch (getEventType())
		{
		case NOTIFICATION:
			specialSerialise = new Struct(SExpression.fromObject(notifyCmd), SExpression.fromObject(template));
			break;
		}
		
		// The outer form always has exactly two elements, type then payload, which matches the
		// two-element check in deserialise.
		return new Struct(SExpression.fromObject(getEventType()), specialSerialise);
	}

	@DeserialisationMethod
	public static TuplespaceEvent deserialise(SExpression e, Hashtable<String, Object> idmap) throws Deserialiser.DeserialisableException
	{
		if (!(e instanceof Struct))
			throw new Deserialiser.DeserialisableException(e, "SExpression must be a Struct");

		Struct exp = (Struct) e;

		if (exp.getNumberOfSubExpressions() != 2)
			throw new Deserialiser.DeserialisableException(exp, "Struct must have 2 Subexpressions");
		
		TYPE type = exp.getSubExpression(0).getAs(TYPE.class);

		switch (type)
		{
		case NOTIFICATION:
			return deserialiseNotification(exp.getSubExpression(1));
		}
			
		// Reached only when the decoded type has no case in the switch above.
		throw new Deserialiser.DeserialisableException(exp.getSubExpression(0), "Type not found");
	}

	private static TuplespaceEvent deserialiseNotification(SExpression e) throws Deserialiser.DeserialisableException
	{
        if ( !(e instanceof Struct) )
            throw new Deserialiser.DeserialisableException(e, "SExpression must be a Struct");

        Struct exp = (Struct) e;

        if ( exp.getNumberOfSubExpressions() != 2 )
            throw new Deserialiser.DeserialisableException(exp, "Struct must have 2 Subexpressions");
        
        SExpression sub0 = exp.getSubExpression(0);
        
        // This payload layout is the same as Notification's own serialised form: the command
        // first, then the template.
        Notification.Command command = sub0.getAs(Notification.Command.class);
        
        return TuplespaceEvent.newNotification(command, exp.getSubExpression(1));
	}

	/**
	 * A new constant needs a case in both serialise and deserialise; otherwise deserialise throws
	 * "Type not found".
	 */
	public enum TYPE
	{
		NOTIFICATION
	}
}
