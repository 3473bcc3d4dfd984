package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import lombok.SneakyThrows;

/**
 * This is the DAO class for the table rblserver. It keeps
 * track of the connection and object state.
 * <br>
 * Example of use
 * <code>
 * 	DaoRblserver  dao = new DaoRblserver(conn);<br>
 *	dao.fetchByPk(shortName, profileId);	// Loads the record with the given key.<br>
 *	dao.setM_score(5);<br>
 *	dao.post();					// Updates the current record.<br>
 * </code>
 * The setX methods of this class marks the data as dirty.
 */
public class DaoRblserver {

	/**
	 * Cached SELECT statement, built on first use.
	 */
	protected String selectSQLString = null;

	/**
	 * Cached INSERT statement, built on first use.
	 */
	protected String insertSQLString = null;
	
	/**
	 * Cached UPDATE statement, built on first use.
	 */
	protected String updateSQLString = null;
	
	/**
	 * Cached DELETE statement, built on first use.
	 */
	protected String deleteSQLString = null;

	/**
	 * Connection used for all database operations
	 */
	protected Connection dbConn;

	/**
	 * Connection Object 
	 */
	protected Connection dbConnection = null;
	
	/**
	 * True after a successful fetch, insert or update; false after a delete
	 */
	protected boolean valid;
	
	/**
	 * Set to true by the setters and reset to false after a fetch, insert or update.
	 */
	protected boolean dirty;
	
	/**
	 * Short name of the blacklist
	 */
	protected String  m_shortName;
	
	/**
	 * Original value of m_shortName after it is read from db to identify the record
	 */
	protected String  org_m_shortName;
	
	/**
	 * It is profileid
	 */
	protected Integer m_profileid;
	
	/**
	 * Original value of m_profileid after it is read from db to identify the record
	 */
	protected Integer org_m_profileid;
	
	/**
	 * Full name of the service
	 */
	protected String m_fullName;
	
	/**
	 * Description
	 */
	protected String m_description;
	
	/**
	 * Corresponding domain name of the blacklist
	 */
	protected String m_domain;
	
	/**
	 * Reversed IP address setting
	 */
	protected String m_ipReversed;
	
	/**
	 * The lookup result if the entry is blacklisted
	 */
	protected String m_resultIfBlackListed;
	
	/**
	 * The URL of the blacklist's website
	 */
	protected String m_siteURL;
	
	/**
	 * The URL used to look up blacklisted values
	 */
	protected String m_lookupUrl;
	
	/**
	 * The message that will be shown if the entry was found in the blacklist
	 */
	protected String m_msgIfFound;
	
	/**
	 * Score of the blacklist
	 */
	protected Integer m_score;
	
	/**
	 * Should the IP address be matched against the first IP address?
	 */
	protected String m_firstIPOnly;
	
	/**
	 * Is this service enabled?
	 */
	protected String  m_enabled;
	
	/**
	 * Last update date
	 */
	protected Timestamp m_lastUpdated;
	
	/**
	 * Origin of the blacklist entry
	 */
	protected Integer m_origin;
	
	/**
	 * True when created without a connection; all database operations then return false.
	 */
	protected boolean readOnly;
	
	/**
	 * Constructor
	 *
	 */
	public DaoRblserver(Connection pDbConn) {
		dbConn = pDbConn;
		readOnly=false;
		dirty=false;
		valid = false;
	}

	/**
	 * Creates a DAO without a connection.
	 * Fetch, insert, delete or update operations will return false.
	 */
	 public DaoRblserver() {
		dbConn = null;
		readOnly=true;
		dirty=false;
		valid = false;
	}
	
	/**
	 * @return boolean true if some values have been changed in local memory
	 */
	 public boolean isDirty() {
	 	return dirty;
	}

	/**
	 * @return boolean true after a successful fetch, insert or update
	 */
	 public boolean isValid() {
	 	return valid;
	}
 
	/**
	 * @return String Returns the m_shortName.
	 */
	public String getM_shortName() {
		return m_shortName;
	}
 
	/**
	 * @return Integer Returns the m_profileid.
	 */
	public Integer getM_profileid() {
		return m_profileid;
	}
 
	/**
	 * @return String Returns the m_fullName.
	 */
	public String getM_fullName() {
		return m_fullName;
	}
 
