package de.milaro.core.pojop;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.pojop.logging.SocketLogger;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.SerialisableNetworkInvocationHandler;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;
import de.milaro.core.sexpression.util.event.GenericObservable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Creates dynamic proxies that send each interface method call as an S-expression over a socket
 * and turn the answer back into a return value or an exception.
 */
public class NetworkProxy
{

    /**
     * Create a NetworkProxy for the service object running at the given network address.
     * 
     * @param interfaze
     *            The interface class (e.g. ILEGOMindstormsService.class). Note: This is the interface class, NOT the
     *            class you want to create the proxy for.
     * @param host
     *            the hostname of the server running the desired service object
     * @param port
     *            the port the service object runs on
     * @return the NetworkProxy
     * @throws UnknownHostException
     * @throws IOException
     */
    public static <T> T createProxy(Class<T> interfaze, String host, int port) throws UnknownHostException, IOException {
        // The single interface is both the cast type of the result and the only interface the
        // proxy implements.
        return createProxy(interfaze, new Class[] { interfaze }, host, port, LoggingMode.NONE, null, false);
    }

    /**
     * Create a NetworkProxy for the service object running at the given network address.
     * 
     * @param id
     *            the ID of the service object (currently not used)
     * @param interfaces
     *            the interface classes the proxy implements
     * @param host
     *            the hostname of the server running the desired service object
     * @param port
     *            the port the service object runs on
     * @return the NetworkProxy
     * @throws UnknownHostException
     * @throws IOException
     */
    public static Proxy createProxy(SExpression id, Class<?>[] interfaces, String host, int port) throws UnknownHostException, IOException {
        // id is not passed on. The result is typed as Proxy, and callers cast it to one of the
        // given interfaces.
        return createProxy(Proxy.class, interfaces, host, port, LoggingMode.NONE, null, false);
    }

    /**
     * Create a NetworkProxy for the service object running at the given network address.
     * 
     * @param interfaze
     *            The interface class (e.g. ILEGOMindstormsService.class). Note: This is the interface class, NOT the
     *            class you want to create the proxy for.
     * @param host
     *            the hostname of the server running the desired service object
     * @param port
     *            the port the service object runs on
     * @param logmode
     *            mode of logging
     * @return the NetworkProxy
     * @throws UnknownHostException
     * @throws IOException
     */
    public static <T> T createProxy(Class<T> interfaze, String host, int port, LoggingMode logmode) throws UnknownHostException, IOException {
        return createProxy(interfaze, new Class[] { interfaze }, host, port, logmode, null, false);
    }

    /**
     * Create a NetworkProxy for the service object running at the given network address.
     * 
     * @param interfaze
     *            The interface class (e.g. ILEGOMindstormsService.class). Note: This is the interface class, NOT the
     *            class you want to create the proxy for.
     * @param host
     *            the hostname of the server running the desired service object
     * @param port
     *            the port the service object runs on
     * @param logmode
     *            mode of logging
     * @param logout
     *            stream for logging output
     * @return the NetworkProxy
     * @throws UnknownHostException
     * @throws IOException
     */
    public static <T> T createProxy(Class<T> interfaze, String host, int port, LoggingMode logmode, OutputStream logout) throws UnknownHostException, IOException {
        return createProxy(interfaze, new Class[] { interfaze }, host, port, logmode, logout, false);
    }

    public static <T> T createProxy(Class<T> interfaze, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers) throws UnknownHostException, IOException {
        return createProxy(interfaze, new Class[] { interfaze }, host, port, logmode, logout, enableModifiers);
    }

    /**
     * The returned value is an unchecked cast, so returnType must be one of interfazes or a
     * supertype of them.
     */
    public static <T> T createProxy(Class<T> returnType, Class<?>[] interfazes, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers) throws UnknownHostException,
            IOException {
        
        NetworkProxy.NetworkInvocationHandler invHandler = new NetworkInvocationHandler(interfazes, host, port, logmode, logout, enableModifiers);

        // look for observable interfaces and start observing if one is found
        for (Class<?> c : interfazes) {
            // This has to happen before the reader thread starts. findObservableType reads the
            // reply to :observe straight from the stream, and once run() is reading, run() would
            // take that reply instead.
            invHandler.findObservableType(c);
        }

        Thread thread = new Thread(invHandler);
        // Daemon, so an open proxy does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();

        // The proxy class is defined in the first interface's loader. NetworkProxy's own loader is
        // used only for an empty interface array.
        ClassLoader cl = NetworkProxy.class.getClassLoader();
        if (interfazes.length > 0) {
            cl = interfazes[0].getClassLoader();
        }

        return (T) Proxy.newProxyInstance(cl, interfazes, invHandler);
    }

