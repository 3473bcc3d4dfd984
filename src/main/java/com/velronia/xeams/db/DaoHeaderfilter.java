/*
 * Maps one row of the headerfilter table, keyed by value and profileid, onto fields, and reads,
 * inserts, updates and deletes that row over a JDBC connection. Setters only change fields and
 * mark the object dirty; nothing reaches the database until insert, post or delete runs.
 * fetchByPk, fillFromResultSet, insert and post copy the key into org_m_value and org_m_profileid,
 * so later post and delete calls find the stored row even after the key fields are changed. Each
 * SQL string is built on first use and cached per instance. Without a connection, or when built
 * read-only, insert, post, delete and fetchByPk return false and do not query.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * The DaoHeaderfilter class reflects the structure of the table/view "headerfilter" / <BR>
 */
public class DaoHeaderfilter {

  /**
   * When null, every database method returns false before building or running any SQL.
   */
  protected Connection dbConn;
  /**
   * Set by each setter; cleared by setClean, fetchByPk, a successful insert and post.
   */
  protected boolean    dirty;
  /**
   * Set true when fetchByPk finishes without error, whether or not a row matched, and by a
   * successful insert or post; cleared by delete and by a fetch that throws.
   */
  protected boolean    valid;
  /**
   * True only for the no-argument constructor.
   */
  protected boolean    readOnly;
  /**
   * The four SQL strings are built once on first use and then reused for every later call on this
   * instance.
   */
  protected String selectSQLString =null;
  protected String insertSQLString = null;
  protected String updateSQLString = null;
  protected String deleteSQLString = null;
  protected Connection dbConnection = null;
   protected String                 m_value;
  /**
   * Key the row was last read or saved under; post and delete use it in their WHERE clause, so it
   * lags behind m_value until the next save.
   */
  protected String                 org_m_value;
  protected Integer                m_profileid;
  protected Integer                org_m_profileid;
  protected Integer                m_weight;
  protected String                 m_matchCase;
  protected Integer                m_headerPart;
  protected Integer                m_operator;
  protected Timestamp              m_lastUpdated;
  protected Integer                m_origin;

  public  DaoHeaderfilter(Connection conn) {
    dbConn    = conn;
    readOnly  = false;
    dirty     = false;
    valid     = false;
  }

  /**
   * Gives a detached, read-only holder whose database methods all return false.
   */
  public  DaoHeaderfilter() {
    dbConn    = null;
    readOnly  = true;
    dirty     = false;
    valid     = false;
  }

  public boolean isDirty() {
    return dirty;
  }  

  public boolean isValid() {
    return valid;
  }
  
  public String  getM_value() {
    return m_value;
  }
  
  public Integer getM_profileid() {
    return m_profileid;
  }
  
  public Integer getM_weight() {
    return m_weight;
  }
  
  public String  getM_matchCase() {
    return m_matchCase;
  }
  
  public Integer getM_headerPart() {
    return m_headerPart;
  }
  
  public Integer getM_operator() {
    return m_operator;
  }
  
  public Timestamp getM_lastUpdated() {
    return m_lastUpdated;
  }
  
  public Integer getM_origin() {
    return m_origin;
  }
  
  /**
   * Clears the dirty flag without writing anything, e.g. after filling fields that already match
   * the stored row.
   */
  public void setClean() {
    dirty = false;
  }

  /**
   * Changing a key field moves the row on the next post: read with value "a" and profile 1,
   * setM_value("b"), then post updates the row where value='a' and profileid=1 and sets value to
   * 'b'.
   */
  public void setM_value(String m_value) {
    this.m_value = m_value;
    dirty = true;
  }
  
  public void setM_profileid(Integer m_profileid) {
    this.m_profileid = m_profileid;
    dirty = true;
  }
  
  public void setM_weight(Integer m_weight) {
    this.m_weight = m_weight;
    dirty = true;
  }
  
  public void setM_matchCase(String m_matchCase) {
    this.m_matchCase = m_matchCase;
    dirty = true;
  }
  