	/**
	 * @return String Returns the m_description.
	 */
	public String getM_description() {
		return m_description;
	}
 
	/**
	 * @return String Returns the m_domain.
	 */
	public String getM_domain() {
		return m_domain;
	}
 
	/**
	 * @return String Returns the m_ipReversed.
	 */
	public String getM_ipReversed() {
		return m_ipReversed;
	}
 
	/**
	 * @return String Returns the m_resultIfBlackListed.
	 */
	public String getM_resultIfBlackListed() {
		return m_resultIfBlackListed;
	}
 
	/**
	 * @return String Returns the m_siteURL.
	 */
	public String getM_siteURL() {
		return m_siteURL;
	}
 
	/**
	 * @return String Returns the m_lookupUrl.
	 */
	public String getM_lookupUrl() {
		return m_lookupUrl;
	}
 
	/**
	 * @return String Returns the m_msgIfFound.
	 */
	public String getM_msgIfFound() {
		return m_msgIfFound;
	}
 
	/**
	 * @return Integer Returns the m_score.
	 */
	public Integer getM_score() {
		return m_score;
	}
 
	/**
	 * @return String Returns the m_firstIPOnly.
	 */
	public String getM_firstIPOnly() {
		return m_firstIPOnly;
	}
 
	/**
	 * @return String Returns the m_enabled.
	 */
	public String getM_enabled() {
		return m_enabled;
	}
 
	/**
	 * @return Timestamp Returns the m_lastUpdated.
	 */
	public Timestamp getM_lastUpdated() {
		return m_lastUpdated;
	}
 
	/**
	 * @return Integer Returns the m_origin.
	 */
	public Integer getM_origin() {
		return m_origin;
	}
/**
 * Sets the dirty flag to false
 */
public void setClean() {
dirty = false;
}
/**
 * @param String m_shortName The m_shortName to set.
 */
public void setM_shortName( String m_shortName ) {
	this.m_shortName = m_shortName;
	dirty=true;
}
/**
 * @param Integer m_profileid The m_profileid to set.
 */
public void setM_profileid( Integer m_profileid ) {
	this.m_profileid = m_profileid;
	dirty=true;
}
/**
 * @param String m_fullName The m_fullName to set.
 */
public void setM_fullName( String m_fullName ) {
	this.m_fullName = m_fullName;
	dirty=true;
}
/**
 * @param String m_description The m_description to set.
 */
public void setM_description( String m_description ) {
	this.m_description = m_description;
	dirty=true;
}
/**
 * @param String m_domain The m_domain to set.
 */
public void setM_domain( String m_domain ) {
	this.m_domain = m_domain;
	dirty=true;
}
/**
 * @param String m_ipReversed The m_ipReversed to set.
 */
public void setM_ipReversed( String m_ipReversed ) {
	this.m_ipReversed = m_ipReversed;
	dirty=true;
}
/**
 * @param String m_resultIfBlackListed The m_resultIfBlackListed to set.
 */
public void setM_resultIfBlackListed( String m_resultIfBlackListed ) {
	this.m_resultIfBlackListed = m_resultIfBlackListed;
	dirty=true;
}
/**
 * @param String m_siteURL The m_siteURL to set.
 */
public void setM_siteURL( String m_siteURL ) {
	this.m_siteURL = m_siteURL;
	dirty=true;
}
/**
 * @param String m_lookupUrl The m_lookupUrl to set.
 */
public void setM_lookupUrl( String m_lookupUrl ) {
	this.m_lookupUrl = m_lookupUrl;
	dirty=true;
}
/**
 * @param String m_msgIfFound The m_msgIfFound to set.
 */
public void setM_msgIfFound( String m_msgIfFound ) {
	this.m_msgIfFound = m_msgIfFound;
	dirty=true;
}
/**
 * @param Integer m_score The m_score to set.
 */
public void setM_score( Integer m_score ) {
	this.m_score = m_score;
	dirty=true;
}
/**
 * @param String m_firstIPOnly The m_firstIPOnly to set.
 */
public void setM_firstIPOnly( String m_firstIPOnly ) {
	this.m_firstIPOnly = m_firstIPOnly;
	dirty=true;
}
/**
 * @param String m_enabled The m_enabled to set.
 */
public void setM_enabled( String m_enabled ) {
	this.m_enabled = m_enabled;
	dirty=true;
}
/**
 * @param Timestamp m_lastUpdated The m_lastUpdated to set.
 */
public void setM_lastUpdated( Timestamp m_lastUpdated ) {
	this.m_lastUpdated = m_lastUpdated;
	dirty=true;
}
/**
 * @param Integer m_origin The m_origin to set.
 */
public void setM_origin( Integer m_origin ) {
	this.m_origin = m_origin;
	dirty=true;
}
	/**
	 * Deletes the current row from the DB. The object will not be meaningful afterwards.
	 * @return boolean true on success false otherwise
	 * @throws SQLException if any database related errors occur
	 */
	@SneakyThrows
	public boolean delete()
	{
		if (readOnly) return false;		// Operation is not allowed if operating in Read Only mode
		java.sql.PreparedStatement curStmt = null;
		if( dbConn == null )
			return false;
	
		if ( deleteSQLString==null)
		{
			StringBuffer buf = new StringBuffer(512);
			buf.append("DELETE from rblserver ");
			buf.append(" where  shortName = ? and profileid = ?  ");
			deleteSQLString = buf.toString();
		}

		try
		{
			// create the statement object
			curStmt = dbConn.prepareStatement( deleteSQLString );
			
			// A row that was read or saved is deleted by the key it was read or saved under, as
			// update does; a row built with the setters alone, by the key it holds.
			String shortName = org_m_shortName != null ? org_m_shortName : m_shortName;
			Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
			if( shortName == null )
				curStmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 1, shortName );
			
			if( profileid == null )
				curStmt.setNull( 2, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 2, profileid );
			curStmt.executeUpdate();

			curStmt.close();  curStmt=null;
			valid=false;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally {  try{  if( curStmt!=null) curStmt.close(); curStmt=null;  } catch (SQLException e) {}   }

		return true;
	}

