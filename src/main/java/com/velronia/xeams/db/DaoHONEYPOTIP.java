package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

/**
 * One HONEYPOTIP row bound to a connection. Each SQL string is built on first use and reused for
 * the life of the instance.
 */
public class DaoHONEYPOTIP extends VOHONEYPOTIP{

  protected Connection dbConn; // Reference to database connection
  protected boolean valid; // Is the data retrieved valid?
  protected boolean readOnly; // need to open in readonly mode?

  protected String selectSQLString = null;
  protected String insertSQLString = null;
  protected String updateSQLString = null;
  protected String deleteSQLString = null;

  /************************************************************
  * parameterized constructor
  *
  * @param conn Connection
  *
  */
  public DaoHONEYPOTIP(Connection conn){
    super();
    dbConn = conn;
    readOnly = false;
    dirty = false;
    valid = false;
  }

  /************************************************************
  * default constructor
  */
  public DaoHONEYPOTIP(){
    super();
    dbConn = null;
    // Without a connection the record is read-only, so delete, fetchByPk, insert and post all
    // return false without touching the database.
    readOnly = true;
    dirty = false;
    valid = false;
  }

  /************************************************************
  * Checks whether the current record has been modified
  *
  * @return boolean true, false
  *
  */
  @Override
  public boolean isDirty(){
    return dirty;
  }

  /************************************************************
  * Checks whether data fetched from the database is valid or not.
  *
  * @return boolean true, false
  *
  */

  public boolean isValid(){
    return valid;
  }

  /************************************************************
  * Deletes the record from the database.
  *
  * @return boolean true, data deleted successfully
  *
  */
  public boolean delete(){
    if(readOnly) return false;
    PreparedStatement sStmnt = null;
    if( dbConn == null ){
     return false;
    }
    if(deleteSQLString == null){
     deleteSQLString = getDeleteString();
    }

    try{
      sStmnt = dbConn.prepareStatement(deleteSQLString);
      // A row that was read or saved is deleted by the key it was read or saved under, as update
      // does; a row built with the setters alone, by the key it holds.
      Integer hip = org_HIP != null ? org_HIP : HIP;
      if(hip == null){
         sStmnt.setNull(1, java.sql.Types.INTEGER);
      }else{
        sStmnt.setInt(1, hip.intValue());
      }
      // The update count is ignored, so true is returned whether or not a row with this key
      // existed.
      sStmnt.executeUpdate();
      sStmnt.close();
      valid = false;
    }catch(SQLException ex){ throw rethrow(ex); }finally{
      try{
        if( sStmnt != null ){ sStmnt.close(); }
      }catch(SQLException ex){}
    }
    return true;
  }

  /************************************************************
  * Fetches a table row from the database
  *
  * @return boolean true, data retrieved successfully
  * @param primKey value of the primary key
  */
  public boolean fetchByPk(Integer primKey) throws SQLException{
    if(readOnly) return false;
    PreparedStatement sStmnt = null;
    ResultSet rs = null;
    boolean result = false;

    if( dbConn == null ){
      return false;
    }
    if(selectSQLString == null){
      selectSQLString = getSelectString();
    }

    try{
       sStmnt = dbConn.prepareStatement(selectSQLString);

       if(primKey == null){
         sStmnt.setNull(1, java.sql.Types.INTEGER);
       }else{
         sStmnt.setInt(1, primKey.intValue());
       }
       rs = sStmnt.executeQuery();
       if(rs.next()){
         fillFromResultSet(rs);
         result = true;
       }
    }catch(SQLException ex){
        // A failed query leaves the record neither dirty nor valid before the exception
        // propagates.
        dirty = false;
        valid = false;
        throw ex;
    }finally{
      try{
         if( rs != null ){ rs.close(); }
         if( sStmnt != null ){ sStmnt.close(); }
      }catch(SQLException ex){}
    }
    // valid becomes true whenever the query runs, even when no row matched; only the return value
    // says whether a row was found.
    dirty = false;
    valid = true;
    return result;
  }


