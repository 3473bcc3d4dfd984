/*
 * Maps one row of the bodyfilter table, keyed by value and profileid, to fields that can be read,
 * changed and written back. fetchByPk or fillFromResultSet loads a row, the setters change fields
 * and mark the object dirty, insert adds a new row, post rewrites an existing one and delete
 * removes one. The org_ copies of the two key fields remember the key a row was last loaded or
 * saved under, so post and delete still find the row after the setters change the key. Each SQL
 * text is built on first use and kept on the instance.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class DaoBodyfilter {
	/**
	 * When this is null, every database method returns false without touching the database.
	 */
	protected Connection dbConn;
	// This variable indicates if this object is dirty
	protected boolean dirty;
	// This indicates if the object is valid
	// That is, if it is fetched from the database.
	protected boolean valid;
	// this indicates if this object is meant to be
	// read-only. If it is read-only the DAO derived
	// from this object will not support insert, etc.
	protected boolean readOnly;

	/**
	 * fetchByPk, insert, post and delete each fill one of these on first use and reuse it on later
	 * calls on the same object.
	 */
	protected String selectSQLString = null;
	protected String insertSQLString = null;
	protected String updateSQLString = null;
	protected String deleteSQLString = null;
	protected java.sql.Connection dbConnection = null;

  protected String m_value;
  /**
   * org_m_value and org_m_profileid hold the key as last read or written; fillFromResultSet,
   * insert and post refresh them, and post and delete use them in their WHERE clause.
   */
  protected String org_m_value;
  protected Integer m_profileid;
  protected Integer org_m_profileid;
  protected Integer m_weight;
  protected String m_matchCase;
  protected String m_preprocessor;
  protected Integer m_operator;
  protected Timestamp m_lastUpdated;
  protected Integer m_origin;

  /**
   * With a connection, the object can read and write the table.
   */
  public DaoBodyfilter(Connection dbConn) {
    this.dbConn = dbConn;
    this.readOnly = false;
    dirty = false;
    valid = false;
  }

  /**
   * With no connection the object is read-only: fetchByPk, insert, post and delete all return
   * false at once, and the getters and setters are plain field access.
   */
  public DaoBodyfilter() {
    this.dbConn = null;
    this.readOnly = true;
    dirty = false;
    valid = false;
  }

  public boolean isDirty() {
    return dirty;
  }

  public boolean isValid() {
    return valid;
  }

  public String getM_value() {
    return m_value;
  }

  public Integer getM_profileid() {
    return m_profileid;
  }

  public Integer getM_weight() {
    return m_weight;
  }

  public String getM_matchCase() {
    return m_matchCase;
  }

  public String getM_preprocessor() {
    return m_preprocessor;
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
   * Clears only the flag; the field values and the database row stay as they are.
   */
  public void setClean() {
    dirty = false;
  }

  /**
   * Each setter changes memory only and sets dirty; nothing reaches the table until insert or
   * post.
   */
  public void setM_value(String s) {
    m_value = s;
    dirty = true;
  }

  public void setM_profileid(Integer i) {
    m_profileid = i;
    dirty = true;
  }

  public void setM_weight(Integer i) {
    m_weight = i;
    dirty = true;
  }

  public void setM_matchCase(String s) {
    m_matchCase = s;
    dirty = true;
  }

  public void setM_preprocessor(String s) {
    m_preprocessor = s;
    dirty = true;
  }

  public void setM_operator(Integer i) {
    m_operator = i;
    dirty = true;
  }

  public void setM_lastUpdated(Timestamp d) {
    m_lastUpdated = d;
    dirty = true;
  }

  public void setM_origin(Integer i) {
    m_origin = i;
    dirty = true;
  }

  /**
   * Returns true once the statement runs, whether or not a row matched the key; valid becomes
   * false while the fields keep their values.
   */
  public boolean delete() {
    if (readOnly)
      return false;

    PreparedStatement pStmt = null;
    if (this.dbConn == null)
      return false;

    if (this.deleteSQLString == null) {
      StringBuffer b = new StringBuffer(512);
              b.append("DELETE from bodyfilter ");
              b.append(" where  value = ? and profileid = ?  ");
      this.deleteSQLString = b.toString();
    }
    try {
      pStmt = this.dbConn.prepareStatement(deleteSQLString);

      // A row that was read or saved is deleted by the key it was read or saved under, as update
      // does; a row built with the setters alone, by the key it holds.
      String value = this.org_m_value != null ? this.org_m_value : this.m_value;
      Integer profileid = this.org_m_profileid != null ? this.org_m_profileid : this.m_profileid;
      if (value == null)
        pStmt.setNull(1, java.sql.Types.VARCHAR);
      else
        pStmt.setString(1, value);

      if (profileid == null)
        pStmt.setNull(2, java.sql.Types.INTEGER);
      else
        pStmt.setInt(2, profileid.intValue());

      pStmt.executeUpdate();
      pStmt.close();
      this.valid = false;

    } 
    catch (SQLException sqle) {
    	throw sneakyThrow(sqle);
    }
    finally {
      try {
        if (pStmt != null)
          pStmt.close();
      }
      catch (SQLException exx) {
      }
    }
    return true;
  }

  /**
   * Unlike the other methods, this one declares SQLException and rethrows it directly, after
   * marking the object invalid and clean.
   */
  public boolean fetchByPk(String p_value, Integer p_profileid) throws SQLException {
    if (readOnly)
      return false;

    PreparedStatement pStmt = null;
    ResultSet rs = null;
    boolean found = false;
    if (this.dbConn == null)
      return false;

    if (this.selectSQLString == null) {
      StringBuffer b = new StringBuffer(512);
              b.append("Select value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin");
              b.append(" from bodyfilter");
              b.append(" where  value = ? and profileid = ? ");
      this.selectSQLString = b.toString();
    }

    try {
      pStmt = this.dbConn.prepareStatement(selectSQLString);

      if (p_value == null)
        pStmt.setNull(1, java.sql.Types.VARCHAR);
      else
        pStmt.setString(1, p_value);

      if (p_profileid == null)
        pStmt.setNull(2, java.sql.Types.INTEGER);
      else
        pStmt.setInt(2, p_profileid.intValue());

      rs = pStmt.executeQuery();
      // Only the first row returned is loaded.
      if (rs.next()) {
        this.fillFromResultSet(rs);
        found = true;
      }
    } catch (SQLException sqle) {
      valid = false;
      this.dirty = false;
      throw sqle;
    }
    finally {
      try {
        if (rs != null)
          rs.close();
        if (pStmt != null)
          pStmt.close();
      }
      catch (SQLException exx) { }
    }
    // valid records whether the last lookup found a row; when none is found, the fields keep their
    // earlier values but valid is false.
    valid = found;
    this.dirty = false;
    return found;
  }

  /**
   * Reads the columns by name, so the query may list them in any order, and sets the org_ key
   * copies so a later post or delete targets this row. getInt returns 0 for SQL NULL, so a NULL
   * number column arrives as 0, not null. valid and dirty are left unchanged.
   */
  public void fillFromResultSet(ResultSet rs) {
    try {
      this.m_value = rs.getString("value");
      this.org_m_value = m_value;
      this.m_profileid = new Integer(rs.getInt("profileid"));
      this.org_m_profileid = m_profileid;
      this.m_weight = new Integer(rs.getInt("weight"));
      this.m_matchCase = rs.getString("matchCase");
      this.m_preprocessor = rs.getString("preprocessor");
      this.m_operator = new Integer(rs.getInt("operator"));
      this.m_lastUpdated = rs.getTimestamp("lastUpdated");
      this.m_origin = new Integer(rs.getInt("origin"));
    }
    catch (SQLException sqle) {
      throw sneakyThrow(sqle);
    }
  }

  /**
   * Writes all eight fields as a new row, binding each null field with setNull. On success the
   * object is valid and clean, and the org_ copies take the new key so a later post or delete
   * targets this row.
   */
  public boolean insert() {
    if (readOnly)
      return false;

    PreparedStatement pStmt = null;
    if (this.dbConn == null)
      return false;

    try {
      if (this.insertSQLString == null) {
        StringBuffer b = new StringBuffer(512);
                b.append("INSERT INTO bodyfilter ");
                b.append(" (value, profileid, weight, matchCase, preprocessor, operator, lastUpdated, origin) ");
                b.append(" values(?, ?, ?, ?, ?, ?, ?, ?) ");
        this.insertSQLString = b.toString();
      }

      pStmt = this.dbConn.prepareStatement(insertSQLString);

      if (this.m_value == null)
        pStmt.setNull(1, java.sql.Types.VARCHAR);
      else
        pStmt.setString(1, this.m_value);

      if (this.m_profileid == null)
        pStmt.setNull(2, java.sql.Types.INTEGER);
      else
        pStmt.setInt(2, this.m_profileid.intValue());

      if (this.m_weight == null)
        pStmt.setNull(3, java.sql.Types.INTEGER);
      else
        pStmt.setInt(3, this.m_weight.intValue());

      if (this.m_matchCase == null)
        pStmt.setNull(4, java.sql.Types.CHAR);
      else
        pStmt.setString(4, this.m_matchCase);

      if (this.m_preprocessor == null)
        pStmt.setNull(5, java.sql.Types.CHAR);
      else
        pStmt.setString(5, this.m_preprocessor);

      if (this.m_operator == null)
        pStmt.setNull(6, java.sql.Types.INTEGER);
      else
        pStmt.setInt(6, this.m_operator.intValue());

      if (this.m_lastUpdated == null)
        pStmt.setNull(7, java.sql.Types.TIMESTAMP);
      else
        pStmt.setTimestamp(7, this.m_lastUpdated);

      if (this.m_origin == null)
        pStmt.setNull(8, java.sql.Types.INTEGER);
      else
        pStmt.setInt(8, this.m_origin.intValue());


      pStmt.executeUpdate();
      pStmt.close();
      this.valid = true;
      this.dirty = false;
      this.org_m_value = this.m_value;
      this.org_m_profileid = this.m_profileid;
    }
    catch (SQLException sqle) {
    	throw sneakyThrow(sqle);
    }
    finally {
      try {
        if (pStmt != null)
          pStmt.close();
      }
      catch (SQLException exx) {}
    }
    return true;
  }

  /**
   * The fields are overwritten without setting dirty, and insert leaves dirty false on success. On
   * a read-only object the fields are still overwritten, but nothing is written and false is
   * returned.
   */
  public boolean insert(String p_value, Integer p_profileid, Integer p_weight, String p_matchCase, String p_preprocessor, Integer p_operator, Timestamp p_lastUpdated, Integer p_origin) {
    this.m_value = p_value;
    this.m_profileid = p_profileid;
    this.m_weight = p_weight;
    this.m_matchCase = p_matchCase;
    this.m_preprocessor = p_preprocessor;
    this.m_operator = p_operator;
    this.m_lastUpdated = p_lastUpdated;
    this.m_origin = p_origin;

    return this.insert();
  }

  /**
   * The SET list takes the current fields and the WHERE clause takes the org_ key, so changing the
   * key renames the row. Example: a row loaded with value "a" and profileid 3, then changed with
   * setM_value("b"), is updated where value = "a" and profileid = 3, and afterwards org_m_value is
   * "b". Returns true whatever number of rows the update reports.
   */
  public boolean post() {
    if (readOnly)
      return false;

    PreparedStatement pStmt = null;
    if (this.dbConn == null)
      return false;

    if (this.updateSQLString == null) {
      StringBuffer b = new StringBuffer(512);
              b.append("UPDATE bodyfilter ");
              b.append(" set value = ?, profileid = ?, weight = ?, matchCase = ?, preprocessor = ?, operator = ?, lastUpdated = ?, origin = ? ");
              b.append(" where  value = ? and profileid = ?  ");
      this.updateSQLString = b.toString();
    }

    try {
      pStmt = this.dbConn.prepareStatement(updateSQLString);

      if (this.m_value == null)
        pStmt.setNull(1, java.sql.Types.VARCHAR);
      else
        pStmt.setString(1, this.m_value);

      if (this.m_profileid == null)
        pStmt.setNull(2, java.sql.Types.INTEGER);
      else
        pStmt.setInt(2, this.m_profileid.intValue());

      if (this.m_weight == null)
        pStmt.setNull(3, java.sql.Types.INTEGER);
      else
        pStmt.setInt(3, this.m_weight.intValue());

      if (this.m_matchCase == null)
        pStmt.setNull(4, java.sql.Types.CHAR);
      else
        pStmt.setString(4, this.m_matchCase);

      if (this.m_preprocessor == null)
        pStmt.setNull(5, java.sql.Types.CHAR);
      else
        pStmt.setString(5, this.m_preprocessor);

      if (this.m_operator == null)
        pStmt.setNull(6, java.sql.Types.INTEGER);
      else
        pStmt.setInt(6, this.m_operator.intValue());

      if (this.m_lastUpdated == null)
        pStmt.setNull(7, java.sql.Types.TIMESTAMP);
      else
        pStmt.setTimestamp(7, this.m_lastUpdated);

      if (this.m_origin == null)
        pStmt.setNull(8, java.sql.Types.INTEGER);
      else
        pStmt.setInt(8, this.m_origin.intValue());


      // An object never loaded or inserted has null org_ copies, so NULL is bound here; in
      // standard SQL, value = NULL is true for no row, so such an update changes nothing.
      if (this.org_m_value == null)
        pStmt.setNull(9, java.sql.Types.VARCHAR);
      else
        pStmt.setString(9, this.org_m_value);

      if (this.org_m_profileid == null)
        pStmt.setNull(10, java.sql.Types.INTEGER);
      else
        pStmt.setInt(10, this.org_m_profileid.intValue());

      pStmt.executeUpdate();
      pStmt.close();
    }
    catch (SQLException sqle) {
    	throw sneakyThrow(sqle);
    } 
    finally {
      try {
        if (pStmt != null)
          pStmt.close();
      } catch (SQLException exx) {}
    }
    // The key just written becomes the original, so the next post or delete uses it.
    this.org_m_value = this.m_value;
    this.org_m_profileid = this.m_profileid;
    valid = true;
    this.dirty = false;
    return true;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets the compiler infer T as an unchecked type at each call, so the
    // SQLException itself propagates. The declared return value is never produced; it only lets
    // callers write throw sneakyThrow(...).
    throw (T) thrown;
  }
}
