package com.velronia.xeams.db.tools;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and runs SQL that depends on the structure of a table, read from the database meta data.
 */
public class SyntaxGenerator {

	/**
	 * Deletes the rows of a table that have no value in one of its auto-increment columns.
	 * Tables without auto-increment columns are left alone.
	 * @param conn Connection to use
	 * @param schema Schema of the table, e.g. SYSTEM
	 * @param table Name of the table
	 */
	public static void removeIncompleteAutoIncrElms(Connection conn, String schema, String table) throws SQLException {
		List columns = new ArrayList(3);
		ResultSet rs = conn.getMetaData().getColumns(null, schema, table, null);
		try {
			while (rs.next()) {
				if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
					columns.add(rs.getString("COLUMN_NAME"));
				}
			}
		} finally {
			rs.close();
		}
		if (columns.isEmpty()) {
			return;
		}

		StringBuffer sql = new StringBuffer(128);
		sql.append("delete from ").append(schema).append(".").append(table).append(" where ");
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sql.append(" or ");
			}
			sql.append(columns.get(i)).append(" is null");
		}

		Statement s = conn.createStatement();
		try {
			int count = s.executeUpdate(sql.toString());
			LoggingFW.log(Level.DEBUG_INT, "com.velronia.xeams.db.tools.SyntaxGenerator", count + " incomplete row(s) removed from " + schema + "." + table);
		} finally {
			s.close();
		}
	}
}