  public void setM_headerPart(Integer m_headerPart) {
    this.m_headerPart = m_headerPart;
    dirty = true;
  }
  
  public void setM_operator(Integer m_operator) {
    this.m_operator = m_operator;
    dirty = true;
  }
  
  public void setM_lastUpdated(Timestamp m_lastUpdated) {
    this.m_lastUpdated = m_lastUpdated;
    dirty = true;
  }
  
  public void setM_origin(Integer m_origin) {
    this.m_origin = m_origin;
    dirty = true;
  }
  
  /**
   * Returns true once the statement runs, even when no row matched, because the update count is
   * not checked; the fields keep their values after the delete.
   */
  public boolean  delete() {
  
  if( readOnly )
      return false;
    
  PreparedStatement   cmd = null;
  
  //check if table is working with a database
    if( dbConn == null )
      return false;

  //prepare delete if it does not already exist
    if(deleteSQLString==null) {
      StringBuffer sb = new StringBuffer(512);
      sb.append("DELETE from headerfilter ");
      sb.append(" where "); 
      sb.append(" value = ? and profileid = ?");
      sb.append("  ");
      deleteSQLString = sb.toString();
    }
 
    // perform the delete
    try {
      cmd = dbConn.prepareStatement(deleteSQLString);
      // A row that was read or saved is deleted by the key it was read or saved under, as update
      // does; a row built with the setters alone, by the key it holds.
      String value = org_m_value != null ? org_m_value : m_value;
      Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
      // fill the '?'
      if( value == null )
        cmd.setNull( 1, Types.VARCHAR );
      else
        cmd.setString( 1, value );
      if( profileid == null )
        cmd.setNull( 2, Types.INTEGER );
      else
        cmd.setInt( 2, profileid.intValue() );
      //execute sql string
      cmd.executeUpdate();
      //close prepared statement
      cmd.close();
      // Marks the object as no longer backed by a row.
      valid = false;
    } 
    catch( SQLException e ) {
      // Passes the SQLException on unchanged even though delete declares no checked exception.
      throw rethrow(e);
    } 
    finally 
    {
      // This second close also covers the path where executeUpdate threw; closing an already
      // closed statement has no effect under JDBC.
      try {
        if( cmd != null )
          cmd.close();
      } 
      catch( SQLException e2 ) 
      {}
    }
    return true;
  }

 /**
  * Returns true only when a row matched; on a miss the fields keep their previous values but the
  * object is still marked valid and clean. An SQLException clears both flags and is thrown on.
  */
 public boolean fetchByPk(String pval_m_value, Integer pval_m_profileid) throws SQLException {
  
  if( readOnly )
      return false;
      
  PreparedStatement   cmd = null;
  ResultSet           rs  = null;
  boolean             fetchFailed = true;
  
  //check if table is working with a database
    if( dbConn == null )
      return false;

  //prepare select if it does not already exist
    if(selectSQLString==null) {
      StringBuffer sb = new StringBuffer(512);
      sb.append("Select value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin");
      sb.append(" from headerfilter");
      sb.append(" where "); 
      sb.append(" value = ? and profileid = ?");
      sb.append(" ");
      selectSQLString = sb.toString();
    }

      // perform the select
      try {
        cmd = dbConn.prepareStatement(selectSQLString);
        // fill the '?'
        if( pval_m_value == null )
          cmd.setNull( 1, Types.VARCHAR );
        else
          cmd.setString( 1, pval_m_value );
        if( pval_m_profileid == null )
          cmd.setNull( 2, Types.INTEGER );
        else
          cmd.setInt( 2, pval_m_profileid.intValue() );

        // Only the first row is read; any further matching rows are ignored.
        rs = cmd.executeQuery();
        
        // read the fields
        if( rs.next() ) {
          fillFromResultSet(rs);
          fetchFailed = false;
        }
      }
      catch(SQLException e) {
      valid = false;
      dirty = false;
      throw e;
      }
      finally 
      {
        try {
          if( rs != null ) {
            rs.close();
          }
          if( cmd != null ) {
            cmd.close();
          }
        }
      catch(SQLException e2) {}
      }
    valid = true;
    dirty = false;
    return !fetchFailed;
  }

