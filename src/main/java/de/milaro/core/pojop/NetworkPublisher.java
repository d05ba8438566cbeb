package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.SExpression;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Publishes one object on a server of the chosen type. Each publish call creates and starts a
 * separate server.
 */
public class NetworkPublisher
{
    /**
     * Socket, Telnet and HTTP map to SocketServer, TelnetServer and HTTPServer.
     */
    public enum ServerType {Socket, Telnet, HTTP};
    ObjectDescriptor objectDescriptor;
    SExpression id;
    
    public NetworkPublisher(Object object, SExpression id) throws IOException {
        this(new ObjectDescriptor(object), id);
    }
    
    public NetworkPublisher(ObjectDescriptor objectDescriptor, SExpression id) throws IOException {
        this.objectDescriptor = objectDescriptor;
        this.id = id;
    }
   
    /**
     * Register this object at a specified port with a specified network service
     * (as a new Thread)
     * 
     * @param type
     *            service type
     * @param port
     * @throws IOException
     */
    public Server publish(ServerType type, int port) throws IOException {
        // Defaults: no logging, no separate log stream, simulation off.
        return publish(type, port, LoggingMode.NONE, null, false);
    }

    /**
     * Register this object at a specified port with a specified network service
     * (as a new Thread).
     * 
     * @param type
     *            service type
     * @param port
     * @param logmode
     *            mode of logging
     * @throws IOException
     */
    public Server publish(ServerType type, int port, LoggingMode logmode) throws IOException {
        return publish(type, port, logmode, null, false);
    }

    /**
     * Register this object at a specified port with a specified network service
     * (as a new Thread).
     * 
     * @param type
     *            service type
     * @param port
     * @param logmode
     *            mode of logging
     * @param logout
     *            stream for exclusively logging output
     * @throws IOException
     */
    public Server publish(ServerType type, int port, LoggingMode logmode, OutputStream logout) throws IOException {
        return this.publish(type, port, logmode, logout, false);
    }

    /**
     * Register this object at a specified port with a specified network service
     * (as a new Thread).
     * 
     * @param type
     *            service type
     * @param port
     * @param logmode
     *            mode of logging
     * @param logout
     *            stream for exclusively logging output
     * @param simulation
     *            simulation flag passed on to the created server
     * @throws IOException
     */
    public Server publish(ServerType type, int port, LoggingMode logmode, OutputStream logout, boolean simulation) throws IOException {
        // Stays null only for a type without a case. A null type already fails at the switch with
        // NullPointerException.
        Server newServer = null;
        
        switch (type) {
        case Socket:
                newServer = new SocketServer(port, objectDescriptor, id, logmode, logout, simulation);
            break;
        case Telnet:
                newServer = new TelnetServer(port, objectDescriptor, id, logmode, logout, simulation);
            break;
        case HTTP:
                newServer = new HTTPServer(port, objectDescriptor, id, logmode, logout, simulation);
            break;
        }
     
        if (newServer != null) {
            // The port is bound by the constructor. start runs the accept loop on a new thread,
            // and the returned thread is not kept here, so stopListening is the way to end it.
            newServer.start();
        }
        
        return newServer;
    }

}
