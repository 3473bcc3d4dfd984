/*
 * Loads rows of the blacklistedip table into an in-memory list of ExBlacklistedip objects and
 * walks that list with a cursor index. fetchAll runs the query, replaces the list and rewinds to
 * the first row. insert writes one row through a new ExBlacklistedip and appends it. first, last,
 * next and prev move curIndex, and getData returns the object under it. Until fetchAll or insert
 * has run, the list is null and every navigation method returns false.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoBlacklistedipCollection {


  protected Connection dbConn;
  /**
   * Null until the first fetchAll or successful insert; getCount relies on that to return -1.
   */
  protected Vector memoryCursor;
  protected int curIndex;
  protected final boolean isCursorStatic = true;

  public DaoBlacklistedipCollection( Connection conn) {
    dbConn = conn;
  }

  /**
   * Appends at the end without moving curIndex, so getData returns the same row as before the
   * insert.
   */
  public boolean insert(String ipaddress, Integer profileid, Timestamp lastUpdated, Integer origin) {
    ExBlacklistedip data = new ExBlacklistedip(dbConn);
    boolean inserted = data.insert(ipaddress, profileid, lastUpdated, origin);
    if (inserted) {
      if (memoryCursor == null)
        memoryCursor = new Vector(100, 100);
      memoryCursor.addElement(data);
      return true;
    }
    else
      return false;
  }

  public int fetchAll() {
    return fetchAll("");
  }

  /**
   * An empty or blank clause reads the whole table; the clause must not be null, since trim is
   * called on it.
   */
  public int fetchAll(String whereClause) {
    Statement stmt = null;
    ResultSet rs = null;
    String sql = "select ipaddress, profileid, lastUpdated, origin from blacklistedip";
    if (whereClause.trim().length() > 0)
      sql = sql + " where " + whereClause;

    try {
        stmt = dbConn.createStatement();
        rs = stmt.executeQuery(sql);
        // The list is replaced, so objects appended by earlier inserts are dropped from it.
        memoryCursor = new Vector(100, 100);
        ExBlacklistedip data;
        while (rs.next()) {
          data = new ExBlacklistedip(dbConn);
          data.fillFromResultSet(rs);
          memoryCursor.addElement(data);
        }

    } 
    catch (SQLException sqle) {
    	throw sneakyThrow(sqle);
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
        if (rs != null)
          rs.close();

      } catch (SQLException exx) {
      }
    }
    curIndex = 0;
    return memoryCursor.size();
  }

  public boolean first() {
    if (this.memoryCursor == null)
      return false;

    curIndex = 0;
    return true;

  }

  /**
   * Returns -1 before any fetch or insert, which lets callers tell that apart from a fetch that
   * found 0 rows.
   */
  public int getCount() {
    if (this.memoryCursor == null)
      return -1;
    else
      return memoryCursor.size();
  }

  /**
   * Returns null before any fetch or insert, and also when the list is empty.
   */
  public ExBlacklistedip getData() {
    if (this.memoryCursor == null || memoryCursor.isEmpty())
      return null;

    return (ExBlacklistedip) memoryCursor.elementAt(curIndex);
  }

  public boolean last() {
    if (this.memoryCursor == null)
      return false;

    curIndex = memoryCursor.size() - 1;
    return true;
  }

  /**
   * Stops at the last element: with 3 rows and curIndex 2, it returns false and stays at 2.
   */
  public boolean next() {
    if (this.memoryCursor == null)
      return false;

    if (curIndex < memoryCursor.size() - 1) {
      curIndex++;
      return true;
    }
    else
      return false;
  }

  public boolean prev() {
    if (this.memoryCursor == null)
      return false;

    if (curIndex > 0) {
      curIndex--;
      return true;
    }
    else
      return false;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