    /**
     * Delete a Proxy created by {@link #createProxy}. This will close the associated network connection, but must not necessarily be before finalizing of the proxy object.
     * This function will return immediately even if some other threads are still using the proxy...
     * 
     * @param proxy
     */
    public static void deleteProxy(Object proxy) {
        // Only proxies built by createProxy have a NetworkInvocationHandler. For any other proxy
        // the cast throws ClassCastException.
        NetworkInvocationHandler handler = (NetworkInvocationHandler) Proxy.getInvocationHandler(proxy);
        handler.close();
    }

    /**
     * Exception that will be thrown if an error occurs in a service call. An exception has been throw on the servside, the servcie object is still alive.
     */
    public static class NetworkProxyException extends RuntimeException {
        private SExpression exp;
        private static final long serialVersionUID = -4031241840272244157L;

        /**
         * exp must not be null, because its toString becomes the message.
         */
        private NetworkProxyException(SExpression exp) {
            super(exp.toString());
            this.exp = exp;
        }
        
        private NetworkProxyException(SExpression exp, Throwable cause) {
            super(exp.toString(), cause);
            this.exp = exp;
        }
        
        public SExpression getSExpression() {
            return this.exp;
        }
    }

    static class NetworkInvocationHandler implements SerialisableNetworkInvocationHandler, Runnable
    {
        private Socket sock;
        private InputStream in;
        private OutputStream out;
        private SocketLogger logger;

        /**
         * Holds answers in the order the reader receives them. Calls are serialised by locking
         * this queue, so each answer belongs to the one request in flight.
         */
        private LinkedBlockingQueue<SExpression> msgqueue = new LinkedBlockingQueue<SExpression>();

        /**
         * the answer to every call once the reader has ended
         */
        private static final SExpression CONNECTION_CLOSED = new Struct(new Atom(":error"), new Atom("connection closed", Atom.Encoding.Quoted));

        /**
         * Filled by the reader thread with the payload of each (:event X) and drained by
         * eventListenThread.
         */
        LinkedBlockingQueue<SExpression> eventqueue = new LinkedBlockingQueue<SExpression>();

        /**
         * Type variable bindings collected by findObservableType. invoke uses them to resolve
         * generic parameter and return types.
         */
        private Hashtable<TypeVariable<?>, GClass> typevarmap = new Hashtable<TypeVariable<?>, GClass>();

        GenericObservable genericObservable = null;
        
        private boolean enableModifiers;

        private String host;

        private int port;

        private Class<?>[] interfaces;

        private Thread eventListenThread;

