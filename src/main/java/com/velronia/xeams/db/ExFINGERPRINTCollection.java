/*
 * Fingerprint collection bound to a connection; adds no behaviour of its own.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExFINGERPRINTCollection extends DaoFINGERPRINTCollection {

	public ExFINGERPRINTCollection(Connection m_dbConn) {
		super(m_dbConn);
	}
		
	
}
