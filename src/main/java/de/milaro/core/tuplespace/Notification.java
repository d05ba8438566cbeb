package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

import java.util.Hashtable;

/**
 * delivers tuplespace notifications like it is done with JavaSpaces. 
 * a notification consists of a command and a template. if you specify
 * a template and a command (such as WRITE), the notification will
 * occur whenever a tuple is written that matches this template.
 * some implementations of the {@link Tuplespace} interface may not
 * be able to deliver all kind of NotificationCommands.
 */
public class Notification implements Serialisable, Deserialisable
{
	public enum Command
	{
		WRITE, TAKE, BOTH;
	}
	
	private final Command command;
	private final SExpression template;
	
	/**
	 * constructs a notification that occurs when a tuple is written.
	 * @param template this notification will occur on write actions using this template.
	 */
	public Notification(SExpression template)
	{
		this(Command.WRITE, template);
	}
	
	/**
	 * constructs a notification.
	 * @param command command that should occur if a tuple matches the template
	 * @param template this notification will occur on actions using this template
	 */
	public Notification(Command command, SExpression template)
	{
		this.command = command;
		this.template = template;
	}

	public Command getCommand()
	{
		return command;
	}

	public SExpression getTemplate()
	{
		return template;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if( !(obj instanceof Notification) )
			return false;
		
		Notification other = (Notification)obj;
		// Two notifications are equal only when both command and template are equal. A null
		// command or template throws a NullPointerException here instead of returning false.
		if( command.equals(other.command) && template.equals(other.template) )
			return true;
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// This stays consistent with equals, since equal notifications share template and command.
		// WRITE, TAKE and BOTH add 0, 1 and 2 to the template hash.
		return template.hashCode() + command.ordinal();
	}

	@Override
	public SExpression serialise()
	{
		// The wire form is the two-element struct (command template). Deserialise expects exactly
		// this shape, so both must change together.
		return new Struct(SExpression.fromObject(command), SExpression.fromObject(template));
	}
	
	@DeserialisationMethod
	public static Notification deserialise(SExpression e, Hashtable<String, Object> idmap) throws Deserialiser.DeserialisableException
	{
        if ( !(e instanceof Struct) )
            throw new Deserialiser.DeserialisableException(e, "SExpression must be a Struct");

        Struct exp = (Struct) e;

        // Anything but two sub-expressions is rejected, so extra fields cannot be added without
        // changing serialise as well.
        if ( exp.getNumberOfSubExpressions() != 2 )
            throw new Deserialiser.DeserialisableException(exp, "Struct must have 2 Subexpressions");
        
        SExpression sub0 = exp.getSubExpression(0);
        
        // The first element must convert to a Command constant. If it does not, getAs raises the
        // deserialisation error.
        Command command = sub0.getAs(Command.class);
        
        return new Notification(command, exp.getSubExpression(1)); 
	}
}
