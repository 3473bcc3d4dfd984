/*
 * Reports record, built with or without a connection; adds no behaviour.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExREPORTS extends DaoREPORTS {

	public ExREPORTS() {
		super() ;
	}

	public ExREPORTS(Connection m_dbConn) {
		super(m_dbConn);
	}
	

}
