/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.server;

import info.collide.sqlspaces.client.ShellClient;
import info.collide.sqlspaces.commons.Callback;
import info.collide.sqlspaces.commons.Configuration;
import info.collide.sqlspaces.commons.Field;
import info.collide.sqlspaces.commons.Space;
import info.collide.sqlspaces.commons.Tuple;
import info.collide.sqlspaces.commons.TupleID;
import info.collide.sqlspaces.commons.TupleSpaceException;
import info.collide.sqlspaces.commons.command.QueryCommand;
import info.collide.sqlspaces.commons.command.TSResponse;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * An in-memory tuple-space server. Clients in this process reach it through
 * Server.connect (when Configuration.isLocal()); with Configuration.isNonSSLEnabled() it also
 * listens on the TCP port getNonSSLPort() for clients in other processes and on the shell port
 * 2540, where each connection gets a ShellClient.
 */
public class Server {
	public static final int SHELL_PORT = 2540;

	private static Server running;

	private final Map<String, SpaceData> spaces = new LinkedHashMap<>();
	private final List<Session> sessions = new ArrayList<>();
	private final List<Closeable> sockets = new ArrayList<>();
	private final ExecutorService callbacks = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "tuple-space callbacks");
		t.setDaemon(true);
		return t;
	});
	private long nextTupleID = 1;
	private int nextHandle = 1;
	private int nextQuery = 1;
	private boolean stopped;

	private static class Entry {
		final Tuple tuple;
		final long expiresAt;
		/** the session whose open transaction wrote this tuple, null once it is visible to all */
		Session owner;

		Entry(Tuple tuple, long expiresAt, Session owner) {
			this.tuple = tuple;
			this.expiresAt = expiresAt;
			this.owner = owner;
		}
	}

	private static class Registration {
		final int handle;
		final Callback.Command command;
		final Tuple template;
		final Callback callback;
		final boolean withTuples;
		final Session owner;

		Registration(int handle, Callback.Command command, Tuple template, Callback callback, boolean withTuples,
				Session owner) {
			this.handle = handle;
			this.command = command;
			this.template = template;
			this.callback = callback;
			this.withTuples = withTuples;
			this.owner = owner;
		}
	}

	private static class SpaceData {
		final Space space;
		final List<Entry> entries = new LinkedList<>();
		final List<Registration> registrations = new ArrayList<>();

		SpaceData(Space space) {
			this.space = space;
		}
	}

	public static synchronized void startServer() {
		if (running != null)
			return;
		Server server = new Server();
		Configuration conf = Configuration.getConfiguration();
		try {
			if (conf.isNonSSLEnabled()) {
				server.listen(conf.getNonSSLPort(), false);
				server.listen(SHELL_PORT, true);
			}
		} catch (IOException e) {
			server.stop();
			throw new IllegalStateException("cannot open the server's ports", e);
		}
		running = server;
	}

	public static synchronized void stopServer() {
		if (running != null)
			running.stop();
		running = null;
	}

	/**
	 * Opens a session of a client in this process on the space of that name (made on first
	 * connect).
	 */
	public static Session connect(String space, String host) throws TupleSpaceException {
		Server server;
		synchronized (Server.class) {
			server = running;
		}
		if (server == null || !Configuration.getConfiguration().isLocal())
			throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "no local server running");
		return server.open(space, host);
	}

	private synchronized Session open(String space, String host) throws TupleSpaceException {
		check();
		SpaceData data = null;
		if (space != null) {
			data = spaces.get(space);
			if (data == null) {
				data = new SpaceData(new Space(space, spaces.size() + 1));
				spaces.put(space, data);
			}
		}
		Session session = new Session(data, host);
		sessions.add(session);
		return session;
	}

	private void check() throws TupleSpaceException {
		if (stopped)
			throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "server stopped");
	}

	private synchronized void stop() {
		stopped = true;
		// connections see the end of their input and close themselves
		for (Closeable c : sockets) {
			try {
				if (c instanceof Socket)
					((Socket) c).shutdownInput();
				else
					c.close();
			} catch (IOException e) {
			}
		}
		callbacks.shutdown();
		notifyAll();
	}

	private void listen(int port, final boolean shell) throws IOException {
		final ServerSocket serverSocket = new ServerSocket(port);
		sockets.add(serverSocket);
		Thread accept = new Thread("tuple-space port " + port) {
			@Override
			public void run() {
				while (!serverSocket.isClosed()) {
					try {
						final Socket socket = serverSocket.accept();
						synchronized (Server.this) {
							sockets.add(socket);
						}
						new Thread("tuple-space connection") {
							@Override
							public void run() {
								if (shell)
									runShell(socket);
								else
									serve(socket);
							}
						}.start();
					} catch (IOException e) {
						// the port was closed by stopServer
					}
				}
			}
		};
		accept.start();
	}

	private void runShell(Socket socket) {
		try {
			new ShellClient(socket.getInputStream(), socket.getOutputStream(), "localhost",
					Configuration.getConfiguration().getNonSSLPort()).run();
		} catch (IOException | TupleSpaceException e) {
			e.printStackTrace();
		}
		close(socket);
	}

	private void serve(Socket socket) {
		Session session = null;
		try {
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.flush();
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object[] request = (Object[]) in.readObject();
				Object[] args = (Object[]) request[1];
				Object[] answer;
				try {
					if (session == null)
						session = open((String) args[0], socket.getInetAddress().getHostAddress());
					answer = new Object[] { true, request[0] == null ? null : session.call((String) request[0], args) };
				} catch (TupleSpaceException | RuntimeException e) {
					answer = new Object[] { false, e };
				}
				out.writeObject(answer);
				out.reset();
				out.flush();
			}
		} catch (IOException | ClassNotFoundException e) {
			// the client closed the connection
		}
		if (session != null && !session.isClosed())
			session.disconnect();
		close(socket);
	}

	private synchronized void close(Socket socket) {
		sockets.remove(socket);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/**
	 * An empty template matches every tuple; otherwise the lengths are equal and each field has the
	 * template field's type, and its value too where the template field is actual.
	 */
	private static boolean matches(Tuple template, Tuple tuple) {
		Field[] t = template.getFields();
		Field[] f = tuple.getFields();
		if (t.length == 0)
			return true;
		if (t.length != f.length)
			return false;
		for (int i = 0; i < t.length; i++) {
			if (t[i].getType() != f[i].getType())
				return false;
			if (t[i].getFieldType() == Field.FieldType.ACTUAL && (f[i].getFieldType() != Field.FieldType.ACTUAL
					|| !t[i].getValue().equals(f[i].getValue())))
				return false;
		}
		return true;
	}

	private static String signature(Tuple tuple) {
		StringBuilder sb = new StringBuilder();
		for (Field f : tuple.getFields())
			sb.append(sb.length() == 0 ? "" : ";").append(f.getType().getSimpleName());
		return sb.toString();
	}

	/**
	 * drops the expired tuples of the space and gives those the session may see
	 */
	private List<Entry> visible(SpaceData data, Session session) {
		long now = System.currentTimeMillis();
		List<Entry> ret = new ArrayList<>();
		for (Iterator<Entry> it = data.entries.iterator(); it.hasNext();) {
			Entry e = it.next();
			if (e.expiresAt <= now)
				it.remove();
			else if (e.owner == null || e.owner == session)
				ret.add(e);
		}
		return ret;
	}

	private void fire(SpaceData data, final Callback.Command command, final Tuple tuple) {
		for (final Registration r : data.registrations) {
			if ((r.command == command || r.command == Callback.Command.ALL) && matches(r.template, tuple)) {
				final Tuple t = r.withTuples ? tuple : null;
				callbacks.execute(() -> r.callback.call(command, r.handle,
						command == Callback.Command.WRITE ? t : null, command == Callback.Command.DELETE ? t : null));
			}
		}
	}

	/**
	 * The server side of one client. Its public methods are what a client may call.
	 */
	public class Session {
		private final SpaceData data;
		private final String host;
		private final Map<String, LinkedList<Tuple>> queries = new HashMap<>();
		/** non-null while a transaction is open: the tuples it took */
		private List<Entry> taken;
		private boolean closed;

		Session(SpaceData data, String host) {
			this.data = data;
			this.host = host;
		}

		public boolean isClosed() {
			return closed;
		}

		/**
		 * Calls the public method of that name and number of arguments.
		 */
		public Object call(String method, Object... args) throws TupleSpaceException {
			for (Method m : Session.class.getDeclaredMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == args.length
						&& Modifier.isPublic(m.getModifiers())) {
					try {
						return m.invoke(this, args);
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					} catch (InvocationTargetException e) {
						if (e.getCause() instanceof TupleSpaceException)
							throw (TupleSpaceException) e.getCause();
						throw (RuntimeException) e.getCause();
					}
				}
			}
			throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "no such call: " + method);
		}

		private SpaceData space() throws TupleSpaceException {
			check();
			if (closed || data == null)
				throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "not connected to a space");
			return data;
		}

		public TupleID write(Tuple tuple) throws TupleSpaceException {
			synchronized (Server.this) {
				SpaceData d = space();
				Tuple stored = new Tuple(tuple.getFields());
				stored.setTupleID(new TupleID(nextTupleID++));
				long now = System.currentTimeMillis();
				long lease = tuple.getExpiration();
				long expiresAt = lease <= 0 || lease > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + lease;
				d.entries.add(new Entry(stored, expiresAt, taken != null ? this : null));
				if (taken == null)
					fire(d, Callback.Command.WRITE, stored);
				Server.this.notifyAll();
				return stored.getTupleID();
			}
		}

		private Tuple remove(SpaceData d, Entry e) {
			d.entries.remove(e);
			if (taken != null && e.owner == null)
				taken.add(e);
			fire(d, Callback.Command.DELETE, e.tuple);
			return e.tuple;
		}

		/**
		 * Reads or takes the first tuple matching the template, waiting up to timeout milliseconds
		 * (for ever if negative); null if none came.
		 */
		public Tuple waitFor(Tuple template, long timeout, boolean take) throws TupleSpaceException {
			synchronized (Server.this) {
				long now = System.currentTimeMillis();
				long end = timeout < 0 || timeout > Long.MAX_VALUE - now ? Long.MAX_VALUE : now + timeout;
				while (true) {
					SpaceData d = space();
					for (Entry e : visible(d, this))
						if (matches(template, e.tuple))
							return take ? remove(d, e) : e.tuple;
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						return null;
					try {
						Server.this.wait(left);
					} catch (InterruptedException e) {
						throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "interrupted");
					}
				}
			}
		}

		/**
		 * Reads or takes every tuple matching the template.
		 */
		public Tuple[] all(Tuple template, boolean take) throws TupleSpaceException {
			synchronized (Server.this) {
				SpaceData d = space();
				List<Tuple> ret = new ArrayList<>();
				for (Entry e : visible(d, this))
					if (matches(template, e.tuple))
						ret.add(take ? remove(d, e) : e.tuple);
				return ret.toArray(new Tuple[0]);
			}
		}

		public TSResponse query(QueryCommand command) throws TupleSpaceException {
			synchronized (Server.this) {
				String id = command.getId();
				if (id == null) {
					id = "query" + nextQuery++;
					queries.put(id, new LinkedList<>(Arrays.asList(all(command.getTemplate(), false))));
				}
				LinkedList<Tuple> rest = queries.get(id);
				if (rest == null)
					throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "no query " + id);
				List<Tuple> window = new ArrayList<>();
				while (command.getWindowSize() >= 0 && window.size() < command.getWindowSize() && !rest.isEmpty())
					window.add(rest.pop());
				if (window.isEmpty())
					queries.remove(id);
				return new TSResponse(id, TSResponse.ResponseType.ANSWER, window);
			}
		}

		public int eventRegister(Callback.Command command, Tuple template, Callback callback, boolean withTuples)
				throws TupleSpaceException {
			synchronized (Server.this) {
				Registration r = new Registration(nextHandle++, command, template, callback, withTuples, this);
				space().registrations.add(r);
				return r.handle;
			}
		}

		public void eventDeRegister(int handle) throws TupleSpaceException {
			synchronized (Server.this) {
				for (Iterator<Registration> it = space().registrations.iterator(); it.hasNext();)
					if (it.next().handle == handle)
						it.remove();
			}
		}

		public void beginTransaction() throws TupleSpaceException {
			synchronized (Server.this) {
				space();
				if (taken == null)
					taken = new ArrayList<>();
			}
		}

		/**
		 * Makes the transaction's writes visible to all.
		 */
		public void commitTransaction() throws TupleSpaceException {
			synchronized (Server.this) {
				SpaceData d = space();
				for (Entry e : d.entries) {
					if (e.owner == this) {
						e.owner = null;
						fire(d, Callback.Command.WRITE, e.tuple);
					}
				}
				taken = null;
				Server.this.notifyAll();
			}
		}

		/**
		 * Drops the transaction's writes and puts back what it took.
		 */
		public void abortTransaction() throws TupleSpaceException {
			synchronized (Server.this) {
				SpaceData d = space();
				d.entries.removeIf(e -> e.owner == this);
				if (taken != null)
					d.entries.addAll(taken);
				taken = null;
				Server.this.notifyAll();
			}
		}

		public Space[] getSpaces() throws TupleSpaceException {
			return new Space[] { space().space };
		}

		public Space[] getAllSpaces() throws TupleSpaceException {
			synchronized (Server.this) {
				check();
				List<Space> ret = new ArrayList<>();
				for (SpaceData d : spaces.values())
					ret.add(d.space);
				return ret.toArray(new Space[0]);
			}
		}

		public void disconnect() {
			synchronized (Server.this) {
				if (data != null) {
					if (taken != null && !stopped) {
						try {
							abortTransaction();
						} catch (TupleSpaceException e) {
						}
					}
					data.registrations.removeIf(r -> r.owner == this);
				}
				sessions.remove(this);
				closed = true;
			}
		}

		private void admin() throws TupleSpaceException {
			check();
			if (!Configuration.getConfiguration().isRemoteAdminEnabled())
				throw new TupleSpaceException(TupleSpaceException.TupleSpaceError.UNKNOWN, "remote admin is disabled");
		}

		public String getConns() throws TupleSpaceException {
			synchronized (Server.this) {
				admin();
				Map<String, Integer> perHost = new TreeMap<>();
				for (Session s : sessions)
					perHost.merge(s.host, 1, Integer::sum);
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, Integer> e : perHost.entrySet())
					sb.append(sb.length() == 0 ? "" : ", ").append("[" + e.getKey() + " (" + e.getValue() + ")]");
				return sb.toString();
			}
		}

		public String[] getHealth() throws TupleSpaceException {
			synchronized (Server.this) {
				admin();
				int tuples = 0;
				for (SpaceData d : spaces.values())
					tuples += visible(d, null).size();
				return new String[] { "Spaces: " + spaces.size(), "Tuples: " + tuples,
						"Connections: " + sessions.size() };
			}
		}

		public String[] getTupleProps(int spaceId, int version) throws TupleSpaceException {
			synchronized (Server.this) {
				admin();
				Map<String, Integer> counts = new LinkedHashMap<>();
				for (SpaceData d : spaces.values())
					if (d.space.getId() == spaceId && d.space.getVersion().getVersion() == version)
						for (Entry e : visible(d, null))
							counts.merge(signature(e.tuple), 1, Integer::sum);
				List<String> ret = new ArrayList<>();
				for (Map.Entry<String, Integer> e : counts.entrySet())
					ret.add(e.getKey() + "," + e.getValue());
				return ret.toArray(new String[0]);
			}
		}
	}
}
