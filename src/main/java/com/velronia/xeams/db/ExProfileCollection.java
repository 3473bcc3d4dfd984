/*
 * Profile collection whose loaded entries can be read by index as ExProfile; an
 * ArrayIndexOutOfBoundsException from the lookup yields null.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExProfileCollection extends DaoProfileCollection {

	public ExProfileCollection(Connection m_dbConn) {
		super(m_dbConn);
	}
	
	public ExProfile getDataByIndex(int index) {
		try {
			return (ExProfile)this.memoryCursor.get(index);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}
	
}
