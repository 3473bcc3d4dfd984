/*
 * Maps one MAILLOG row, keyed by LCID, onto the ten column fields inherited from VOMAILLOG, and
 * reads, inserts, updates or deletes that row through a JDBC Connection. fetchByPk loads a row
 * through fillFromResultSet, which also records the key in org_LCID. insert and post store the
 * fields and then move org_LCID to the current LCID, and post and delete find the stored row by
 * org_LCID, falling back to LCID. The valid and dirty flags track whether the fields match a
 * stored row. Each SQL text is built once on first use and cached per instance, and SQL errors are
 * rethrown unwrapped through sneakyThrow.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

public class DaoMAILLOG extends VOMAILLOG {

    /**
     * Every statement runs on this connection; when it is null, each database method returns false
     * without touching the fields.
     */
    protected Connection dbConn;


    /**
     * Set true after a successful fetchByPk, insert or post, and false after delete or a failed
     * fetchByPk.
     */
    protected boolean valid;


    /**
     * Set only by the no-argument constructor; when true, delete, fetchByPk, insert and post
     * return false before doing anything.
     */
    protected boolean readOnly;



    /**
     * Holds getSelectString's text once the first fetchByPk has built it; the insert, update and
     * delete fields below cache their texts the same way for insert, post and delete.
     */
    protected String selectSQLString = null;


    protected String insertSQLString = null;


    protected String updateSQLString = null;


    protected String deleteSQLString = null;


    /**
     * Builds a writable instance whose fields stay unset, and valid stays false, until fetchByPk
     * or fillFromResultSet fills them or insert(...) assigns them.
     */
    public DaoMAILLOG(Connection conn) {
        dbConn = conn;
        readOnly = false;
        dirty = false;
        valid = false;
    }


    /**
     * Builds a read-only instance with no connection, usable only as a value holder, since every
     * database method returns false on it.
     */
    public DaoMAILLOG() {
        dbConn = null;
        readOnly = true;
        dirty = false;
        valid = false;
    }


    /**
     *  Returns true if any one of the variable in this VO have been modified
     * <br>
     *
     * @return    true if modified
     */
    @Override
    public boolean isDirty() {
        return dirty;
    }


    /**
     *  Returns true if this DAO has been successfully initialized with the data
     * <br>
     *  <br>
     *
     * @return    true if initialized
     */
    public boolean isValid() {
        return valid;
    }


    /**
     * Returns true once the DELETE has run and false only from the readOnly or null-connection
     * guards; a failing statement throws instead. valid turns false, but the fields and org_LCID
     * keep their values.
     */
    public boolean delete() {
        if (readOnly) {
            return false;
        }
        PreparedStatement stmt = null;
        boolean success = true;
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
            Integer keyLCID = (org_LCID != null) ? org_LCID : LCID;
            if (keyLCID == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, keyLCID.intValue());
            }
            // The affected row count is not checked, so deleting a key that has no row still
            // returns true.
            stmt.executeUpdate();
            // The finally block closes stmt a second time; closing an already closed JDBC
            // statement has no effect.
            stmt.close();
            success = true;
            valid = false;
        } catch (SQLException ex) {
            success = false;
            throw sneakyThrow(ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ignore) { }
        }
        return success;
    }


    /**
     * The parameter shadows the inherited LCID field, so the key bound below is the argument, and
     * the fields change only through fillFromResultSet when a row is found. A missing row returns
     * false but still marks the object valid and clean with its old field values.
     */
    public boolean fetchByPk( Integer LCID ) throws SQLException {
        if (readOnly) {
            return false;
        }
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean Exists = false;
        if (dbConn == null) {
            return false;
        }
        if (selectSQLString == null) {
            selectSQLString = getSelectString();
        }
        try {
            stmt = dbConn.prepareStatement(selectSQLString);
            if (LCID == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, LCID.intValue());
            }
            rs = stmt.executeQuery();
            // Only the first row of the result is copied into the fields.
            if (rs.next() == false) {
                Exists = false;
            } else {
                fillFromResultSet(rs);
                Exists = true;
            }
        } catch (SQLException ex) {
            // Both flags are cleared before the original SQLException leaves the method.
            valid = false;
            dirty = false;
            throw sneakyThrow(ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ignore) { }
        }
        valid = true;
        dirty = false;
        return Exists;
    }


    /**
     * Copies every column of the current row by label, so rs must already be positioned on a row;
     * any result set with these labels works, which is how DaoMAILLOGCollection.fetchAll fills its
     * objects. Setting org_LCID here makes a later post or delete target this row even if LCID is
     * changed first. valid and dirty are left untouched.
     */
    public void fillFromResultSet(ResultSet rs) {
        try {
            LCID = rs.getInt("LCID");
            org_LCID = LCID;
            DATEADDED = rs.getTimestamp("DATEADDED");
            SUBJECT = rs.getString("SUBJECT");
            // Nullable integer columns go through getNullableInt, so SQL NULL stays null rather
            // than becoming 0.
            SCORE = getNullableInt(rs, "SCORE");
            SENDERIP = rs.getString("SENDERIP");
            DATASIZE = getNullableInt(rs, "DATASIZE");
            PROFILEID = getNullableInt(rs, "PROFILEID");
            MSGTYPE = rs.getString("MSGTYPE");
            LOCALFILENAME = rs.getString("LOCALFILENAME");
            PROCESSINGTIME = getNullableInt(rs, "PROCESSINGTIME");
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }


    /**
     * The column order here does not affect binding, because fillFromResultSet reads by label;
     * only the single LCID placeholder is bound.
     */
    protected String getSelectString() {
        StringBuffer select = new StringBuffer(512);
        select.append("Select " +
                "LCID, " +
                "DATEADDED, " +
                "SUBJECT, " +
                "SCORE, " +
                "SENDERIP, " +
                "DATASIZE, " +
                "PROFILEID, " +
                "MSGTYPE, " +
                "LOCALFILENAME, " +
                "PROCESSINGTIME");
        select.append(" from MAILLOG");
        select.append(" where  LCID = ? ");
        return select.toString();
    }


    /**
     * The order of the column list fixes the parameter indices 1 to 10 that insert binds, with
     * LCID first and PROCESSINGTIME last.
     */
    protected String getInsertString() {
        StringBuffer insert = new StringBuffer(512);
        insert.append("INSERT INTO MAILLOG ");
        insert.append(" (LCID, DATEADDED, SUBJECT, SCORE, SENDERIP, DATASIZE, PROFILEID, MSGTYPE, LOCALFILENAME, PROCESSINGTIME) ");
        insert.append(" values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ");
        return insert.toString();
    }


    /**
     * Eleven placeholders: 1 to 10 take the new values in the same order as the insert, and 11
     * takes the key the row is found by, so setting a new LCID renames the row.
     */
    protected String getUpdateString() {
        StringBuffer update = new StringBuffer(512);
        update.append("UPDATE MAILLOG ");
        update.append(" set LCID = ? , DATEADDED = ? , SUBJECT = ? , SCORE = ? , SENDERIP = ? , DATASIZE = ? , PROFILEID = ? , MSGTYPE = ? , LOCALFILENAME = ? , PROCESSINGTIME = ?  ");
        update.append(" where  LCID = ?  ");
        return update.toString();
    }


    protected String getDeleteString() {
        StringBuffer delete = new StringBuffer(512);
        delete.append("DELETE from MAILLOG ");
        delete.append(" where  LCID = ?  ");
        return delete.toString();
    }


    /**
     * Writes all ten fields as a new row, binding each null field as SQL NULL with a type matching
     * its column. Returns true on success and false only from the readOnly or null-connection
     * guards; on failure it throws the original SQLException.
     */
    public boolean insert() throws SQLException {
        if (readOnly) {
            return false;
        }
        PreparedStatement stmt = null;
        boolean success = true;
        if (dbConn == null) {
            return false;
        }
        try {
            if (insertSQLString == null) {
                insertSQLString = getInsertString();
            }
            stmt = dbConn.prepareStatement(insertSQLString);
            if (LCID == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, LCID.intValue());
            }
            if (DATEADDED == null) {
                stmt.setNull(2, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(2, DATEADDED);
            }
            if (SUBJECT == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, SUBJECT);
            }
            if (SCORE == null) {
                stmt.setNull(4, Types.INTEGER);
            } else {
                stmt.setInt(4, SCORE.intValue());
            }
            if (SENDERIP == null) {
                stmt.setNull(5, Types.VARCHAR);
            } else {
                stmt.setString(5, SENDERIP);
            }
            if (DATASIZE == null) {
                stmt.setNull(6, Types.INTEGER);
            } else {
                stmt.setInt(6, DATASIZE.intValue());
            }
            if (PROFILEID == null) {
                stmt.setNull(7, Types.INTEGER);
            } else {
                stmt.setInt(7, PROFILEID.intValue());
            }
            // When null, MSGTYPE is the one string column bound with Types.CHAR; the other string
            // columns use VARCHAR.
            if (MSGTYPE == null) {
                stmt.setNull(8, Types.CHAR);
            } else {
                stmt.setString(8, MSGTYPE);
            }
            if (LOCALFILENAME == null) {
                stmt.setNull(9, Types.VARCHAR);
            } else {
                stmt.setString(9, LOCALFILENAME);
            }
            if (PROCESSINGTIME == null) {
                stmt.setNull(10, Types.INTEGER);
            } else {
                stmt.setInt(10, PROCESSINGTIME.intValue());
            }
            stmt.executeUpdate();
            stmt.close();
            success = true;
            valid = true;
            dirty = false;
            // Recording the inserted key makes a later post or delete address this row; for
            // example, after inserting LCID 42, post builds its where clause from 42.
            org_LCID = LCID;
        } catch (SQLException ex) {
            success = false;
            throw sneakyThrow(ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ignore) { }
        }
        return success;
    }


    @lombok.SneakyThrows
    public boolean insert( Integer LCID, Timestamp DATEADDED, String SUBJECT, Integer SCORE, String SENDERIP, Integer DATASIZE, Integer PROFILEID, String MSGTYPE, String LOCALFILENAME, Integer PROCESSINGTIME ) {
        this.LCID = LCID;
        this.DATEADDED = DATEADDED;
        this.SUBJECT = SUBJECT;
        this.SCORE = SCORE;
        this.SENDERIP = SENDERIP;
        this.DATASIZE = DATASIZE;
        this.PROFILEID = PROFILEID;
        this.MSGTYPE = MSGTYPE;
        this.LOCALFILENAME = LOCALFILENAME;
        this.PROCESSINGTIME = PROCESSINGTIME;
        return insert();
    }


    /**
     * Rewrites all ten columns of the row found by org_LCID, or by LCID when no key was recorded,
     * and then makes the new LCID the recorded key. Example: a row fetched with LCID 5 whose LCID
     * is then set to 9 runs UPDATE ... set LCID = 9 ... where LCID = 5, and leaves org_LCID at 9.
     */
    public boolean post() throws SQLException {
        if (readOnly) {
            return false;
        }
        PreparedStatement stmt = null;
        boolean success = true;
        if (dbConn == null) {
            return false;
        }
        if (updateSQLString == null) {
            updateSQLString = getUpdateString();
        }
        try {
            stmt = dbConn.prepareStatement(updateSQLString);
            if (LCID == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, LCID.intValue());
            }
            if (DATEADDED == null) {
                stmt.setNull(2, Types.TIMESTAMP);
            } else {
                stmt.setTimestamp(2, DATEADDED);
            }
            if (SUBJECT == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, SUBJECT);
            }
            if (SCORE == null) {
                stmt.setNull(4, Types.INTEGER);
            } else {
                stmt.setInt(4, SCORE.intValue());
            }
            if (SENDERIP == null) {
                stmt.setNull(5, Types.VARCHAR);
            } else {
                stmt.setString(5, SENDERIP);
            }
            if (DATASIZE == null) {
                stmt.setNull(6, Types.INTEGER);
            } else {
                stmt.setInt(6, DATASIZE.intValue());
            }
            if (PROFILEID == null) {
                stmt.setNull(7, Types.INTEGER);
            } else {
                stmt.setInt(7, PROFILEID.intValue());
            }
            if (MSGTYPE == null) {
                stmt.setNull(8, Types.CHAR);
            } else {
                stmt.setString(8, MSGTYPE);
            }
            if (LOCALFILENAME == null) {
                stmt.setNull(9, Types.VARCHAR);
            } else {
                stmt.setString(9, LOCALFILENAME);
            }
            if (PROCESSINGTIME == null) {
                stmt.setNull(10, Types.INTEGER);
            } else {
                stmt.setInt(10, PROCESSINGTIME.intValue());
            }
            Integer keyLCID = (org_LCID != null) ? org_LCID : LCID;
            if (keyLCID == null) {
                stmt.setNull(11, Types.INTEGER);
            } else {
                stmt.setInt(11, keyLCID.intValue());
            }
            // The update count is ignored, so a key that matches no row still returns true.
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException ex) {
            success = false;
            throw sneakyThrow(ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException ignore) { }
        }
        // These lines run only after the try block completes, because any SQLException has already
        // left the method, so a failed update never moves the recorded key.
        org_LCID = LCID;
        valid = true;
        dirty = false;
        return success;
    }


    // Reads an integer column, returning null when the column is SQL NULL
    private static Integer getNullableInt(ResultSet rs, String column) throws SQLException {
        // wasNull reports on the column read just before it, so it must follow getInt directly. A
        // NULL SCORE gives getInt 0 and wasNull true, hence null, while a stored 0 gives 0.
        int value = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(value);
    }


    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original exception is thrown unchanged. Callers
        // infer T as RuntimeException, which keeps checked exceptions out of their signatures. The
        // RuntimeException return type only lets them write throw sneakyThrow(ex) so the compiler
        // sees that path end; the method never returns.
        throw (T) thrown;
    }
}
