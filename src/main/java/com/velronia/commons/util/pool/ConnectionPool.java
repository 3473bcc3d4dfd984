/*
 * Keeps one process-wide pool of JDBC connections opened through DriverManager. The connections
 * table maps each connection to Boolean.TRUE while lent out and Boolean.FALSE while idle, and
 * connTrace stores a ConnectionTrace for each checkout and return. The first getInstance call with
 * settings builds the singleton, which opens the initial connections and starts a LeakDetector
 * thread. getConnection runs the alive query on an idle connection before lending it and grows the
 * pool by the increment when none is idle. Callers give connections back through returnConnection;
 * unpooled connections are only counted and are closed on return.
 */
package com.velronia.commons.util.pool;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectionPool {

	/**
	 * Set by the first full getInstance call; the no-argument getInstance returns null until then.
	 */
	public static ConnectionPool singleton = null;
	/**
	 * When false, the constructor skips Class.forName, so driverClassName goes unused.
	 */
	protected static boolean preloadDriver = true;
	private static boolean initialized = false;

	protected Hashtable connections;
	protected Hashtable connTrace;
	protected int initialConnections;
	protected int increment;
	protected String dbURL, user, password;
	protected int inUseCount = 0;
	protected int unPoolConnectionCount = 0;
	/**
	 * Static, so it is shared by every instance, and setLeakTimeInMinutes replaces it.
	 */
	protected static long LEAK_TIMEOUT = 1800000; // 30 minutes

	/**
	 * Run on idle connections by getConnection, ping and recycle. A non-null aliveQuery passed to
	 * getInstance, or setAliveQuery, replaces it.
	 */
	protected String aliveQuery = "select 'Hello world'";


	/**
	 * getConnection and ping synchronize on this string, while reconnect, recycle and
	 * returnConnection synchronize on the connections table.
	 */
	protected String mutex = "MutexObject";

	public static boolean isInitialized() {
		return initialized;
	}

	public static ConnectionPool getInstance() {
		return singleton;
	}

	public static ConnectionPool getInstance(String url, String user, String password, String driverClassName,
			int initialConnections, int increment) throws ClassNotFoundException {
		return getInstance(url, user, password, driverClassName, initialConnections, increment, null);
	}

	/**
	 * Return an instance of the connection pool
	 * 
	 * @param url
	 * @param user
	 * @param password
	 * @param driverClassName
	 * @param initialConnections
	 * @param increment
	 * @param aliveQuery
	 *            When not null, the default query used to ping the database is
	 *            replaced with the one specified here.
	 * @return ConnectionPool
	 * @throws ClassNotFoundException
	 */
	public static ConnectionPool getInstance(String url, String user, String password, String driverClassName,
			int initialConnections, int increment, String aliveQuery) throws ClassNotFoundException {
		// Only the first call builds the pool; later calls get the existing pool and their URL,
		// credentials and alive query have no effect.
		if (singleton == null) {
			singleton = new ConnectionPool(url, user, password, driverClassName, initialConnections, increment);
			if (aliveQuery != null) {
				singleton.aliveQuery = aliveQuery;
			}
		}
		return singleton;
	}

	public static void setLeakTimeInMinutes(int minutes) {
		// Multiplying by 60000L does the math in long; for example 45 minutes gives 2700000 ms.
		LEAK_TIMEOUT = minutes * 60000L;
	}

	protected ConnectionPool(String url, String user, String password, String driverClassName,
			int initialConnections, int increment) throws ClassNotFoundException {

		if (preloadDriver) {
			Class.forName(driverClassName);
		}

		dbURL = url;
		this.user = user;
		this.password = password;
		this.increment = increment;
		this.initialConnections = initialConnections;
		connections = new Hashtable(51);
		connTrace = new Hashtable(51);

		try {
			createInitialConnections();
		} catch (SQLException e) {
			// rethrow throws the SQLException unchanged even though only ClassNotFoundException is
			// declared; the constructor then fails, so singleton stays null.
			throw rethrow(e);
		}
		// initialized is set last, so isInitialized stays false if opening the initial connections
		// failed.
		leakCheck();
		initialized = true;
	}

	private void createInitialConnections() throws SQLException {
		Connection c = null;
		for (int i = 0; i < initialConnections; i++) {
			// Each new connection gets the isolation level from the system property before it is
			// stored as idle; a failure partway through keeps the connections opened so far.
			c = DriverManager.getConnection(dbURL, user, password);
			applyTransactionIsolation(c);
			connections.put(c, Boolean.FALSE);
		}
	}

	public int getConnCount() {
		return connections.size();
	}

	public Connection getConnection() throws SQLException {
		return getConnection(null);
	}

	/**
	 * key is recorded in the ConnectionTrace for this checkout; the no-argument form passes null.
	 */
	public Connection getConnection(String key) {
		try {
			Connection c = null;
			Enumeration e = connections.keys();
			int totalSize = connections.size();
			Boolean inUse;
			LoggingFW.log(Level.DEBUG_INT, this, "Total connection size = " + totalSize);
			synchronized (mutex) {
				while (e.hasMoreElements()) {
					c = (Connection) e.nextElement();
					inUse = (Boolean) connections.get(c);
					// Comparing by identity works because the table only ever stores the
					// Boolean.TRUE and Boolean.FALSE constants.
					if (inUse == Boolean.FALSE) {

						// Do ping here ..
						Statement stmt = null;
						try {
							stmt = c.createStatement();
							LoggingFW.log(Level.DEBUG_INT, this, "About to execute alive query: " + aliveQuery);
							stmt.executeQuery(aliveQuery);
							LoggingFW.log(Level.DEBUG_INT, this, "Closing statement for alive query.");
							stmt.close();
						} catch (Exception er) {
							if (stmt != null) {
								stmt.close();
							}
							connTrace.remove(c);
							connections.remove(c);
							c = DriverManager.getConnection(dbURL, user, password);
							LoggingFW.log(Level.WARN_INT, this,
									"Reestablishing database connection due to an error. Error: " + er.getMessage());
						}
						// Marking the connection in use, tracing it and counting it all happen
						// before returning, still inside the mutex.
						connections.put(c, Boolean.TRUE);
						connTrace.put(c, new ConnectionTrace(this, 1, key));
						inUseCount++;
						return c;
					}
				}
			}

			// Increment the pool now.
			for (int i = 0; i < increment; i++) {
				// Reached only when no idle connection was found: increment new idle connections
				// are opened and the search starts over.
				c = DriverManager.getConnection(dbURL, user, password);
				applyTransactionIsolation(c);
				connections.put(c, Boolean.FALSE);
			}

			return getConnection();
		} catch (SQLException e1) {
			// This overload declares no exception, so rethrow passes the SQLException on
			// unchecked.
			throw rethrow(e1);
		}
	}

	public int getInUseCount() {
		// Counts the TRUE entries in the table, separately from the inUseCount field.
		int count = 0;
		Enumeration values = connections.elements();
		Boolean inUse;
		while (values.hasMoreElements()) {
			inUse = (Boolean) values.nextElement();
			if (inUse.booleanValue()) {
				count++;
			}
		}
		return count;
	}

	public int getUnpookedConnectionCount() {
		return unPoolConnectionCount;
	}

	public Connection getUnpooledConnection() throws SQLException {
		// These connections never enter the pool table; returnUnpooledConnection lowers this
		// counter and closes the connection.
		unPoolConnectionCount++;
		return DriverManager.getConnection(dbURL, user, password);
	}

	protected void leakCheck() {
		LeakDetector ld = new LeakDetector(this);
		// The detector runs on its own new thread and holds a reference to this pool.
		new Thread(ld).start();
	}

	public void ping() {
		Connection c = null;
		Enumeration e = connections.keys();
		int totalSize = connections.size();
		Boolean inUse;

		LoggingFW.log(Level.DEBUG_INT, this, "Total connection size = " + totalSize);
		// An empty pool returns before taking the mutex.
		if (totalSize == 0) {
			return;
		}

		synchronized (mutex) {
			while (e.hasMoreElements()) {
				c = (Connection) e.nextElement();

				try {
					// Closed connections are dropped from both tables, busy or idle. If isClosed
					// itself throws, the error is logged and the connection can still be pinged.
					if (c.isClosed()) {
						connTrace.remove(c);
						connections.remove(c);
						continue;
					}
				} catch (SQLException e1) {
					LoggingFW.log(Level.ERROR_INT, this, e1.getMessage());
				}

				inUse = (Boolean) connections.get(c);
				// Only idle connections are pinged; a failed ping is logged and the connection
				// stays in the pool, unlike in getConnection.
				if (inUse == Boolean.FALSE) {

					// Do ping here ..
					Statement stmt = null;
					try {
						stmt = c.createStatement();
						LoggingFW.log(Level.DEBUG_INT, this, "About to execute alive query: " + aliveQuery);
						stmt.executeQuery(aliveQuery);
						LoggingFW.log(Level.DEBUG_INT, this, "Closing statement for alive query.");
						stmt.close();
					} catch (SQLException er) {
						if (stmt != null) {
							try {
								stmt.close();
							} catch (SQLException e2) {
							}
						}
						LoggingFW.log(Level.WARN_INT, this, "DBPing resulted in an error: " + er.getMessage());
					}
				}
			}
		}
	}

	public void reconnect() {
		Enumeration e = null;
		Connection c = null;
		Boolean inUse;

		synchronized (connections) {
			e = connections.keys();
			while (e.hasMoreElements()) {
				c = (Connection) e.nextElement();
				inUse = (Boolean) connections.get(c);
				// Busy connections stay in place, while idle ones are removed from both tables and
				// closed. If nothing is left afterwards, the initial set of connections is opened
				// again.
				if (inUse == Boolean.FALSE) { // Only close connection that's
					// not being used
					try {
						Object removed = connections.remove(c);
						if (removed == null) {
							LoggingFW.log(Level.WARN_INT, this, "Unable to remove connection from hashtable.");
						}
						connTrace.remove(c);
						c.close();
					} catch (SQLException e1) {
						LoggingFW.log(Level.ERROR_INT, this, e1.getMessage());
					}
				}
			}
			LoggingFW.log(Level.INFO_INT, this,
					"Connection size after reconnecting: " + connections.size());
			if (connections.size() == 0) {
				try {
					LoggingFW.log(Level.INFO_INT, this, "Creating initial connections...");
					createInitialConnections();
				} catch (SQLException e2) {
					LoggingFW.log(Level.ERROR_INT, this, e2.getMessage());
				}
			}
		}
	}

	public void recycle() throws SQLException {
		Enumeration e = null;
		Connection c = null;
		Boolean inUse;

		try {
			synchronized (connections) {
				e = connections.keys();
				while (e.hasMoreElements()) {
					c = (Connection) e.nextElement();
					inUse = (Boolean) connections.get(c);
					// Idle connections get the alive query; busy ones are skipped.
					if (inUse == Boolean.FALSE) {

						// Do ping here ..
						Statement stmt = null;
						try {
							stmt = c.createStatement();
							stmt.executeQuery(aliveQuery);
							stmt.close();
						} catch (SQLException er) {
							if (stmt != null) {
								// A failure while closing the statement or opening the new
								// connection leaves the loop, and the outer catch rethrows it
								// unchecked.
								stmt.close();
							}
							c = DriverManager.getConnection(dbURL, user, password);
							LoggingFW.log(Level.WARN_INT, this,
									"Reestablishing database connection due to an error. Error: " + er.getMessage());
						}
					}
				}
			}
		} catch (SQLException e1) {
			throw rethrow(e1);
		}
	}

	public void returnConnection(Connection c) {

		Enumeration e = connections.keys();
		Connection key;
		while (e.hasMoreElements()) {
			key = (Connection) e.nextElement();
			// Matching is by reference, not equals. Trace code 2 marks the return, against code 1
			// used at checkout.
			if (key == c) {
				connTrace.put(key, new ConnectionTrace(this, 2));
				connections.put(key, Boolean.FALSE);
				break;
			}
		}

		synchronized (connections) {
			inUseCount--;
		}
	}

	public void returnUnpooledConnection(Connection c) {
		unPoolConnectionCount--;
		try {
			c.close();
		} catch (SQLException e) {
		}
	}

	public void setAliveQuery(String query) {
		aliveQuery = query;
	}



	private static void applyTransactionIsolation(Connection c) throws SQLException {
		// The property is read on every call, so a change reaches connections opened later or
		// updated by updateTranIsolationLevelForEveryConnection. Values "0" to "3" map to read
		// uncommitted through serializable; "USE_DEFAULT" or any other value leaves the driver's
		// level alone.
		String iso = System.getProperty("dbtran.isolation.level", "USE_DEFAULT");
		if (iso.equals("0")) {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);

		} else if (iso.equals("1")) {
			c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

		} else if (iso.equals("2")) {
			c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);

		} else if (iso.equals("3")) {
			c.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);

		}
	}

	/**
	 * Updates the transaction isolation level for every connection. This method
	 * is to be used mainly after loading the properties, so that the newly read
	 * property is actually applied to the active connetions.
	 */
	public void updateTranIsolationLevelForEveryConnection() {
		// The first SQLException stops the loop, so later connections keep their old level; the
		// error is logged, not thrown.
		Enumeration e = connections.keys();
		try {
			while (e.hasMoreElements()) {
				Connection c = (Connection) e.nextElement();
				ConnectionPool.applyTransactionIsolation(c);
			}
		} catch (SQLException e1) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to set transaction isolation level. " + e1.getMessage());
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original checked exception is thrown as is;
		// the RuntimeException return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
