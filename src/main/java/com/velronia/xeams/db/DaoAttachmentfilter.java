/*
 * Maps rows of the attachmentfilter table onto an object whose fields mirror its columns, with the
 * (value, profileid) pair used as the row key. fetchByPk or fillFromResultSet loads the fields and
 * records the key in the org_ fields; setters change fields and mark the object dirty. post
 * updates the row found by the recorded key and then adopts the new key, insert writes a new row
 * and records its key, and delete removes a row by key. Only an instance built with a connection
 * writes; SQL errors escape unchecked, except from fetchByPk, which declares them.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoAttachmentfilter{
	

	/**
	 * Connection used by every statement; this class opens statements on it but never closes it.
	 */
	protected Connection dbConn;
	/**
	 * Set by every setter and cleared by setClean, fetchByPk, insert and post; delete leaves it
	 * unchanged.
	 */
	protected boolean    dirty;
	protected boolean	 valid;
	protected boolean    readOnly;
	
	/**
	 * Each SQL string is built on first use and reused by later calls on the same instance.
	 */
	protected String 	selectSQLString = null;
	protected String 	insertSQLString = null;
	protected String 	updateSQLString = null;
	protected String 	deleteSQLString = null;
	
	protected Connection dbConnection = null;

	protected String               m_value;
	/**
	 * Key of the row as last read or written; post's WHERE clause binds these, so changing value
	 * or profileid still updates the original row.
	 */
	protected String	org_m_value;
	protected Integer              m_profileid;
	protected Integer	org_m_profileid;
	protected Integer              m_weight;
	protected String               m_matchCase;
	protected Integer              m_operator;
	protected Timestamp            m_lastUpdated;
	protected Integer              m_origin;



	/**
	 * Writable instance; every database call runs on the given connection.
	 */
	public DaoAttachmentfilter(Connection dbCon) {
		dbConn = dbCon;
		readOnly = false;
		dirty = false;
		valid = false;
	}

	/**
	 * Read-only instance with no connection: delete, fetchByPk, insert and post all return false
	 * without touching the database.
	 */
	public DaoAttachmentfilter() {
		dbConn = null;
		readOnly = true;
		dirty = false;
		valid = false;
	}
	

	public boolean isDirty() { return dirty; }
	public boolean isValid() { return valid; }

	public String getM_value(){ return m_value; }
	public Integer getM_profileid(){ return m_profileid; }
	public Integer getM_weight(){ return m_weight; }
	public String getM_matchCase(){ return m_matchCase; }
	public Integer getM_operator(){ return m_operator; }
	public Timestamp getM_lastUpdated(){ return m_lastUpdated; }
	public Integer getM_origin(){ return m_origin; }



	/**
	 * Clears the dirty flag without writing anything.
	 */
	public void setClean() {
		dirty = false;
	}

	public void setM_value(String value) {
		this.m_value = value;
		dirty = true;
	}
	public void setM_profileid(Integer value) {
		this.m_profileid = value;
		dirty = true;
	}
	public void setM_weight(Integer value) {
		this.m_weight = value;
		dirty = true;
	}
	public void setM_matchCase(String value) {
		this.m_matchCase = value;
		dirty = true;
	}
	public void setM_operator(Integer value) {
		this.m_operator = value;
		dirty = true;
	}
	public void setM_lastUpdated(Timestamp value) {
		this.m_lastUpdated = value;
		dirty = true;
	}
	public void setM_origin(Integer value) {
		this.m_origin = value;
		dirty = true;
	}



	/**
	 * Returns false for a read-only instance or a missing connection, otherwise true once the
	 * statement runs, whether or not a row matched. Afterwards valid is false, while the fields
	 * and recorded key are kept.
	 */
	public boolean delete() 
	{
		if (readOnly) return false;


		PreparedStatement pstmtDelete= null;

		if(dbConn == null) return false;
		if (deleteSQLString == null)
		{
			StringBuffer sb = new StringBuffer(512);
			sb.append("DELETE from attachmentfilter ");
			// In SQL a NULL key equals nothing, so a null value or profileid deletes no rows.
			sb.append(" where  value = ? and profileid = ?  "); 
			deleteSQLString = sb.toString();
		}

		try 
		{
			pstmtDelete  	= dbConn.prepareStatement( deleteSQLString );			

			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String value = org_m_value != null ? org_m_value : m_value;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			if (value == null)
				pstmtDelete.setNull( 1, Types.VARCHAR );
			else
				pstmtDelete.setString( 1, value );
			if (profileid == null)
				pstmtDelete.setNull( 2, Types.INTEGER );
			else
				pstmtDelete.setInt( 2, profileid.intValue() );
			
			// The update count is ignored, so deleting an absent row still returns true.
			pstmtDelete.executeUpdate();
			pstmtDelete.close();

			valid = false;
			return true;
		}
		catch( SQLException e ) 
		{
			// Rethrows the original SQLException unchecked, so it is not in this method's
			// signature.
			throw rethrow(e);
		}
		finally 
		{
			try
			{
				if( pstmtDelete != null        )  	pstmtDelete.close();
			}
			catch( SQLException e ) {}
		}

	}// end delete



	/**
	 * Binds the key, runs the select and loads the first matching row, returning whether one was
	 * found. For example, fetchByPk("exe", 2) fills the fields and records ("exe", 2) as the key
	 * when such a row exists.
	 */
	public boolean fetchByPk( String value, Integer profileid) throws SQLException 
	{
		if (readOnly) return false;

		PreparedStatement 	pstmtSelect		= null;
		
        ResultSet               rs              = null;
        boolean                 success         = false;
       	
		if(dbConn == null) return false;
		if (selectSQLString == null)
 		{
 		 	StringBuffer sb = new StringBuffer(512);
 		 	sb.append ("Select value, profileid, weight, matchCase, operator, lastUpdated, origin"); 			 
 		 	sb.append(" from attachmentfilter");
 		 	sb.append(" where  value = ? and profileid = ? "); 
 		 	selectSQLString = sb.toString();
 		 }

	 	try 
     	{
 			pstmtSelect  	= dbConn.prepareStatement( selectSQLString );		

 			// A null key binds SQL NULL, which "=" never matches, so the call returns false.
 			if (value == null)
				pstmtSelect.setNull( 1, Types.VARCHAR );
			else
				pstmtSelect.setString( 1, value );
 			if (profileid == null)
				pstmtSelect.setNull( 2, Types.INTEGER );
			else
				pstmtSelect.setInt( 2, profileid.intValue() );
		
            rs = pstmtSelect.executeQuery();
            if( rs.next() ) 
			{
                fillFromResultSet(rs);
				success = true;
            }
        }
        catch( SQLException e ) 
		{
			// On failure both flags are reset before the checked exception is passed on.
			valid = false;
			dirty = false;        
          throw e;
        }
        
        finally 
		{
            try 
			{
                if( rs            != null )        rs.close();
                if( pstmtSelect     != null )      pstmtSelect.close();
            }
            catch( SQLException e ) {/*ignore*/}
        }
        
		// valid becomes true whenever the query runs without error, so it does not say whether a
		// row was found; the return value does.
		valid = true;
	    dirty = false; 
        return success;

	}// end fetchByPk



	/**
	 * Reads the columns by name and records the key columns as the row's key for later post and
	 * delete calls.
	 */
	public void fillFromResultSet( ResultSet rs )
    {
		try 
		{
            m_value = rs.getString("value");
    		org_m_value        = m_value;

            // getInt returns 0 for SQL NULL, so a NULL integer column is loaded as Integer 0, not
            // null.
            m_profileid = new Integer(rs.getInt("profileid"));
    		org_m_profileid        = m_profileid;

            m_weight = new Integer(rs.getInt("weight"));

            m_matchCase = rs.getString("matchCase");

            m_operator = new Integer(rs.getInt("operator"));

            m_lastUpdated = rs.getTimestamp("lastUpdated");

            m_origin = new Integer(rs.getInt("origin"));

        }
        catch( SQLException e ) 
		{
			throw rethrow(e);
        }

    }// end fillFromResultSet



	/**
	 * Binds all seven columns in table order, using setNull with the matching SQL type for null
	 * fields. After it succeeds the key is recorded, so a later post or delete targets the new
	 * row.
	 */
	public boolean insert() 
	{
		if (readOnly) return false;

		PreparedStatement pstmtInsert  	= null;

		if(dbConn == null) return false;
 		try 
     	{
			if (insertSQLString == null)
			{
				StringBuffer sb = new StringBuffer(512);
				sb.append("INSERT INTO attachmentfilter ");
				sb.append(" (value, profileid, weight, matchCase, operator, lastUpdated, origin) ");
				sb.append(" values(?, ?, ?, ?, ?, ?, ?) "); 
				insertSQLString = sb.toString();
			}

	 		
			pstmtInsert  	= dbConn.prepareStatement( insertSQLString );

			if (m_value == null)
				pstmtInsert.setNull( 1, Types.VARCHAR );
			else
				pstmtInsert.setString( 1, m_value );
			if (m_profileid == null)
				pstmtInsert.setNull( 2, Types.INTEGER );
			else
				pstmtInsert.setInt( 2, m_profileid.intValue() );
			if (m_weight == null)
				pstmtInsert.setNull( 3, Types.INTEGER );
			else
				pstmtInsert.setInt( 3, m_weight.intValue() );
			if (m_matchCase == null)
				pstmtInsert.setNull( 4, Types.CHAR );
			else
				pstmtInsert.setString( 4, m_matchCase );
			if (m_operator == null)
				pstmtInsert.setNull( 5, Types.INTEGER );
			else
				pstmtInsert.setInt( 5, m_operator.intValue() );
			if (m_lastUpdated == null)
				pstmtInsert.setNull( 6, Types.TIMESTAMP );
			else
				pstmtInsert.setTimestamp( 6, m_lastUpdated );
			if (m_origin == null)
				pstmtInsert.setNull( 7, Types.INTEGER );
			else
				pstmtInsert.setInt( 7, m_origin.intValue() );

			pstmtInsert.executeUpdate();
			pstmtInsert.close();

			valid = true;
	    	dirty = false;
	    	org_m_value = m_value;
	    	org_m_profileid = m_profileid;
			return true;
		}
		catch( SQLException e ) 
		{
			throw rethrow(e);
		}
		finally 
		{
			try
			{
				if( pstmtInsert != null        )  	pstmtInsert.close();
			}
			catch( SQLException e ) {}
		}

	}// end insert




	/**
	 * Assigns all fields without marking the object dirty, then delegates to insert(); the fields
	 * keep these values even if the insert returns false or throws.
	 */
	public boolean insert( 
			String value , 
			Integer profileid , 
			Integer weight , 
			String matchCase , 
			Integer operator , 
			Timestamp lastUpdated , 
			Integer origin 
	) 
	{
		m_value     =	value ;
		m_profileid =	profileid ;
		m_weight    =	weight ;
		m_matchCase =	matchCase ;
		m_operator  =	operator ;
		m_lastUpdated =	lastUpdated ;
		m_origin    =	origin ;

		return insert();

	}// end insert



	/**
	 * Writes all columns to the row matched by the recorded key. Example: after fetching ("a", 1),
	 * setM_value("b") and post run WHERE value = 'a' and profileid = 1, set value to 'b', and then
	 * record ("b", 1). With no key recorded yet, NULL is bound and no row matches, yet post still
	 * returns true.
	 */
	public boolean post() 
	{
		if (readOnly) return false;

		PreparedStatement pstmtUpdate  	= null;

		if(dbConn == null) return false;
		if (updateSQLString == null)
		{
			StringBuffer sb = new StringBuffer(512);
			sb.append("UPDATE attachmentfilter ");
			sb.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, operator = ?, lastUpdated = ?, origin = ? "); 
			sb.append(" where  value = ? and profileid = ?  "); 
			updateSQLString = sb.toString();
		}

 		try 
     	{
			pstmtUpdate  	= dbConn.prepareStatement( updateSQLString );
			if (m_value == null)
				pstmtUpdate.setNull( 1, Types.VARCHAR );
			else
				pstmtUpdate.setString( 1, m_value );
			if (m_profileid == null)
				pstmtUpdate.setNull( 2, Types.INTEGER );
			else
				pstmtUpdate.setInt( 2, m_profileid.intValue() );
			if (m_weight == null)
				pstmtUpdate.setNull( 3, Types.INTEGER );
			else
				pstmtUpdate.setInt( 3, m_weight.intValue() );
			if (m_matchCase == null)
				pstmtUpdate.setNull( 4, Types.CHAR );
			else
				pstmtUpdate.setString( 4, m_matchCase );
			if (m_operator == null)
				pstmtUpdate.setNull( 5, Types.INTEGER );
			else
				pstmtUpdate.setInt( 5, m_operator.intValue() );
			if (m_lastUpdated == null)
				pstmtUpdate.setNull( 6, Types.TIMESTAMP );
			else
				pstmtUpdate.setTimestamp( 6, m_lastUpdated );
			if (m_origin == null)
				pstmtUpdate.setNull( 7, Types.INTEGER );
			else
				pstmtUpdate.setInt( 7, m_origin.intValue() );

			// Parameters 8 and 9 bind the recorded key, not the current fields.
			if (org_m_value == null)
				pstmtUpdate.setNull( 8, Types.VARCHAR );
			else
				pstmtUpdate.setString( 8, org_m_value );
			if (org_m_profileid == null)
				pstmtUpdate.setNull( 9, Types.INTEGER );
			else
				pstmtUpdate.setInt( 9, org_m_profileid.intValue() );

			pstmtUpdate.executeUpdate();
			pstmtUpdate.close();
		}
		catch( SQLException e ) 
		{
			throw rethrow(e);
		}
		finally 
		{
			try
			{
				if( pstmtUpdate != null        )  	pstmtUpdate.close();
			}
			catch( SQLException e ) {}
		}

		// The new key is adopted only after a successful update, so later calls find the row under
		// its new values.
		org_m_value = m_value;
		org_m_profileid = m_profileid;
		valid = true;
		dirty = false; 
		return true;

	}// end post


	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so the checked exception propagates unchanged;
		// the declared return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}// end Daoattachmentfilter
