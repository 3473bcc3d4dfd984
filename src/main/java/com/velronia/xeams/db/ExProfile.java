/*
 * Profile record, built with or without a connection; adds no behaviour.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExProfile extends DaoProfile{

	public ExProfile() {
		super() ;
	}

	public ExProfile(Connection m_dbConn) {
		super(m_dbConn);
	}
}
