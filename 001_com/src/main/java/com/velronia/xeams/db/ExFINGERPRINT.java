/*
 * Adds to DaoFINGERPRINT a getter for its connection and int forms of the first and second values,
 * where a null value reads as 0.
 */
package com.velronia.xeams.db;

import java.sql.Connection;

public class ExFINGERPRINT extends DaoFINGERPRINT {
	
	public ExFINGERPRINT() {
		super();
	}
	public ExFINGERPRINT(Connection dbConn) {
		super(dbConn);
	}
	public final Connection getDbConnection(){
		return dbConn;
	}
	public final int getFirstIntValue(){
		return getFirstValue()==null ? 0 : getFirstValue().intValue();
	}
	public final int getSecondIntValue(){
		return getSecondValue()==null ? 0 : getSecondValue().intValue();
	}

	
}
