/*
 * Reads a query's result lazily, one window at a time. The first fetch sends the query command and
 * keeps the query id from the answer; later fetches send the same command with that id set.
 * Fetched tuples wait in a queue that hasNext and next fill when it runs empty. A fetch that
 * yields nothing marks the iterator closed, and close sends a last request with window size -1.
 * iterator returns the object itself, so the result can be walked only once.
 */
package info.collide.sqlspaces.client;

import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.command.QueryCommand;
import info.collide.sqlspaces.commons.command.TSResponse;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;

/**
 * Iterates over the tuples of a query, fetching them window by window from the server.
 */
public class TupleIterator implements Iterable<Tuple>, Iterator<Tuple>
{
    /**
     * Tuples already fetched but not yet returned, in the order received.
     */
    private LinkedList<Tuple> queue;
    private QueryCommand queryCommand;
    private ClientConnector connector;
    /**
     * Null until the first answer; its id is then sent with every later request.
     */
    private String queryID;
    /**
     * Set when a fetch brings no tuples, or by close; once set, hasNext and next send no more
     * requests.
     */
    private boolean closed;

    public TupleIterator(ClientConnector connector, QueryCommand queryCommand)
            throws TupleSpaceException
    {
        this.queue = new LinkedList<Tuple>();
        this.queryCommand = queryCommand;
        this.connector = connector;
        this.queryID = null;
        this.closed = false;
    }

    /**
     * Any answer type other than ANSWER is thrown as a TupleSpaceException; the tuples of an
     * answer are queued in order.
     */
    private void retrieveNextWindow() throws TupleSpaceException
    {
        TSResponse resp;
        if (queryID == null)
        {
            resp = connector.sendReceive(queryCommand);
            queryID = resp.getId();
        }
        else
        {
            queryCommand.setId(queryID);
            resp = connector.sendReceive(queryCommand);
        }
        if (resp.getType().equals(TSResponse.ResponseType.ANSWER))
        {
            if (TupleSpace.LOGGER.isLoggable(Level.FINE))
                TupleSpace.LOGGER.fine("Received " + resp.getTupleCount() + " Tuples");
            for (Tuple tuple : resp.getTuples())
                queue.add(tuple);
        }
        else
        {
            throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "Server Error");
        }
    }

    @Override
    public Iterator<Tuple> iterator()
    {
        // Each for-each loop shares this single position, so a second loop continues where the
        // first one stopped.
        return this;
    }

    @Override
    public boolean hasNext()
    {
        // Use after closing is only logged; with closed set no fetch is made, and only tuples
        // still queued are reported.
        if (closed)
        {
            if (TupleSpace.LOGGER.isLoggable(Level.FINE))
                TupleSpace.LOGGER.fine("Tried to access closed iterator");
        }
        if (queue.isEmpty() && !closed)
        {
            try
            {
                retrieveNextWindow();
            }
            catch (TupleSpaceException e)
            {
                // A server error is passed on, so a cut-off result never looks complete.
                throw new IllegalStateException(e);
            }
        }
        // An empty queue right after a fetch means the result is exhausted.
        if (queue.isEmpty())
            closed = true;
        return !queue.isEmpty();
    }

    @Override
    public Tuple next()
    {
        if (closed)
        {
            if (TupleSpace.LOGGER.isLoggable(Level.FINE))
                TupleSpace.LOGGER.fine("Tried to access closed iterator");
            // After closing, next returns null instead of throwing.
            return null;
        }
        // next fetches by itself when called without hasNext; if the new window is empty,
        // LinkedList.pop throws NoSuchElementException.
        if (queue.isEmpty())
        {
            try
            {
                retrieveNextWindow();
            }
            catch (TupleSpaceException e)
            {
                throw new IllegalStateException(e);
            }
        }
        return queue.pop();
    }

    @Override
    public void remove()
    {
        // Only logs a warning; no tuple is removed.
        if (TupleSpace.LOGGER.isLoggable(Level.WARNING))
            TupleSpace.LOGGER
                    .warning("remove() is currently not implemented - Probably will never be ...");
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        // When an open iterator is collected while the connector is still connected, the closing
        // request is sent.
        if (!closed && connector.isConnected())
        {
            close();
        }
    }

    public void close()
    {
        // Tuples still queued are dropped. The request that follows goes out with window size -1,
        // and its errors are printed instead of thrown.
        queue.clear();
        queryCommand.setWindowSize(-1);
        closed = true;
        try
        {
            retrieveNextWindow();
        }
        catch (TupleSpaceException e)
        {
            e.printStackTrace();
        }
    }
}