        /**
         * Acts only when the type has exactly one Observable type argument. It then sends :observe
         * and reads and discards one reply on the calling thread. A second observable interface
         * replaces genericObservable and sends :observe again.
         */
        public void findObservableType(Type curtype) {
            GClass.fromType(curtype, typevarmap);
            GClass obsparams[] = GClass.getGenericsOf(curtype, Observable.class, typevarmap);
            if (obsparams != null && obsparams.length == 1) {
                genericObservable = new GenericObservable(obsparams[0]);
                try {
                    SExpressionWriter.writeSExpression(new Atom(":observe", Atom.Encoding.Token), out, true, true);
                    SExpressionParser.parse(in, true);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (SExpressionParser.SExpressionParserException e) {
                    e.printStackTrace();
                }
            }
        }

        public NetworkInvocationHandler(Class<?>[] interfaces, String host, int port, LoggingMode logmode, OutputStream logout, boolean enableModifiers)
                throws UnknownHostException, IOException {
            this.interfaces = interfaces;
            this.logger = null;
            this.host = host;
            this.port = port;
            sock = new Socket(host, port);
            logger = logout == null ? new SocketLogger(sock, logmode) : new SocketLogger(sock, logout, logmode);
            in = logger.getInputStream();
            out = logger.getOutputStream();
            
            // Turned on only when the server answers the :mode request with the atom :ok. Any
            // other answer leaves it false and prints a warning.
            this.enableModifiers = false;
            if (enableModifiers) {
                SExpressionWriter.writeSExpression(new Struct(new Atom(":mode"), new Atom("java")), out, true, true);
                
                try {
                    // Safe to read directly here because the reader thread has not been started
                    // yet.
                    SExpression res = SExpressionParser.parse(this.in, true);
                    if (res.getType() == SExpression.Type.Atom && ((Atom)res).equalsUTF8String(":ok")) {
                        this.enableModifiers = true;
                    } else {
                        System.err.println("WARNING: java mode could not be enabled. Server responded: " + res);
                    }
                } catch (SExpressionParser.SExpressionParserException e) {
                    e.printStackTrace();
                }
            }

            // Fires events one at a time in arrival order, off the reader thread, so slow
            // observers do not hold up call answers.
            eventListenThread = new Thread(new Runnable() {

                public void run() {
                    while (true) {
                        try {
                            SExpression event = eventqueue.take();
                            genericObservable.fireEvent(event);
                        } catch (InterruptedException e) {
                            // close ends this thread
                            return;
                        }
                    }
                }
            });
            eventListenThread.setName("NetworkProxy eventListenThread");
            eventListenThread.setDaemon(true);
            eventListenThread.start();
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {

            // addObserver and removeObserver with one argument are handled locally and never sent
            // to the server. This applies only when an Observable type was found.
            if (genericObservable != null) {
                if (method.getName().equals("addObserver") && args.length == 1) {
                    genericObservable.addObserver((Observer<?>) args[0]);
                    return null;
                } else if (method.getName().equals("removeObserver") && args.length == 1) {
                    genericObservable.removeObserver((Observer<?>) args[0]);
                    return null;
                }
            }

            // build function call expression
            
            Struct funcCall = new Struct();
            funcCall.add(new Atom(method.getName()));
            Type[] paramTypes = method.getGenericParameterTypes();
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    // Each argument is serialised using its declared generic type, resolved
                    // through typevarmap. args is null for methods without parameters.
                    funcCall.add(SExpression.fromObject(args[i], GClass.fromType(paramTypes[i], typevarmap), this.enableModifiers));
                }
            }
            // send and wait for answer
            SExpression retexp;
            // The lock is held from writing the request until its answer is taken. This keeps
            // concurrent callers from interleaving requests and receiving each other's answers.
            synchronized (msgqueue) {
                SExpressionWriter.writeSExpression(funcCall, out, true, true);
                retexp = msgqueue.take();
                // kept for the calls after this one
                if (retexp == CONNECTION_CLOSED)
                    msgqueue.add(CONNECTION_CLOSED);
            }

            // An answer whose first element is the atom :error is thrown as an exception, even for
            // void methods.
            if (retexp != null &&
                    retexp.getType() == SExpression.Type.Struct &&
                    ((Struct)retexp).getNumberOfSubExpressions() > 0 &&
                    ((Struct)retexp).getSubExpression(0).getType() == SExpression.Type.Atom &&
                    ((Atom)((Struct)retexp).getSubExpression(0)).equalsUTF8String(":error")
                    ) {
                throw generateException(retexp);
            }
            
            if (method.getReturnType() == void.class) {
                return null;
            } else {

                GClass retTypeDef = GClass.fromType(method.getGenericReturnType(), typevarmap);
                
                // A new reference table is used for each answer, so nothing is shared between
                // calls.
                return SerialiserHelper.deserialiseObject(retexp, retTypeDef, new Hashtable<String, Object>());
            }
        }