  /************************************************************
  * Copies the ResultSet elements to instance variables
  *
  * @param rs ResultSet Database result set corresponding to the record
  */
   public void fillFromResultSet(ResultSet rs){
    try{
    // getInt returns 0 for SQL NULL, so a null numeric column becomes 0 here, not null.
    HIP = new Integer(rs.getInt("HIP"));
    // org_HIP keeps the key as loaded; post() uses it to locate the row.
    org_HIP = HIP;
    IPADDRESS = rs.getString("IPADDRESS");
    REASON = rs.getString("REASON");
    SCORE = new Integer(rs.getInt("SCORE"));
    LASTUPDATED = rs.getTimestamp("LASTUPDATED");
    PROFILEID = new Integer(rs.getInt("PROFILEID"));
    }catch(SQLException ex){ throw rethrow(ex); }
   }

  /************************************************************
  * Builds the String that contains the select statement.
  *
  * @return String SQL select statement
  */
  protected String getSelectString(){
    StringBuffer sSQL = new StringBuffer(512);
    sSQL.append("Select HIP, IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID");
    sSQL.append(" from HONEYPOTIP");
    sSQL.append(" where ");
    sSQL.append(" HIP = ? ");
    return(sSQL.toString());
  }

  /************************************************************
  * Builds the String that contains the insert statement.
  *
  * @return String SQL insert statement
  */
  protected String getInsertString(){
    StringBuffer sSQL = new StringBuffer(512);
    sSQL.append("INSERT INTO HONEYPOTIP ");
    sSQL.append(" (IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID) ");
    sSQL.append(" values(?, ?, ?, ?, ?) ");
    return(sSQL.toString());
  }

  /************************************************************
  * Builds the String that contains the update statement.
  *
  * @return String SQL update statement
  */
  protected String getUpdateString(){
    StringBuffer sSQL = new StringBuffer(512);
    sSQL.append("UPDATE HONEYPOTIP ");
    sSQL.append(" set IPADDRESS = ? , REASON = ? , SCORE = ? , LASTUPDATED = ? , PROFILEID = ?  ");
    sSQL.append(" where ");
    sSQL.append(" HIP = ?  ");
    return(sSQL.toString());
  }


  /************************************************************
  * Builds the String that contains the delete statement.
  *
  * @return String SQL delete statement
  */
  protected String getDeleteString(){
    StringBuffer sSQL = new StringBuffer(512);
    sSQL.append("DELETE from HONEYPOTIP ");
    sSQL.append(" where ");
    sSQL.append(" HIP = ?  ");
    return(sSQL.toString());
  }


  /************************************************************
  * Inserts a new record built from the data members
  * in the database table.
  *
  * @return boolean true, data inserted successfully
  */
   public boolean insert() throws SQLException{
    if(readOnly) return false;
    PreparedStatement sStmnt = null;

    if( dbConn == null ){
      return false;
    }
    try{
      // Auto-commit is off so the insert and the max(HIP) read-back run in one transaction and are
      // committed together below.
      dbConn.setAutoCommit(false);

      if(insertSQLString == null){
       insertSQLString = getInsertString();
      }
      sStmnt = dbConn.prepareStatement(insertSQLString, Statement.RETURN_GENERATED_KEYS);
      if(IPADDRESS == null){
         sStmnt.setNull(1, java.sql.Types.VARCHAR);
      }else{
         sStmnt.setString(1, IPADDRESS);
      }
      if(REASON == null){
         sStmnt.setNull(2, java.sql.Types.VARCHAR);
      }else{
         sStmnt.setString(2, REASON);
      }
      if(SCORE == null){
         sStmnt.setNull(3, java.sql.Types.INTEGER);
      }else{
         sStmnt.setInt(3, SCORE.intValue());
      }
      if(LASTUPDATED == null){
         sStmnt.setNull(4, java.sql.Types.TIMESTAMP);
      }else{
         sStmnt.setTimestamp(4, LASTUPDATED);
      }
      if(PROFILEID == null){
         sStmnt.setNull(5, java.sql.Types.INTEGER);
      }else{
         sStmnt.setInt(5, PROFILEID.intValue());
      }
      sStmnt.executeUpdate();
      valid = true;
      dirty = false;
      // The new key is the one generated for this insert, read before the commit; org_HIP is
      // then set to match.
      ResultSet rs = sStmnt.getGeneratedKeys();
      try{
        if(rs.next()){
          HIP = new Integer(rs.getInt(1));
        }
      }finally{
        rs.close();
      }
      sStmnt.close();
      org_HIP = HIP;
      dbConn.commit();
      dbConn.setAutoCommit(true);
    }catch(SQLException ex){
      // Any failure rolls back the insert and turns auto-commit back on before the exception
      // propagates.
      dbConn.rollback();
      dbConn.setAutoCommit(true);
      throw ex;
    }finally{
      try{
        if( sStmnt != null ){ sStmnt.close(); }
      }catch(SQLException ex){}
    }
    return true;
  }


