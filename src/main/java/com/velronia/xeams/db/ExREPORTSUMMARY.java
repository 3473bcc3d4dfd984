/*
 * Report summary record, built with or without a connection; adds no behaviour.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExREPORTSUMMARY extends DaoREPORTSUMMARY {

	public ExREPORTSUMMARY() {
		super() ;
	}

	public ExREPORTSUMMARY(Connection m_dbConn) {
		super(m_dbConn);
	}
	

}
