package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * In-memory cursor over rows of the HONEYPOTIP table
 *
 */
public class DaoHONEYPOTIPCollection {

  protected int curIndex;
  protected Connection dbConn;
  protected Vector memoryCursor;
  protected final boolean isCursorStatic = true;

  public DaoHONEYPOTIPCollection(Connection conn) {
    this.dbConn = conn;
  }

  /**
   * Adds the row to the cached list only when the database insert succeeds. The list exists only
   * after fetchAll has run.
   */
  public boolean insert(
   String IPADDRESS, String REASON, Integer SCORE, Timestamp LASTUPDATED, Integer PROFILEID) throws SQLException {
    ExHONEYPOTIP tbl = new ExHONEYPOTIP(dbConn);
    if(tbl.insert(
         IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID) == true){
      if(memoryCursor != null){ memoryCursor.addElement(tbl); }
      return true;
    }else{
      return false;
    }
  }

  /************************************************************
    * Fetches all records from the database and returns the number
    * of records fetched.
  */
   public int fetchAll(){
       return fetchAll( "" );
   }

   public int fetchAll(String whereClause){

     Statement stmt = null;
     ResultSet rs = null;

     String sSQL = "select HIP, IPADDRESS, REASON, SCORE, LASTUPDATED, PROFILEID from HONEYPOTIP";

     // An empty or blank clause selects all rows. Anything else is placed after "where" exactly as
     // given, and null fails at trim().
     if( whereClause.trim().length() > 0 ){
       sSQL = sSQL + " where " + whereClause;
     }

      try{
       stmt = dbConn.createStatement();
       rs = stmt.executeQuery(sSQL);
       // A fresh list replaces any earlier fetch. It holds 100 rows initially and grows in steps
       // of 100.
       memoryCursor = new Vector(100,100);
       while(rs.next()){
          ExHONEYPOTIP tbl = new ExHONEYPOTIP( dbConn );
          tbl.fillFromResultSet(rs);
          memoryCursor.addElement(tbl);
       }
      }catch(SQLException ex){ throw rethrow(ex); }finally{
        try{
           if( stmt != null ){ stmt.close(); }
           if( rs != null ){ rs.close(); }
        }catch(SQLException ex){}
      }
     // The cursor goes back to row 0. getData() on zero rows returns null.
     curIndex = 0;
     return memoryCursor.size();
   }

   /**
    * Returns to the first record in the collection
    *
    * @return true if successful. False if failed. False signifies
    * that the collection does not exist
    */

   public boolean first(){
      if(memoryCursor == null) return false;
         curIndex = 0;
      return true;
   }

  /**
   * Returns number of records in the collection
   *
   * @return integer value of the records collected in the collection.
   * A negative number signifies that the collection either does not exist
   */

   public int getCount(){
      if(memoryCursor == null) return -1;
      return memoryCursor.size();
   }

  /**
   * Returns the reference to the current object
   *
   * @return If successful, current table. Null otherwise.
   */

   public ExHONEYPOTIP getData(){
      if(memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size()) return null;
      return (ExHONEYPOTIP) memoryCursor.elementAt(curIndex);
   }

  /**
   * Positions to the last record of the collection
   *
   * @return true, if successful. False otherwise. False means that
   * the collection is not a valid collection
   */
   public boolean last(){
      if(memoryCursor == null) return false;
      // With zero rows this sets curIndex to -1.
      curIndex = memoryCursor.size() - 1;
      return true;
   }

  /**
   * Moves the cursor to the next record in the collection
   *
   * @return true, if successful, false otherwise. False may signify that
   * the cursor is already at the last record, or that the collection is not
   * a valid one
   */
   public boolean next(){
      if(memoryCursor == null) return false;
      // With zero rows the bound is -1, so next() returns false.
      if(curIndex < memoryCursor.size()-1) {
         curIndex++;
         return true;
      }else{
         return false;
      }
   }

   /**
   * Moves the cursors to the previous record
   *
   * @return true, if successful, false otherwise. False may signify that
   * the cursor is already at the first record, or that the collection is not
   * a valid one
   */

   public boolean prev(){
      if(memoryCursor == null) return false;
      if(curIndex > 0) {
         curIndex--;
        return true;
      }else{
        return false;
      }
   }

   /**
    * Rethrows a checked exception without declaring it
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      // Inference makes T RuntimeException, letting a checked exception pass undeclared. Callers
      // use "throw rethrow(ex)" so the compiler sees the branch end.
      throw (T) t;
   }

}
