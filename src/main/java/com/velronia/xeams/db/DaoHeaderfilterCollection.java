/*
 * Loads headerfilter rows into an in-memory list of ExHeaderfilter records and walks that list
 * with an index. fetchAll runs one select, with an optional restriction appended after WHERE. It
 * fills one record per row through fillFromResultSet and resets the index to the first entry.
 * first, last, next and prev move the index, and getData returns the record it points at. Until
 * fetchAll has run, the navigation methods return false and getCount returns -1.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * The DaoHeaderfilterCollection class acts as a collection of DaoHeaderfilter objects. 
 * @see DaoHeaderfilter
 */
public class DaoHeaderfilterCollection {

  /**
   * Null until the first fetchAll, and replaced by every later fetch.
   */
  protected Vector memoryCursor;
  protected int curIndex;
  protected Connection dbConn;
  protected final boolean isCursorStatic = true;

  public DaoHeaderfilterCollection(Connection conn) {
    dbConn = conn;
  }

  public boolean insert(String pval_m_value, Integer pval_m_profileid, Integer pval_m_weight,   String pval_m_matchCase, Integer pval_m_headerPart, Integer pval_m_operator, Timestamp pval_m_lastUpdated, Integer pval_m_origin) {
    ExHeaderfilter record = new ExHeaderfilter(dbConn);
    // A successful insert is added to the list only if one was already fetched, so the count grows
    // by one without a re-query.
    if( record.insert(pval_m_value, pval_m_profileid, pval_m_weight, pval_m_matchCase, pval_m_headerPart, pval_m_operator, pval_m_lastUpdated, pval_m_origin) ) {
      if( memoryCursor != null ) {
        memoryCursor.addElement(record);
      }
      return true;
    }
    return false;
  }

  public int fetchAll() {
 // An empty restriction adds no WHERE clause and loads the whole table.
 return fetchAll("");
  }

   public int fetchAll(String pRestriction) {
    Statement           stmt = null;
    ResultSet           rs   = null;


    String sql = "select value, profileid, weight, matchCase, headerPart, operator, lastUpdated, origin from headerfilter";

    // The restriction must not be null, since trim is called on it first.
    if(pRestriction.trim().length()>0) {
         sql += " where " + pRestriction;
        }
     
    try {
      stmt = dbConn.createStatement();
      rs = stmt.executeQuery( sql );
      // Created only after the query succeeds, so a failing fetch keeps the previous list.
      memoryCursor = new Vector(100,100);
      // read the fields
      while( rs.next() ) {
        ExHeaderfilter record = new ExHeaderfilter(dbConn);
        record.fillFromResultSet(rs);
        memoryCursor.addElement(record);
      }
    } 
    catch( SQLException e ) {
    throw rethrow(e);
    } 
    finally {
      try {
        if( stmt != null )
          stmt.close();
        if( rs != null )
          rs.close();
      } 
      catch( SQLException e2 ) {}
    }
    // Reached only on success.
    curIndex=0;
    return (memoryCursor.size());
 }

  

  public boolean first() {
  if( memoryCursor == null ) {
    return false;
    }
  curIndex=0;
  return true;
  }
  public int getCount() {
  if( memoryCursor == null ) {
    // -1 tells "never fetched" apart from an empty result, which gives 0.
    return -1;
    }
  return memoryCursor.size();
  }
  public ExHeaderfilter getData() {
  // Returns null when nothing is there, e.g. after a fetch with no rows the index is 0 and the
  // size is 0.
  if( memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size() ) {
    return null;
  }  
 return (ExHeaderfilter) memoryCursor.elementAt(curIndex);
  }
  public boolean last(){
  if( memoryCursor == null ) {
    return false;
  }

  // On an empty list this sets the index to -1, and getData then returns null.
  curIndex = memoryCursor.size()-1;
  return true;
  }
  public boolean next() {
  if( memoryCursor == null ) {
    return false;
    }
  // Stops at the last entry: with 3 records and the index at 2, next returns false and leaves the
  // index unchanged.
  if( curIndex < memoryCursor.size()-1 ){
    curIndex++;
    return true;
    }
  return false;
  }
  public boolean prev() {
  if( memoryCursor == null ) {
    return false;
    }
  if( curIndex > 0 ) {
    curIndex--;
    return true;
    }
  return false;
 }

  // throws a checked exception from a method that does not declare it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
