/*
 * Honeypot email record, built with or without a connection; adds no behaviour.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExHONEYPOTEMAIL extends DaoHONEYPOTEMAIL {

	public ExHONEYPOTEMAIL() {
		super() ;
	}

	public ExHONEYPOTEMAIL(Connection m_dbConn) {
		super(m_dbConn);
	}

	
}
