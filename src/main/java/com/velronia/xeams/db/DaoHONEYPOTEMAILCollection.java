package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * In-memory cursor over rows of the HONEYPOTEMAIL table
 *
 */
public class DaoHONEYPOTEMAILCollection {

  protected int curIndex;
  protected Connection dbConn;
  protected Vector memoryCursor;
  protected final boolean isCursorStatic = true;

  public DaoHONEYPOTEMAILCollection(Connection conn) {
    this.dbConn = conn;
  }

  /**
   * The row is added to the in-memory list only after the database insert succeeds. fetchAll must
   * have run first so the list exists.
   */
  public boolean insert(
   String EMAIL, Timestamp DATEADDED, Integer PROFILEID) throws SQLException {
    ExHONEYPOTEMAIL tbl = new ExHONEYPOTEMAIL(dbConn);
    if(tbl.insert(
         EMAIL, DATEADDED, PROFILEID) == true){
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

     String sSQL = "select HIP, EMAIL, DATEADDED, PROFILEID from HONEYPOTEMAIL";

     // A blank or whitespace-only clause fetches every row. Other text is appended verbatim after
     // "where", and a null clause fails at trim().
     if( whereClause.trim().length() > 0 ){
       sSQL = sSQL + " where " + whereClause;
     }

      try{
       stmt = dbConn.createStatement();
       rs = stmt.executeQuery(sSQL);
       // Each fetch replaces the earlier list. It starts with 100 slots and grows by 100.
       memoryCursor = new Vector(100,100);
       while(rs.next()){
          ExHONEYPOTEMAIL tbl = new ExHONEYPOTEMAIL( dbConn );
          tbl.fillFromResultSet(rs);
          memoryCursor.addElement(tbl);
       }
      }catch(SQLException ex){ throw rethrow(ex); }finally{
        try{
           if( stmt != null ){ stmt.close(); }
           if( rs != null ){ rs.close(); }
        }catch(SQLException ex){}
      }
     // The cursor restarts at row 0. With no rows, getData() would still read index 0.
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

   public ExHONEYPOTEMAIL getData(){
      if(memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size()) return null;
      return (ExHONEYPOTEMAIL) memoryCursor.elementAt(curIndex);
   }

  /**
   * Positions to the last record of the collection
   *
   * @return true, if successful. False otherwise. False means that
   * the collection is not a valid collection
   */
   public boolean last(){
      if(memoryCursor == null) return false;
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
      // On an empty list size()-1 is -1, so this returns false.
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
      // T is inferred as RuntimeException, so the checked exception escapes without a throws
      // clause. The return type lets callers write "throw rethrow(ex)".
      throw (T) t;
   }

}
