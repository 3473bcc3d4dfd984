package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoREPORTS extends VOREPORTS {

		/**
		 * DB connection 
		*/
		protected Connection dbConn;
		
		/**
		 * Determines if it is in read only mode
		*/
		protected boolean readOnly;
		
		/**
		 * Determines if a row has been fetched or saved and
		 * db values are loaded into the buffer. A valid row
		 * needs not to be dirty.
		*/
		protected boolean valid;
		
		/**
		 * SQL Strings for Select, Insert, Update and Delete
		*/
		protected String selectSQLString = null;
		protected String insertSQLString = null;
		protected String updateSQLString = null;
		protected String deleteSQLString = null;
		
		// Constructor
		public DaoREPORTS(Connection conn) {
			dbConn = conn;
			readOnly = false;
			dirty = false;
			valid = false;
			return;
		}
		
		public DaoREPORTS() {
			dbConn = null;
			readOnly = true;
			dirty = false;
			valid = false;
			return;
		}

		/**
		 * Tells if any column is changed or not 
		*/
		@Override
		public boolean isDirty() {
			return dirty;
		}
		
		/**
		 * Tells if the row holds values from the database
		*/
		public boolean isValid() {
			return valid;
		}
		
	
		/**
		 * Creates and execute Delete query to delete this
		 * row from database. Uses primary keys fields in
		 * where clause
		*/
		public boolean delete() {
			if (readOnly) {
				return false;
			}
			PreparedStatement stmt = null;
			
			if (dbConn == null) {
				return false;
			}
		
			if (deleteSQLString == null) {
				deleteSQLString = getDeleteString();
			}
			
			try {
				stmt = dbConn.prepareStatement(deleteSQLString);
				
				// A row that was read or saved is deleted by the key it was read or saved under, as
				// update does; a row built with the setters alone, by the key it holds.
				Integer rid = org_RID != null ? org_RID : RID;
				if (rid == null) {
					stmt.setNull(1, Types.INTEGER);
				}
				else {
					stmt.setInt(1, rid.intValue());
				}
		
				stmt.executeUpdate();
				stmt.close();
				valid = false;
			}
			catch (SQLException e) {
				throw rethrow(e);
			}
			finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (SQLException ex) {
				}
			}

			return true;
		}
		
		
		/**
		 * Fetch one row from the table based on primary key values
		 * and return status whether any row is fetched or not
		*/
		public boolean fetchByPk( Integer v_RID) throws SQLException {
			if (readOnly) {
				return false;
			}
			PreparedStatement stmt = null;
			ResultSet rset = null;
			boolean result = false;
			
			if (dbConn == null) {
				return false;
			}
		
			if (selectSQLString == null) {
				selectSQLString = getSelectString();
			}
			
			try {
					stmt = dbConn.prepareStatement(selectSQLString);
		
					if (v_RID == null) {
						stmt.setNull(1, Types.INTEGER);
					}
					else {
						stmt.setInt(1, v_RID.intValue());
					}
		
					rset = stmt.executeQuery();
					if( rset.next() ) {
						fillFromResultSet(rset);
						result = true;
					}
				}
				catch (SQLException e) {
					valid = false;
					dirty = false;
					throw e;
				}
				finally {
					try {
						if( rset != null ) {
							rset.close();
						}
						if( stmt != null ) {
							stmt.close();
						}
					}
					catch (SQLException ex) {
					}
				}
				valid = result;
				dirty = false;
				return result;
			}
		
		/**
		 * Fills data from a resultset into this object
		*/
        public void fillFromResultSet(ResultSet rs) {
        	try {
        		RID = new Integer( rs.getInt("RID")); 
        		org_RID = RID;
        		PROFILEID = new Integer( rs.getInt("PROFILEID")); 
        		DATEADDED = rs.getTimestamp("DATEADDED"); 
        		REPORTDATE = rs.getDate("REPORTDATE");
        		GOOD = new Integer( rs.getInt("GOOD")); 
        		JUNK = new Integer( rs.getInt("JUNK")); 
        		POSSJUNK = new Integer( rs.getInt("POSSJUNK")); 
        	}
        	catch (SQLException e) {
        		throw rethrow(e);
        	}
        	return;
        }
		
        
		/**
		 * Constructs and returns a select query
		 */
		protected String getSelectString() {
			StringBuffer buf = new StringBuffer(512);
			
			buf.append("Select RID, PROFILEID, DATEADDED, REPORTDATE, GOOD, JUNK, POSSJUNK");
			buf.append(" from REPORTS");
			buf.append(" where  RID = ? ");
			return buf.toString();
		}
		
		
		/**
		 * Constructs and returns a insert query
		*/
		protected String getInsertString() {
			StringBuffer buf = new StringBuffer(512);
			
			buf.append("INSERT INTO REPORTS ");
			buf.append(" (PROFILEID, DATEADDED, REPORTDATE, GOOD, JUNK, POSSJUNK) ");
			buf.append(" values(?, ?, ?, ?, ?, ?) ");
			return buf.toString();
		}
		
		
		/**
		 * Constructs and returns a update query
		*/
		protected String getUpdateString() {
			StringBuffer buf = new StringBuffer(512);
			
			buf.append("UPDATE REPORTS ");
			buf.append(" set PROFILEID = ? , DATEADDED = ? , REPORTDATE = ? , GOOD = ? , JUNK = ? , POSSJUNK = ?  ");
			buf.append(" where  RID = ?  ");
			return buf.toString();
		}
	
		
			/**
			 * Constructs and returns a delete query
			*/
			protected String getDeleteString() {
				StringBuffer buf = new StringBuffer(512);
				
				buf.append("DELETE from REPORTS ");
				buf.append(" where  RID = ?  ");
				return buf.toString();
			}
					
	
		/**
		 * Insert the current existing row into database in a table
		*/
		public boolean insert() throws SQLException {
			if (readOnly) {
				return false;
			}
			PreparedStatement stmt = null;
			
			if (dbConn == null) {
				return false;
			}
		
			try {
				dbConn.setAutoCommit( false );
				
				if (insertSQLString == null) {
					insertSQLString = getInsertString();
				}		
	
				stmt = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
	
				if (PROFILEID == null) {
					stmt.setNull(1, Types.INTEGER );
				}
				else {
					stmt.setInt(1, PROFILEID.intValue());
				}
	
				if (DATEADDED == null) {
					stmt.setNull(2, Types.TIMESTAMP );
				}
				else {
					stmt.setTimestamp(2, DATEADDED);
				}
	
				if (REPORTDATE == null) {
					stmt.setNull(3, Types.DATE );
				}
				else {
					stmt.setDate(3, REPORTDATE);
				}
	
				if (GOOD == null) {
					stmt.setNull(4, Types.INTEGER );
				}
				else {
					stmt.setInt(4, GOOD.intValue());
				}
	
				if (JUNK == null) {
					stmt.setNull(5, Types.INTEGER );
				}
				else {
					stmt.setInt(5, JUNK.intValue());
				}
	
				if (POSSJUNK == null) {
					stmt.setNull(6, Types.INTEGER );
				}
				else {
					stmt.setInt(6, POSSJUNK.intValue());
				}
	
				stmt.executeUpdate();
				valid = true;
				dirty = false;
				
		ResultSet lrset = null;
		try {
			lrset = stmt.getGeneratedKeys();
			if( lrset.next() ) {
				RID = new Integer(lrset.getInt(1));
			}
		}
		finally {
			try {
				if (lrset != null) {
					lrset.close();
				}
			}
			catch (SQLException ex) {
			}
		}
		stmt.close();
		
				
				org_RID = RID;
				
				dbConn.commit();		
				dbConn.setAutoCommit( true );
			}
			catch (SQLException e) {
				dbConn.rollback();
				dbConn.setAutoCommit( true );
				throw e;
			}
			finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				}
				catch (SQLException ex) {
				}
			}
			return true;
		}
			
							
		
		/**
		 * Initializes all column values and inserts a row in table
		*/
		public boolean insert 
		( 
			Integer		Profileid,
			Timestamp 		Dateadded,
			Date		Reportdate,
			Integer		Good,
			Integer		Junk,
			Integer		Possjunk
		) throws SQLException {
			// Initialize all columns
			PROFILEID = Profileid;
			DATEADDED = Dateadded;
			REPORTDATE = Reportdate;
			GOOD = Good;
			JUNK = Junk;
			POSSJUNK = Possjunk;
		
			// Do the insertion
			return insert();
		}
		
	
		/**
		 * Creates and execute Update query to update this
		 * row in database.
		*/
		public boolean post() {
			if (readOnly) {
				return false;
			}
			PreparedStatement stmt = null;
			
			if (dbConn == null) {
				return false;
			}
		
			if (updateSQLString == null) {
				updateSQLString = getUpdateString();
			}
		
			try {
				stmt = dbConn.prepareStatement(updateSQLString);
	
				if (PROFILEID == null) {
					stmt.setNull(1, Types.INTEGER);
				}
				else {
					stmt.setInt(1, PROFILEID.intValue());
				}
	
				if (DATEADDED == null) {
					stmt.setNull(2, Types.TIMESTAMP);
				}
				else {
					stmt.setTimestamp(2, DATEADDED);
				} 
	
				if (REPORTDATE == null) {
					stmt.setNull(3, Types.DATE);
				}
				else {
					stmt.setDate(3, REPORTDATE);
				} 
	
				if (GOOD == null) {
					stmt.setNull(4, Types.INTEGER);
				}
				else {
					stmt.setInt(4, GOOD.intValue());
				}
	
				if (JUNK == null) {
					stmt.setNull(5, Types.INTEGER);
				}
				else {
					stmt.setInt(5, JUNK.intValue());
				}
	
				if (POSSJUNK == null) {
					stmt.setNull(6, Types.INTEGER);
				}
				else {
					stmt.setInt(6, POSSJUNK.intValue());
				}
				
				if (RID == null) {
					stmt.setNull(7, Types.INTEGER);
				} else {
					stmt.setInt(7, org_RID.intValue());
				}
		
				stmt.executeUpdate();
				stmt.close();
			} catch (SQLException e) {
				throw rethrow(e);
			} finally {
				try {
					if (stmt != null) {
						stmt.close();
					}
				} catch (SQLException ex) {}
			}
	
			org_RID = RID;
		
			valid = true;
			dirty = false;
			return true;
		}
			
		/**
		 * Rethrows a checked exception without declaring it
		*/
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	
}