	/**
	 * Fetches the row from the DB connected.  
	 * @param pm_shortName short name of the row to fetch
	 * @param pm_profileid profile id of the row to fetch
	 * @return boolean true on success false otherwise (or if the DAO is read only)
	 * @throws SQLException if any database related errors occur
	 */
	public boolean fetchByPk( String pm_shortName,Integer pm_profileid ) throws SQLException {
		if (readOnly) return false;		// Operation is not allowed if operating in Read Only mode
			
		java.sql.PreparedStatement curStmt = null;
		java.sql.ResultSet curRS = null;
		boolean ret=false;
		if( dbConn == null )
			return false;

		if (selectSQLString==null)
		{
			StringBuffer buf = new StringBuffer(512);
			buf.append("Select shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin");
			buf.append(" from rblserver");
			buf.append(" where  shortName = ? and profileid = ? ");
			selectSQLString = buf.toString();
		}

		try
		{
			// create the statement object
			curStmt = dbConn.prepareStatement( selectSQLString );

			if( pm_shortName == null )
				curStmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 1, pm_shortName );
			
			if( pm_profileid == null )
				curStmt.setNull( 2, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 2, pm_profileid );
			curRS = curStmt.executeQuery();
			if( curRS.next() ) 		//  Some records were returned
			{
				fillFromResultSet(curRS);
				ret=true;
			}
			
		}
		catch (SQLException e)
		{
			valid=false; dirty=false;
			throw e;
		}
		finally 
		{
			try
			{
				if( curRS!=null ) 
					curRS.close();
				if( curStmt!=null)
					curStmt.close();
				
			} 
			catch (SQLException e) 
			{
			
			}
			curRS = null;
			curStmt = null;
		} 

