/*
 * Mail log collection bound to a connection; adds no behaviour of its own.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExMAILLOGCollection extends DaoMAILLOGCollection {

	public ExMAILLOGCollection(Connection m_dbConn) {
		super(m_dbConn);
	}
}
