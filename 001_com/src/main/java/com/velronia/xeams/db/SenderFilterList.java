/*
 * Runs a select on senderfilter, builds a SenderFilterEntry for every row, keeps them all in
 * memory and walks them with a cursor. query loads the rows and sets the cursor to the first one,
 * getCurrent returns the row under the cursor, and next moves it forward. A typical loop is: if
 * query returned more than zero, call getCurrent, then repeat while next returns true.
 */
package com.velronia.xeams.db;

public class SenderFilterList {

	private java.util.Vector rows;
	private int index;
	protected java.sql.Connection connection;

	public SenderFilterList (java.sql.Connection con){
		connection = con;
	}

	/**
	 * s is appended after " where " as raw SQL text; a blank s selects every row, and a null s
	 * throws NullPointerException at trim. Each call replaces the rows from the previous call, and
	 * the row count is returned.
	 */
	public final int query(String s) throws java.sql.SQLException {
		java.sql.Statement statement = null;
		java.sql.ResultSet resultSet = null;
		String qry = "select value, profileid, weight, matchCase, operator, lastUpdated, origin from senderfilter";
		if ( s.trim().length() > 0){
			qry += (" where " + s);
		}
		try {
			statement = connection.createStatement();
			resultSet = statement.executeQuery(qry);
			rows = new java.util.Vector(100, 100);
			while (resultSet.next()){
				SenderFilterEntry e = new SenderFilterEntry(connection);
				e.load(resultSet);
				rows.addElement(e);
			}
		} catch(java.sql.SQLException e){
			throw   e ;
		} finally {
			try { if (statement != null) statement.close(); } catch(java.sql.SQLException e){}
			try { if (resultSet != null) resultSet.close(); } catch(java.sql.SQLException e){}
		}
		index = 0;
		return rows.size();
	}

	/**
	 * With zero rows, elementAt(0) throws ArrayIndexOutOfBoundsException, so call this only after
	 * query returned a count above zero.
	 */
	public final SenderFilterEntry getCurrent(){
		if (rows == null) return null;
		SenderFilterEntry result = (SenderFilterEntry)rows.elementAt(index);
		return result;
	}

	/**
	 * On the last row this returns false and leaves the cursor where it is.
	 */
	public final boolean next() {
		if (rows == null) return false;
		if (index < rows.size() - 1){
			index ++;
			return true;
		}
		return false;
	}

}