		valid=ret; dirty=false;
		return ret;
	}
	
	/**
	 * Pulls the data from the record pointed by resultSet into local structures
	 * @param ResultSet resultSet The Result Set object
	 */
	@SneakyThrows
	public void fillFromResultSet(ResultSet resultSet) {
			m_shortName = resultSet.getString( "shortName" );
			org_m_shortName =m_shortName;
			m_profileid = new Integer(resultSet.getInt( "profileid" ));
			org_m_profileid = m_profileid;
			m_fullName = resultSet.getString( "fullName" );
			m_description = resultSet.getString( "description" );
			m_domain = resultSet.getString( "domain" );
			m_ipReversed = resultSet.getString( "ipReversed" );
			m_resultIfBlackListed = resultSet.getString( "resultIfBlackListed" );
			m_siteURL = resultSet.getString( "siteURL" );
			m_lookupUrl = resultSet.getString( "lookupUrl" );
			m_msgIfFound = resultSet.getString( "msgIfFound" );
			m_score = new Integer(resultSet.getInt( "score" ));
			m_firstIPOnly = resultSet.getString( "firstIPOnly" );
			m_enabled = resultSet.getString( "enabled" );
			m_lastUpdated = resultSet.getTimestamp( "lastUpdated" );
			m_origin = new Integer(resultSet.getInt( "origin" ));
	}
	
	/**
	 * Inserts a new record into the DB.
	 * @return true on success, false if the DAO is read only or has no connection
	 * @throws SQLException if any database related errors occur
	 */
	@SneakyThrows
	public boolean insert()
	{
		if (readOnly) return false;		// Operation is not allowed if operating in Read Only mode
		java.sql.PreparedStatement curStmt = null;
		if( dbConn == null )
			return false;

		try
		{
			if ( insertSQLString == null)
			{
				StringBuffer buf = new StringBuffer(512);
				buf.append("INSERT INTO rblserver ");
				buf.append(" (shortName, profileid, fullName, description, domain, ipReversed, resultIfBlackListed, siteURL, lookupUrl, msgIfFound, score, firstIPOnly, enabled, lastUpdated, origin) ");
				buf.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
				insertSQLString = buf.toString();
			}

			// create the statement object
			curStmt = dbConn.prepareStatement( insertSQLString );
				
			if( m_shortName == null )
				curStmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 1, m_shortName );
			
			
			if( m_profileid == null )
				curStmt.setNull( 2, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 2, m_profileid );
			
			if( m_fullName == null )
				curStmt.setNull( 3, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 3, m_fullName );
			
			if( m_description == null )
				curStmt.setNull( 4, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 4, m_description );
			
			if( m_domain == null )
				curStmt.setNull( 5, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 5, m_domain );
			
			if( m_ipReversed == null )
				curStmt.setNull( 6, java.sql.Types.CHAR );
			else
				curStmt.setString( 6, m_ipReversed );
			
			if( m_resultIfBlackListed == null )
				curStmt.setNull( 7, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 7, m_resultIfBlackListed );
			
			if( m_siteURL == null )
				curStmt.setNull( 8, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 8, m_siteURL );
			
			if( m_lookupUrl == null )
				curStmt.setNull( 9, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 9, m_lookupUrl );
			
			if( m_msgIfFound == null )
				curStmt.setNull( 10, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 10, m_msgIfFound );
			
			if( m_score == null )
				curStmt.setNull( 11, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 11, m_score );
			
			if( m_firstIPOnly == null )
				curStmt.setNull( 12, java.sql.Types.CHAR );
			else
				curStmt.setString( 12, m_firstIPOnly );
			
			if( m_enabled == null )
				curStmt.setNull( 13, java.sql.Types.CHAR );
			else
				curStmt.setString( 13, m_enabled );
			
			if( m_lastUpdated == null )
				curStmt.setNull( 14, java.sql.Types.TIMESTAMP );
			else
				curStmt.setTimestamp( 14, m_lastUpdated );
			
			if( m_origin == null )
				curStmt.setNull( 15, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 15, m_origin );
			curStmt.executeUpdate();

			curStmt.close(); curStmt=null;
			valid=true; dirty=false;
			org_m_shortName =m_shortName;
			org_m_profileid = m_profileid;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally 
		{
			try{  if( curStmt!=null) curStmt.close(); curStmt=null;  } 
			catch (SQLException e) 
			{
			}
		} 

		return true;
	}

	/**
	 * Inserts a new record into the DB.
	 * @param shortName
	 * @param profileid
	 * @param fullName
	 * @param description
	 * @param domain
	 * @param ipReversed
	 * @param resultIfBlackListed
	 * @param siteURL
	 * @param lookupUrl
	 * @param msgIfFound
	 * @param score
	 * @param firstIPOnly
	 * @param enabled
	 * @param lastUpdated
	 * @param origin
	 * @return true if record is created otherwise false
	 */