  /************************************************************
  * Populates the data members from the parameters and inserts a new record
  * in the database table.
  *
  * @return boolean true, data inserted successfully
  */

  public boolean insert(String IPADDRESS, String REASON, Integer SCORE, Timestamp LASTUPDATED, Integer PROFILEID) throws SQLException{
    // The fields are overwritten before the insert runs, so they keep the new values even if it
    // fails or returns false.
    this.IPADDRESS = IPADDRESS;
    this.REASON = REASON;
    this.SCORE = SCORE;
    this.LASTUPDATED = LASTUPDATED;
    this.PROFILEID = PROFILEID;
    return insert();
  }


  /************************************************************
  * Updates the modified changes to the database
  *
  * @return boolean true, data modified successfully
  */
  public boolean post(){

    if(readOnly) return false;
    PreparedStatement sStmnt = null;
    if( dbConn == null ){
     return false;
    }

    if(updateSQLString == null){
      updateSQLString = getUpdateString();
    }

    try{
      sStmnt = dbConn.prepareStatement(updateSQLString);
      if(IPADDRESS == null){
         sStmnt.setNull(1, java.sql.Types.VARCHAR);
      }else{
         sStmnt.setString(1, IPADDRESS);
      }
      if(REASON == null){
         sStmnt.setNull(2, java.sql.Types.VARCHAR);
      }else{
         sStmnt.setString(2, REASON);
      }
      if(SCORE == null){
         sStmnt.setNull(3, java.sql.Types.INTEGER);
      }else{
         sStmnt.setInt(3, SCORE.intValue());
      }
      if(LASTUPDATED == null){
         sStmnt.setNull(4, java.sql.Types.TIMESTAMP);
      }else{
         sStmnt.setTimestamp(4, LASTUPDATED);
      }
      if(PROFILEID == null){
         sStmnt.setNull(5, java.sql.Types.INTEGER);
      }else{
         sStmnt.setInt(5, PROFILEID.intValue());
      }
      if(org_HIP == null){
         sStmnt.setNull(6, java.sql.Types.INTEGER);
      }else{
        // The row is located by org_HIP, the key as last loaded, inserted or posted. HIP is not
        // among the updated columns.
        sStmnt.setInt(6, org_HIP.intValue());
      }
      sStmnt.executeUpdate();
      sStmnt.close();
    }catch(SQLException ex){ throw rethrow(ex); }finally{
      try{
        if( sStmnt != null ){ sStmnt.close(); }
      }catch(SQLException ex){}
    }
    // After a successful update the remembered key follows HIP.
    org_HIP = HIP;
    valid = true;
    dirty = false;
    return true;
  }

  /**
   * Rethrows a checked exception without declaring it
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    // T is inferred as RuntimeException at the call site, so a checked SQLException escapes
    // undeclared. The return type only lets callers write "throw rethrow(ex)".
    throw (T) t;
  }

}