  /**
   * Reads the row the ResultSet is currently on, so the caller must have called next first. getInt
   * yields 0 for SQL NULL, so each wasNull check turns that 0 back into null: a NULL weight gives
   * m_weight == null, not 0. The key is also recorded as the stored key.
   */
  public void fillFromResultSet(ResultSet rs) {
     try { 
         m_value = rs.getString ("value");
         org_m_value = m_value;
         // No wasNull check here, so a NULL profileid is read as 0.
         m_profileid = new Integer(rs.getInt ("profileid"));
         org_m_profileid = m_profileid;
         m_weight = new Integer(rs.getInt ("weight"));
         if (rs.wasNull()) m_weight = null;
         m_matchCase = rs.getString ("matchCase");
         m_headerPart = new Integer(rs.getInt ("headerPart"));
         if (rs.wasNull()) m_headerPart = null;
         m_operator = new Integer(rs.getInt ("operator"));
         if (rs.wasNull()) m_operator = null;
         m_lastUpdated = rs.getTimestamp ("lastUpdated");
         m_origin = new Integer(rs.getInt ("origin"));
         if (rs.wasNull()) m_origin = null;
     }catch(SQLException e) {
       throw rethrow(e);
     }

  }

  /**
   * Binds all eight fields in column order, sending typed NULLs for null fields. On success the
   * fields become the stored key, so a later post or delete addresses this new row.
   */
  public boolean insert() {
    if( readOnly )
      return false;

    PreparedStatement cmd = null;

    if( dbConn == null )
      return false;

    try {
      //prepare insert
      if (insertSQLString==null) {
        StringBuffer sb = new StringBuffer(512);
        sb.append("INSERT INTO headerfilter ");
        sb.append(" (value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin) ");
        sb.append(" values(?, ?, ?, ?, ?, ?, ?, ?) ");
        insertSQLString = sb.toString();
      }
      
      cmd = dbConn.prepareStatement(insertSQLString);

      // fill the '?'
        if( m_value == null )
          cmd.setNull( 1, Types.VARCHAR );
        else
          cmd.setString( 1, m_value );
        if( m_profileid == null )
          cmd.setNull( 2, Types.INTEGER );
        else
          cmd.setInt( 2, m_profileid.intValue() );
        if( m_weight == null )
          cmd.setNull( 3, Types.INTEGER );
        else
          cmd.setInt( 3, m_weight.intValue() );
        // matchCase is bound as CHAR, while the other text column uses VARCHAR.
        if( m_matchCase == null )
          cmd.setNull( 4, Types.CHAR );
        else
          cmd.setString( 4, m_matchCase );
        if( m_headerPart == null )
          cmd.setNull( 5, Types.INTEGER );
        else
          cmd.setInt( 5, m_headerPart.intValue() );
        if( m_operator == null )
          cmd.setNull( 6, Types.INTEGER );
        else
          cmd.setInt( 6, m_operator.intValue() );
        if( m_lastUpdated == null )
          cmd.setNull( 7, Types.TIMESTAMP );
        else
          cmd.setTimestamp( 7, m_lastUpdated );
        if( m_origin == null )
          cmd.setNull( 8, Types.INTEGER );
        else
          cmd.setInt( 8, m_origin.intValue() );
      cmd.executeUpdate();
      cmd.close();
      valid = true;
      dirty = false;
      // From here on, post and delete will match this row by the key just inserted.
      org_m_value = m_value;
      org_m_profileid = m_profileid;
    } 
    catch(SQLException e) {
      throw rethrow(e);
    } 
    finally {
      try {
        if( cmd != null )
          cmd.close();
      } 
      catch( SQLException e2 ) {}
    }
  return true;
  }