public boolean insert(String shortName,Integer profileid,String fullName,String description,String domain,String ipReversed,String resultIfBlackListed,String siteURL,String lookupUrl,String msgIfFound,Integer score,String firstIPOnly,String enabled,Timestamp lastUpdated,Integer origin) {
	this.m_shortName = shortName;
	this.m_profileid = profileid;
	this.m_fullName = fullName;
	this.m_description = description;
	this.m_domain = domain;
	this.m_ipReversed = ipReversed;
	this.m_resultIfBlackListed = resultIfBlackListed;
	this.m_siteURL = siteURL;
	this.m_lookupUrl = lookupUrl;
	this.m_msgIfFound = msgIfFound;
	this.m_score = score;
	this.m_firstIPOnly = firstIPOnly;
	this.m_enabled = enabled;
	this.m_lastUpdated = lastUpdated;
	this.m_origin = origin;
	return insert();
}

	/**
	 * Updates the current row in the DB, identified by the originally loaded key.
	 * @throws SQLException if any database related errors occur
	 * @return boolean true on success false otherwise
	 */
	@SneakyThrows
	public boolean post()
	{
		if (readOnly) return false;		// Operation is not allowed if operating in Read Only mode
		java.sql.PreparedStatement curStmt = null;
		if( dbConn == null )
			return false;

		if ( updateSQLString==null)
		{
			StringBuffer buf = new StringBuffer(512);
			buf.append("UPDATE rblserver ");
			buf.append(" set shortName = ?, profileid = ?, fullName = ?, description = ?, domain = ?, ipReversed = ?, resultIfBlackListed = ?, siteURL = ?, lookupUrl = ?, msgIfFound = ?, score = ?, firstIPOnly = ?, enabled = ?, lastUpdated = ?, origin = ? ");
			buf.append(" where  shortName = ? and profileid = ?  ");
			updateSQLString = buf.toString();
		}

		try
		{
			// create the statement object
			curStmt = dbConn.prepareStatement(updateSQLString);
			
			if( m_shortName == null )
				curStmt.setNull( 1, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 1, m_shortName );
			
			if( m_profileid == null )
				curStmt.setNull( 2, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 2, m_profileid );
			
			if( m_fullName == null )
				curStmt.setNull( 3, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 3, m_fullName );
			
			if( m_description == null )
				curStmt.setNull( 4, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 4, m_description );
			
			if( m_domain == null )
				curStmt.setNull( 5, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 5, m_domain );
			
			if( m_ipReversed == null )
				curStmt.setNull( 6, java.sql.Types.CHAR );
			else
				curStmt.setString( 6, m_ipReversed );
			
			if( m_resultIfBlackListed == null )
				curStmt.setNull( 7, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 7, m_resultIfBlackListed );
			
			if( m_siteURL == null )
				curStmt.setNull( 8, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 8, m_siteURL );
			
			if( m_lookupUrl == null )
				curStmt.setNull( 9, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 9, m_lookupUrl );
			
			if( m_msgIfFound == null )
				curStmt.setNull( 10, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 10, m_msgIfFound );
			
			if( m_score == null )
				curStmt.setNull( 11, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 11, m_score );
			
			if( m_firstIPOnly == null )
				curStmt.setNull( 12, java.sql.Types.CHAR );
			else
				curStmt.setString( 12, m_firstIPOnly );
			
			if( m_enabled == null )
				curStmt.setNull( 13, java.sql.Types.CHAR );
			else
				curStmt.setString( 13, m_enabled );
			
			if( m_lastUpdated == null )
				curStmt.setNull( 14, java.sql.Types.TIMESTAMP );
			else
				curStmt.setTimestamp( 14, m_lastUpdated );
			
			if( m_origin == null )
				curStmt.setNull( 15, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 15, m_origin );
			// Where clause parameters;
			if( org_m_shortName == null )
				curStmt.setNull( 16, java.sql.Types.VARCHAR );
			else
				curStmt.setString( 16, org_m_shortName );
			
			if( org_m_profileid == null )
				curStmt.setNull( 17, java.sql.Types.INTEGER );
			else
				curStmt.setInt( 17, org_m_profileid );
			curStmt.executeUpdate();

			curStmt.close(); curStmt=null;
		}
		catch (SQLException e)
		{
			throw e;
		}
		finally 
		{
			try{  if( curStmt!=null) curStmt.close(); curStmt=null;  } 
			catch (SQLException e) 
			{
			}
		} 

		org_m_shortName = m_shortName;
		org_m_profileid = m_profileid;
		valid=true; dirty=false;
		return true;
	}

}