        /**
         * Rebuilds the remote exception. Any shape or failure that cannot be handled gives a
         * NetworkProxyException carrying the whole expression.
         */
        private Throwable generateException(SExpression errexp) {

            // (:error java.lang.SomeException "message" serialised_object)
            if (    errexp != null &&
                    errexp.getType() == SExpression.Type.Struct &&
                    ((Struct)errexp).getNumberOfSubExpressions() >= 3 &&
                    ((Struct)errexp).getSubExpression(1).getType() == SExpression.Type.Atom &&
                    ((Atom)((Struct)errexp).getSubExpression(1)).getEncoding() == Atom.Encoding.Token &&
                    ((Struct)errexp).getSubExpression(2).getType() == SExpression.Type.Atom &&
                    ((Atom)((Struct)errexp).getSubExpression(2)).getEncoding() == Atom.Encoding.Quoted
                    ) {
                
                String exceptionClass = ((Atom)((Struct)errexp).getSubExpression(1)).getUTF8Data();
                String exceptionMessage = ((Atom)((Struct)errexp).getSubExpression(2)).getUTF8Data();

                try {
                    // try to re-create this class
                    Class<?> clazz = Class.forName(exceptionClass, false, NetworkProxy.class.getClassLoader());
                    if (!Throwable.class.isAssignableFrom(clazz)) {
                        return new NetworkProxyException(errexp);
                    }
                    
                    // try to deserialise the serialised exception object
                    try {
                        // The serialised object at index 3 is optional. With only three elements,
                        // IndexOutOfBoundsException falls through to building the exception from
                        // its message.
                        return (Throwable)((Struct)errexp).getSubExpression(3).getAs(clazz);
                    } catch (Deserialiser.DeserialisableException | IndexOutOfBoundsException e) {
                        
                        // try to create an exception object with the message. 
                        try {
                            // If there is no String constructor, the no-argument one is tried. If
                            // that also fails, the generic exception below is returned.
                            Constructor<?> cons = clazz.getConstructor(String.class);
                            return (Throwable)cons.newInstance(exceptionMessage);
                        } catch (NoSuchMethodException e1) {
                            // try to create an "empty" exception
                            return (Throwable)clazz.newInstance();
                        }
                    }
                } catch (Exception e) {
                    //do nothing, fallback to exception below...
                }
            }
            
            // generate a generic NetworkProxy Exception
            return new NetworkProxyException(errexp);
        }

        @Override
        public void finalize()
        {
            // Closes the connection if the proxy is collected without deleteProxy being called.
            close();
        }

        public void close()
        {
            // The interrupt ends eventListenThread while it waits in take.
            eventListenThread.interrupt();
            out = null;
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (IOException e) {
            }
            sock = null;
            
            try {
                if (logger != null) {
                    logger.close();
                }
            } catch (IOException e) {
            }
            logger = null;
        }

        public void run()
        {
            SExpression exp;
            try {
                // The loop ends when close() closes or clears sock. A close from another thread
                // usually shows up as a SocketException inside parse.
                while (sock != null && !sock.isClosed()) {
                    exp = SExpressionParser.parse(in, true);
                    
                    // Only a struct of exactly two elements starting with :event counts as an
                    // event. Everything else is queued as an answer.
                    if (exp.getType() == SExpression.Type.Struct && ((Struct) exp).getNumberOfSubExpressions() == 2 &&
                            ((Struct) exp).getSubExpression(0).getType() == SExpression.Type.Atom &&
                            ((Atom) ((Struct) exp).getSubExpression(0)).equalsUTF8String(":event")) {

                        // events go to the event queue, everything else is an answer
                        SExpression event = ((Struct) exp).getSubExpression(1);
                        
                        eventqueue.add(event);
                    } else {
                        msgqueue.add(exp);
                    }
                }
            } catch (SExpressionParser.SExpressionParserException e) {
                e.printStackTrace();
            } catch (SocketException e) {
                // happens if connection is broken
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Always queued when the reader ends, so a caller blocked in take wakes up with an
                // error. invoke puts it back, so every later call also gets it.
                msgqueue.add(CONNECTION_CLOSED);
            }
        }

        public String getHost() {
            return this.host;
        }

        public Class<?>[] getImplementingInterfaces() {
            return this.interfaces;
        }

        public int getPort() {
            return this.port;
        }

        @Override
        public Class<?> getProxyCreationClass() {
            return NetworkProxy.class;
        }

        @Override
        public SExpression getID() {
            return null; // TODO: get from somewhere
        }
    }
}