  /**
   * Assigns all eight fields directly, without going through the setters, then runs the same
   * insert path.
   */
  public boolean insert(String pval_m_value, Integer pval_m_profileid, Integer pval_m_weight,   String pval_m_matchCase, Integer pval_m_headerPart, Integer pval_m_operator, Timestamp pval_m_lastUpdated, Integer pval_m_origin) {
    m_value = pval_m_value;
    m_profileid = pval_m_profileid;
    m_weight = pval_m_weight;
    m_matchCase = pval_m_matchCase;
    m_headerPart = pval_m_headerPart;
    m_operator = pval_m_operator;
    m_lastUpdated = pval_m_lastUpdated;
    m_origin = pval_m_origin;
    return insert();
  }
  
  /**
   * Writes all eight fields to the row found by the stored key: parameters 1 to 8 carry the new
   * values and 9 to 10 the old key. If no key was ever read or saved, those parameters are NULL,
   * and in standard SQL "= NULL" matches no row. True is returned whatever the update count.
   */
  public boolean post() {
    if( readOnly )
      return false;

    PreparedStatement cmd = null;

    //check if table is working with a database
    if( dbConn == null )
      return false;

    //prepare update if it does not already exist
    if(updateSQLString == null) {
        StringBuffer sb = new StringBuffer(512);
        sb.append("UPDATE headerfilter ");
        sb.append(" set "); 
        sb.append("value = ?, profileid = ?, weight = ?, matchCase = ?, headerPart = ?, operator = ?, lastUpdated = ?, origin = ? ");
        sb.append(" where "); 
        sb.append(" value = ? and profileid = ?");
        sb.append("  ");
        updateSQLString = sb.toString();
      }

    // perform the update
    try {
    cmd = dbConn.prepareStatement(updateSQLString);

     // fill the '?'
        if( m_value == null )
          cmd.setNull( 1, Types.VARCHAR );
        else
          cmd.setString( 1, m_value );
        if( m_profileid == null )
          cmd.setNull( 2, Types.INTEGER );
        else
          cmd.setInt( 2, m_profileid.intValue() );
        if( m_weight == null )
          cmd.setNull( 3, Types.INTEGER );
        else
          cmd.setInt( 3, m_weight.intValue() );
        if( m_matchCase == null )
          cmd.setNull( 4, Types.CHAR );
        else
          cmd.setString( 4, m_matchCase );
        if( m_headerPart == null )
          cmd.setNull( 5, Types.INTEGER );
        else
          cmd.setInt( 5, m_headerPart.intValue() );
        if( m_operator == null )
          cmd.setNull( 6, Types.INTEGER );
        else
          cmd.setInt( 6, m_operator.intValue() );
        if( m_lastUpdated == null )
          cmd.setNull( 7, Types.TIMESTAMP );
        else
          cmd.setTimestamp( 7, m_lastUpdated );
        if( m_origin == null )
          cmd.setNull( 8, Types.INTEGER );
        else
          cmd.setInt( 8, m_origin.intValue() );
        // The WHERE key comes from the org_ fields, not the current ones, so a changed key still
        // finds the old row.
        if( org_m_value == null )
          cmd.setNull( 9, Types.VARCHAR );
        else
          cmd.setString( 9, org_m_value );
        if( org_m_profileid == null )
          cmd.setNull( 10, Types.INTEGER );
        else
          cmd.setInt( 10, org_m_profileid.intValue() );

        //execute sql string
        cmd.executeUpdate();
        //close prepared statement
        cmd.close();
      } 
      catch(SQLException e) {
      throw rethrow(e);
      } 
      finally 
      {
      try {
        if( cmd != null )
          cmd.close();
      } 
      catch( SQLException e2 ) 
      {}
    }
    // Only after the update succeeds does the current key become the stored key.
    org_m_value = m_value;
    org_m_profileid = m_profileid;
    valid = true;
    dirty = false;
  return true;
  }  

  // throws a checked exception from a method that does not declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked and erased, so the original exception object is thrown as is.
    throw (T) thrown;
  }
}
