/*
 * Starts a local SQLSpaces server, wraps it in a SQLSpaceAdapter tuplespace and publishes that
 * adapter over socket, HTTP and telnet servers until "quit" is typed on standard input. main
 * parses command-line options into the public fields, then calls publishAdapter, which starts the
 * adapter through startAdapter if needed. The fields must be set before the first startAdapter
 * call, because they are copied into the shared Configuration only there. stopAdapter stops the
 * SQLSpaces server and every publishing server that was opened.
 */
package de.milaro.SQLSpaceAdapter;

import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.Server;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.tuplespace.Tuplespace;

import info.collide.sqlspaces.commons.Configuration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;

public class SQLSpaceAdapterMain {

	/**
	 * Null until startAdapter runs, and reset to null by stopAdapter; startAdapter and
	 * publishAdapter use it to decide whether to start.
	 */
	private Tuplespace adapter;
	/**
	 * Created once in publishAdapter; while it is non-null, later publishAdapter calls return at
	 * once.
	 */
	private NetworkPublisher publisher;

	private Server publisher_server;
	private Server publisher_server_telnet;
	private Server publisher_server_http;

	/**
	 * Copied into the configuration as the non-SSL flag, so SQLSpaces clients other than this
	 * adapter can connect when true.
	 */
	public boolean otherClients = false;
	/**
	 * A value of zero or less skips the socket server in publishAdapter; the same holds for
	 * port_telnet and port_http, which have no command-line option and keep these defaults.
	 */
	public int port = 21801;
	public int port_telnet = 21802;
	public int port_http = 21803;

	public String db_user = null;
	public String db_password = null;
	public String db_schema = null;
	public String db_host = null;
	/**
	 * -1 means "not given": startAdapter only passes the port on when it differs from -1; the
	 * other db_ fields use null the same way.
	 */
	public int db_port = -1;

	public Configuration.Database db_type = Configuration.Database.HSQL;

	/**
	 * Starts the SQLSpaceAdapter directly
	 * 
	 * @return the started SQLSpaceAdapter instance
	 */
	public Tuplespace startAdapter() {
		// Repeated calls return the running adapter instead of configuring and starting a second
		// server.
		if (adapter != null)
			return adapter;

		// set configuration
		Configuration conf = Configuration.getConfiguration();
		conf.setLocal(true);
		conf.setNonSSLEnabled(otherClients);
		conf.setSSLEnabled(false);
		conf.setRemoteAdminEnabled(true);
		conf.setWebEnabled(false);
		conf.setLogLevel(Level.WARNING);
		conf.setDbType(db_type);

		// Unset values are left out, so the configuration keeps whatever it already holds for
		// them.
		if (db_user != null)
			conf.setDbUser(db_user);
		if (db_password != null)
			conf.setDbPassword(db_password);
		if (db_schema != null)
			conf.setMysqlSchema(db_schema);
		if (db_host != null)
			conf.setMysqlHost(db_host);
		if (db_port != -1)
			conf.setMysqlPort(db_port);

		// start server
		info.collide.sqlspaces.server.Server.startServer();

		// create adapter instance
		adapter = new SQLSpaceAdapter();

		return adapter;
	}

	/**
	 * Publishes a SQLSpaceAdapter. First, starts the adapter if needed. This will be
	 * published through a NetworkPublisher and made available through the
	 * network
	 * 
	 * @throws IOException
	 */
	public void publishAdapter() throws IOException {
		if (publisher != null)
			return;

		if (adapter == null) {
			// adapter not yet started? => start!
			startAdapter();
		}

		// create publisher
		publisher = new NetworkPublisher(adapter, new Atom("SQLSpaceAdapter"));

		// Each transport is opened independently; for example, with port 5000 and port_http 0,
		// only the socket and telnet servers are started.
		if (port > 0) {
			// socket server on "port"
			publisher_server = publisher.publish(NetworkPublisher.ServerType.Socket, port);
		}

		if (port_http > 0) {
			// HTTP server on "port_http"
			publisher_server_http = publisher.publish(NetworkPublisher.ServerType.HTTP, port_http);
		}

		if (port_telnet > 0) {
			// telnet server on "port_telnet"
			publisher_server_telnet = publisher.publish(NetworkPublisher.ServerType.Telnet, port_telnet);
		}
	}

