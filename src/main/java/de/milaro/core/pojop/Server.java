package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;

/**
 * A server whose run is the accept loop. start runs that loop on its own thread.
 */
public interface Server extends Runnable
{
    public int getPort();
    
    /**
     * start the server thread
     * 
     * @return the started thread
     */
    public Thread start();

    /**
     * stop the server thread
     */
    public void stopListening();
    
    /**
     * 
     * @return the server's ObjectDescriptor
     */
    public ObjectDescriptor getObjectDescriptor();
    
}
