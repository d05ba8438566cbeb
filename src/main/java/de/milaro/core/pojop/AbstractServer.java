package de.milaro.core.pojop;

import de.milaro.core.base.MethodDescriptor;
import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.SExpression;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Base for servers that publish one object on a listening socket. Every accepted connection gets
 * its own session handler on a new thread.
 */
public abstract class AbstractServer implements Server
{
    private ServerSocket serverSocket;
    /**
     * Cleared only by stopListening. run checks it once per loop pass, so the loop ends after the
     * current accept returns or fails.
     */
    private boolean keepListening = true;
    
    protected boolean silent;
    
    private ObjectDescriptor objectDescriptor;
    private SExpression objectID;
    
    private LoggingMode logmode;
    private OutputStream logout;
    
		public AbstractServer(int port, ObjectDescriptor objectDescriptor, SExpression objectID, LoggingMode logmode, OutputStream logout) throws IOException
		{
        // The port is bound here, in the constructor, so it is taken before start is called. The
        // backlog of 10 limits how many connections can wait while accept is not running.
        serverSocket = new ServerSocket(port, 10);
        this.logmode = logmode;
        this.logout = logout;
        this.silent = false;
        
        this.objectDescriptor = objectDescriptor;
        this.objectID = objectID;
		}

		
    public void stdout(String s)
    {
        if (!silent)
            System.out.println(s);
    }
    
    public Thread start()
    {
        Thread thread = new Thread(this);
        thread.start();
        return thread;
    }
    
    public abstract SessionHandler createSessionHandler(Socket socket, LoggingMode logmode, OutputStream logout);

    public void run()
    {
        while (this.keepListening)
        {
            try {
                stdout("Wait for incomming connections on " + serverSocket.getLocalPort() + "...");
                Socket socket = serverSocket.accept();
                
                SessionHandler sessionHandler = createSessionHandler(socket, logmode, logout);
                
                // handle every connection in a new thread so the above
                // code will be executed again instantly.
                new Thread(sessionHandler).start();
            } catch (SocketTimeoutException s) {
            } catch (SocketException e) {
                // stopListening closes the socket, which makes a blocked accept throw. Such an
                // exception is the normal end of listening, so it is only printed while still
                // listening.
                if (this.keepListening) {
                    e.printStackTrace();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }
    
    public void stopListening()
    {
        // The flag has to be cleared before the socket is closed. Otherwise run would report the
        // SocketException from accept as an error.
        this.keepListening = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    public int getPort() {
        return this.serverSocket.getLocalPort();
    }

    public ObjectDescriptor getObjectDescriptor() {
        return objectDescriptor;
    }
    
    /**
     * @param out
     *            the Writer to write the help text to
     * @param methodName
     *            the name of the method (as a String, no S-Expressions!) to get
     *            the help for
     * @return number of methods with that name found
     * @throws IOException
     */
    protected int showMethodHelp(Writer out, String methodName) throws IOException {
        // There may be more than one method with this name because of
        // function overloading.
        int ret = 0;
        
        // Overloads share a name, so every match is written. A result of 0 means no method has
        // that name.
        for (MethodDescriptor methodDescriptor : this.objectDescriptor.getMethodDescriptors()) {
            
            if (methodDescriptor.getName().equals(methodName)) {
                out.write(methodDescriptor.toString(true) + "\n\n");
                ret++;
            }
        }
        return ret;
    }
    
    /**
     * write the help text describing the published object and its methods to
     * the given Writer.
     * 
     * @param out
     *            the Writer to write the help text to
     * @throws IOException
     */
    protected void showHelp(Writer out) throws IOException {
        out.write(
                "The following object is published on this socket:\n\n" + 
                        "  ID     : " + objectID + "\n" + 
                        "  Class  : " + this.objectDescriptor.getObject().getClass().getCanonicalName() + "\n" +
                        "  Object : " + this.objectDescriptor.getObject() + "\n"
            );
        
        // The observable line only appears when the descriptor has an observable class.
        if (this.objectDescriptor.getObservableClass() != null) {
            out.write("  The object is observable giving events of type " + this.objectDescriptor.getObservableClass().getSimpleName() + "\n");
        }
        
        if (this.objectDescriptor.getClassHelp() != null) {
            out.write("\nhelp text: " + this.objectDescriptor.getClassHelp() + "\n");
        }

        out.write("\nOffering the following methods:\n\n");

        for (MethodDescriptor methodDescriptor : this.objectDescriptor.getMethodDescriptors()) {
            out.write("  " + methodDescriptor + "\n");
        }
    }

    public interface SessionHandler extends Runnable {
    }
}