	public void stopAdapter() {
		info.collide.sqlspaces.server.Server.stopServer();
		adapter = null;
		// A transport that was never opened has a null field and is skipped.
		if (publisher_server != null)
			publisher_server.stopListening();
		if (publisher_server_telnet != null)
			publisher_server_telnet.stopListening();
		if (publisher_server_http != null)
			publisher_server_http.stopListening();
	}

	/**
	 * @return the adapter instance wrapped by this main class
	 */
	public Tuplespace getAdapter() {
		return adapter;
	}

	public static void main(String[] args) {
		SQLSpaceAdapterMain main = new SQLSpaceAdapterMain();

		// check arguments
		for (int i = 0; i < args.length; i++) {
			// Options are read left to right, and a later option overrides an earlier one: "--hsql
			// --mysql" ends with MYSQL. For example, "--port 5000 --db-host dbhost" sets port to
			// 5000 and db_host to "dbhost".
			if (args[i].equals("--port")) {
				// --port: set port for SocketServer
				try {
					// The value is the next argument, so i is advanced past it; with no next
					// argument the program exits with status 1.
					i++;
					if (i >= args.length) {
						System.err.println("Please specify the port");
						System.exit(1);
					}

					main.port = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					System.err.println(args[i] + " is no valid number");
					System.exit(1);
				}

			} else if (args[i].equals("--other-clients")) {
				main.otherClients = true;
			} else if (args[i].equals("--hsql")) {
				main.db_type = Configuration.Database.HSQL;
			} else if (args[i].equals("--mysql")) {
				main.db_type = Configuration.Database.MYSQL;
			} else if (args[i].equals("--db-user")) {
				i++;
				if (i >= args.length) {
					System.err.println("Please specify the user name");
					System.exit(1);
				}

				main.db_user = args[i];
			} else if (args[i].equals("--db-password")) {
				i++;
				if (i >= args.length) {
					System.err.println("Please specify the password. To use an empty password, try --db-password \"\"");
					System.exit(1);
				}

				main.db_password = args[i];
			} else if (args[i].equals("--db-schema")) {
				i++;
				if (i >= args.length) {
					System.err.println("Please specify the schema");
					System.exit(1);
				}

				main.db_schema = args[i];
			} else if (args[i].equals("--db-host")) {
				i++;
				if (i >= args.length) {
					System.err.println("Please specify the host");
					System.exit(1);
				}

				main.db_host = args[i];
			} else if (args[i].equals("--db-port")) {
				i++;
				if (i >= args.length) {
					System.err.println("Please specify the port");
					System.exit(1);
				}

				try {
					main.db_port = Integer.parseInt(args[i]);
				} catch (NumberFormatException e) {
					System.err.println(args[i] + " is no valid number");
					System.exit(1);
				}
			} else if (args[i].equals("--help") || args[i].equals("-h")) {
				main.printHelp();
				System.exit(0);
			} else
				System.out.println("Unknown option: " + args[i]);
		}

		// start Adapter instance
		try {
			main.publishAdapter();
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}

		// wait for user input
		System.out.println("type quit to stop the server.");

		BufferedReader inputReader = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			String command = "";
			try {
				// readLine returns null at end of input; the servers keep serving without a console.
				command = inputReader.readLine();
			} catch (IOException e) {
				System.exit(1);
			}
			if (command == null)
				break;

			// Only the exact line "quit" stops the program; any other line prints the list of
			// commands and reading goes on.
			if (command.equals("quit")) {
				System.out.println("Stopping Server ...");
				main.stopAdapter();
				System.out.println("Stopped");

				System.exit(0);
			} else {
				System.out.println("Unknown command: " + command);
				System.out.println("Available commands:");
				System.out.println("quit \t Stop the server");
			}
		}
	}

	private void printHelp() {
		System.out.println("Options:\n");
		// Shows the current value, which reflects any --port option parsed before --help.
		System.out.println("--port n \t publish adapter on port n. current value: " + port);
		System.out.println("--other-clients \t Allow SQLSpace-Clients to connect.");

		System.out.println("\nDatabase options:");
		System.out.println("--hsql \t Use HSQL");
		System.out.println("--mysql \t Use MySQL");
		System.out.println("--db-user \t User. HSQL ignores this");
		System.out.println("--db-password \t User password. HSQL ignores this");
		System.out.println("--db-schema \t Schema. Only for MySQL");
		System.out.println("--db-host \t Host name. Only for MySQL");
		System.out.println("--db-port \t Port. Only for MySQL");
	}
}
