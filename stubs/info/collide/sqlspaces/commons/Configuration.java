/*
 * Stand-in for the tuple-space server and its client library, written from this project's
 * callers (see README.md, "stubs/").
 */
package info.collide.sqlspaces.commons;

import java.util.logging.Level;

/**
 * Process-wide settings, read when the server starts. Tuples are kept in memory, so the SSL, web
 * and database settings are kept but unused.
 */
public class Configuration {
	public enum Database {
		HSQL, MYSQL
	}

	private static final Configuration configuration = new Configuration();

	private boolean local;
	private boolean nonSSLEnabled;
	private boolean sslEnabled;
	private boolean remoteAdminEnabled;
	private boolean webEnabled;
	private Level logLevel;
	private Database dbType = Database.HSQL;
	private String dbUser;
	private String dbPassword;
	private String mysqlSchema;
	private String mysqlHost;
	private int mysqlPort;
	private int nonSSLPort = 2525;

	public static Configuration getConfiguration() {
		return configuration;
	}

	/** true lets a TupleSpace() reach the server running in this process */
	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	/** true opens the TCP port for clients in other processes, and the shell port */
	public boolean isNonSSLEnabled() {
		return nonSSLEnabled;
	}

	public void setNonSSLEnabled(boolean nonSSLEnabled) {
		this.nonSSLEnabled = nonSSLEnabled;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public boolean isRemoteAdminEnabled() {
		return remoteAdminEnabled;
	}

	public void setRemoteAdminEnabled(boolean remoteAdminEnabled) {
		this.remoteAdminEnabled = remoteAdminEnabled;
	}

	public void setWebEnabled(boolean webEnabled) {
		this.webEnabled = webEnabled;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}

	public void setDbType(Database dbType) {
		this.dbType = dbType;
	}

	public void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	public void setDbPassword(String dbPassword) {
		this.dbPassword = dbPassword;
	}

	public void setMysqlSchema(String mysqlSchema) {
		this.mysqlSchema = mysqlSchema;
	}

	public void setMysqlHost(String mysqlHost) {
		this.mysqlHost = mysqlHost;
	}

	public void setMysqlPort(int mysqlPort) {
		this.mysqlPort = mysqlPort;
	}

	public int getNonSSLPort() {
		return nonSSLPort;
	}
}
