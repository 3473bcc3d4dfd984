/*
 * Holds a JDBC connection for subclasses, passed in at construction or left null until set.
 */
package com.velronia.commons.util.db;

import java.sql.Connection;

public abstract class ConnectionBase {

	protected Connection connection;

	public ConnectionBase() {
		this.connection = null;
	}

	public ConnectionBase(Connection connection) {
		this.connection = connection;
	}

}
