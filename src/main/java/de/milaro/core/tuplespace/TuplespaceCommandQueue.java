package de.milaro.core.tuplespace;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * inherits from {@link TuplespaceQueue} but adds special
 * command handling
 */
public class TuplespaceCommandQueue extends TuplespaceQueue
{
	/**
	 * Results are written as (:<name>-queue-elem-result id index result). The index is the decimal
	 * string of the element's position, for example the atom "42".
	 */
	private final static String QUEUE_ELEM_RESULT_NAME = "-queue-elem-result";

	private final Atom queueElemResultName; 
	private final Struct queueElemResultQueryTuple;
	
	public TuplespaceCommandQueue(Tuplespace space, String name, SExpression id) throws TuplespaceException
	{
		// This uses a default timeout of 10000 and a lease time of Long.MAX_VALUE.
		this(space, name, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
	}
	
	public TuplespaceCommandQueue(Tuplespace space, String name, SExpression id, long timeout) throws TuplespaceException
	{
		this(space, name, id, timeout, Long.MAX_VALUE);
	}
	
	public TuplespaceCommandQueue(Tuplespace space, String name, SExpression id, long timeout, long leaseTime) throws TuplespaceException
	{
		super(space, name, id, timeout, leaseTime);
		
		// the tuple "(:-name--queue-elem-result id index value))" 
		// is the result of queue elem with id id and index index 
		queueElemResultName = new Atom(":"+name+QUEUE_ELEM_RESULT_NAME);
		
		queueElemResultQueryTuple = new Struct(queueElemResultName, id, new Atom("?"), new Atom("?"));
	}
	
	@Override
	public void deinitQueue(long timeout) throws TuplespaceException
	{
		// The queue is torn down first, and then every leftover result for this queue id is
		// drained without blocking, so stale results cannot be taken later under a reused index.
		super.deinitQueue(timeout);
		
		while(space.takeIfExists(queueElemResultQueryTuple) != null); 
	}
	
	/**
	 * write the result of the command previously taken into this space;
	 * 
	 * @param result 
	 * @throws TuplespaceException
	 */
	public void writeResult(SExpression result) throws TuplespaceException
	{
		writeResult(result, leaseTime);
	}
	
	/**
	 * write the result of the command previously taken into this space;
	 * 
	 * @param result 
	 * @param leaseTime
	 * @throws TuplespaceException
	 */
	public void writeResult(SExpression result, long leaseTime) throws TuplespaceException
	{
		// The result is keyed by getLastReadElem(). It must be written after the command was taken
		// and before the next one is taken, or it attaches to the wrong index.
		Struct temp = new Struct(queueElemResultName, id, 
				new Atom(Long.toString(getLastReadElem())), result);
		space.write(temp, leaseTime);
	}
	
	/**
	 * take the result of a command
	 * 
	 * @param index
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression takeResult(long index) throws TuplespaceException, TimeoutException
	{
		return takeResult(index, getTimeout());
	}
	
	/**
	 * take the result of a command
	 * 
	 * @param index
	 * @param timeout
	 * @return
	 * @throws TuplespaceException
	 * @throws TimeoutException
	 */
	public SExpression takeResult(long index, long timeout) throws TuplespaceException, TimeoutException
	{
		// The index must match, as a string, the Long.toString form that writeResult produced.
		Struct temp = new Struct(queueElemResultName, id, 
				new Atom(Long.toString(index)), new Atom("?"));
		// The cast assumes matches are Structs. A null return means the timeout ran out.
		Struct result = (Struct)space.take(temp, timeout);
		if( result == null )
			throw new TimeoutException("result take timed out");
		// Only the result at sub-expression 3 is returned, not the whole tuple.
		return result.getSubExpression(3);
	}
	
	/**
	 * take the result of a command if it exists
	 * 
	 * @param index
	 * @return
	 * @throws TuplespaceException
	 */
	public SExpression takeResultIfExists(long index) throws TuplespaceException
	{
		Struct temp = new Struct(queueElemResultName, id, 
				new Atom(Long.toString(index)), new Atom("?"));
		Struct result = (Struct)space.takeIfExists(temp);
		if( result == null )
			return null;
		return result.getSubExpression(3);
	}
	
	/**
	 * read the result of a command 
	 * 
	 * @param index
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public SExpression readResult(long index) throws IOException, TimeoutException
	{
		return readResult(index, getTimeout());
	}
	
	/**
	 * read the result of a command 
	 * 
	 * @param index
	 * @param timeout
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	public SExpression readResult(long index, long timeout) throws IOException, TimeoutException
	{
		try
		{
			Struct temp = new Struct(queueElemResultName, id, 
					new Atom(Long.toString(index)), new Atom("?"));
			Struct result = (Struct)space.read(temp, timeout);
			if( result == null )
				throw new TimeoutException("result read timed out");
			return result.getSubExpression(3);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
	
	/**
	 * read the result of a command if it exists
	 * 
	 * @param index
	 * @return
	 * @throws IOException
	 */
	public SExpression readResultIfExists(long index) throws IOException
	{
		try
		{
			Struct temp = new Struct(queueElemResultName, id, 
					new Atom(Long.toString(index)), new Atom("?"));
			Struct result = (Struct)space.readIfExists(temp);
			if( result == null )
				return null;
			return result.getSubExpression(3);
		}
		catch (TuplespaceException e)
		{
			throw new IOException("Tuplespace error", e);
		}
	}
}
