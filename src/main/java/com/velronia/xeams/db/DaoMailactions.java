/*
 * Maps one mailactions row, keyed by the pair profileid and type, onto four fields, and reads,
 * inserts, updates or deletes that row through a JDBC Connection. fetchByPk loads a row through
 * fillFromResultSet, which copies both key columns into org_m_profileid and org_m_type. insert and
 * post store the fields and then move those copies to the current key, and post and delete find
 * the stored row by them, so a key changed through a setter can be saved with post. Setters mark
 * the object dirty, and a successful fetch, insert or post clears that flag. Each SQL text is
 * built inline on first use and cached per instance.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class DaoMailactions {

    /**
     * When null, each database method returns false without running anything.
     */
    protected Connection dbConn;


    protected boolean dirty;


    /**
     * True after a successful fetchByPk, insert or post; false after delete or a failed fetchByPk.
     */
    protected boolean valid;


    /**
     * Set only by the no-argument constructor; when true, delete, fetchByPk, insert and post
     * return false at once.
     */
    protected boolean readOnly;


    protected String selectSQLString = null;


    protected String insertSQLString = null;


    protected String updateSQLString = null;


    protected String deleteSQLString = null;


    protected Connection dbConnection = null;


    /* Database table Columns */
    protected Integer m_profileid, org_m_profileid;


    /* Database table Columns */
    protected String m_type, org_m_type;


    /* Database table Columns */
    protected String m_forwardTo;


    /* Database table Columns */
    protected Integer m_value;


    public DaoMailactions(Connection conn) {
        dbConn = conn;
        readOnly = false;
        dirty = false;
        valid = false;
    }


    public DaoMailactions() {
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
    public boolean isDirty() {
        return dirty;
    }


    /**
     *  Returns true if this DAO has been successfully initialized with the data
     * <br>
     *
     * @return    true if initialized
     */
    public boolean isValid() {
        return valid;
    }


    public Integer getM_profileid() {
        return m_profileid;
    }


    public String getM_type() {
        return m_type;
    }


    public String getM_forwardTo() {
        return m_forwardTo;
    }


    public Integer getM_value() {
        return m_value;
    }


    /**
     * Clears dirty without writing anything, so isDirty reports false even if the fields differ
     * from the stored row.
     */
    public void setClean() {
        dirty = false;
    }


    /**
     * Changes only the current key; org_m_profileid keeps the stored key until post or insert
     * succeeds.
     */
    public void setM_profileid( Integer m_profileid ) {
        this.m_profileid = m_profileid;
        dirty = true;
    }


    public void setM_type( String m_type ) {
        this.m_type = m_type;
        dirty = true;
    }


    public void setM_forwardTo( String m_forwardTo ) {
        this.m_forwardTo = m_forwardTo;
        dirty = true;
    }


    public void setM_value( Integer m_value ) {
        this.m_value = m_value;
        dirty = true;
    }


    /**
     * Deletes by the recorded key, falling back column by column to the current one, and returns
     * true once the DELETE has run; false comes only from the readOnly or null-connection guards.
     * valid turns false, but the fields and the recorded key stay.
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
            StringBuffer delete = new StringBuffer(512);
            delete.append("DELETE from mailactions ");
            delete.append(" where  profileid = ? and type = ?  ");
            deleteSQLString = delete.toString();
        }
        try {
            stmt = dbConn.prepareStatement(deleteSQLString);
            // A row that was read or saved is deleted by the key it was read or saved under, as
            // update does; a row built with the setters alone, by the key it holds.
            Integer profileid = org_m_profileid != null ? org_m_profileid : m_profileid;
            String type = org_m_type != null ? org_m_type : m_type;
            if (profileid == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, profileid.intValue());
            }
            if (type == null) {
                stmt.setNull(2, Types.CHAR);
            } else {
                stmt.setString(2, type);
            }
            // The deleted row count is not checked, so a key with no row still returns true.
            stmt.executeUpdate();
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
     * Binds the two arguments, which shadow the fields of the same names, so the fields change
     * only when a row is found. Unlike the other methods, this one lets the SQLException leave as
     * declared. A missing row returns false but still marks the object valid and clean with its
     * old values.
     */
    public boolean fetchByPk( Integer m_profileid, String m_type )
        throws SQLException {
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
            StringBuffer select = new StringBuffer(512);
            select.append("Select " +
                    "profileid, " +
                    "type, " +
                    "forwardTo, " +
                    "value");
            select.append(" from mailactions");
            select.append(" where  profileid = ? and type = ? ");
            selectSQLString = select.toString();
        }
        try {
            stmt = dbConn.prepareStatement(selectSQLString);
            if (m_profileid == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, m_profileid.intValue());
            }
            if (m_type == null) {
                stmt.setNull(2, Types.CHAR);
            } else {
                stmt.setString(2, m_type);
            }
            rs = stmt.executeQuery();
            if (rs.next() == false) {
                Exists = false;
            } else {
                // This record already exists
                fillFromResultSet(rs);
                Exists = true;
            }
        } catch (SQLException ex) {
            valid = false;
            dirty = false;
            throw ex;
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
     * Requires rs to be positioned on a row with the columns profileid, type, forwardTo and value.
     * Recording both key columns here is what lets a later post or delete find this row after the
     * key fields change; valid and dirty are left as they are.
     */
    public void fillFromResultSet(ResultSet rs) {
        try {
            m_profileid = rs.getInt("profileid");
            org_m_profileid = m_profileid;
            m_type = rs.getString("type");
            org_m_type = m_type;
            m_forwardTo = rs.getString("forwardTo");
            m_value = rs.getInt("value");
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        }
    }


    /**
     * Writes the four fields as a new row, binding nulls as SQL NULL, and then records the key.
     * Returns true on success and false only from the guards; on failure it throws the original
     * SQLException.
     */
    public boolean insert() {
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
                StringBuffer insert = new StringBuffer(512);
                insert.append("INSERT INTO mailactions ");
                insert.append(" (profileid, type, forwardTo, value) ");
                insert.append(" values(?, ?, ?, ?) ");
                insertSQLString = insert.toString();
            }
            stmt = dbConn.prepareStatement(insertSQLString);
            if (m_profileid == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, m_profileid.intValue());
            }
            if (m_type == null) {
                stmt.setNull(2, Types.CHAR);
            } else {
                stmt.setString(2, m_type);
            }
            if (m_forwardTo == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, m_forwardTo);
            }
            if (m_value == null) {
                stmt.setNull(4, Types.INTEGER);
            } else {
                stmt.setInt(4, m_value.intValue());
            }
            stmt.executeUpdate();
            stmt.close();
            success = true;
            valid = true;
            dirty = false;
            org_m_profileid = m_profileid;
            org_m_type = m_type;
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
     * Assigns all four fields directly, bypassing the setters so dirty is not set, and then runs
     * insert; the fields are overwritten even when insert returns false from a guard.
     */
    public boolean insert( Integer m_profileid, String m_type, String m_forwardTo, Integer m_value ) {
        this.m_profileid = m_profileid;
        this.m_type = m_type;
        this.m_forwardTo = m_forwardTo;
        this.m_value = m_value;
        return insert();
    }


    /**
     * Unlike delete, the where clause uses only the recorded key, so the object must first be read
     * by fetchByPk or saved by insert. With no recorded key, both parameters are bound as SQL
     * NULL, an equality that no row satisfies. Example: a row read as profileid 3 and type "A",
     * then given profileid 4, runs set profileid = 4 ... where profileid = 3 and type = 'A', and
     * then records 4 as the key. Returns true whenever the statement runs, whatever the row count.
     */
    public boolean post() {
        if (readOnly) {
            return false;
        }
        PreparedStatement stmt = null;
        boolean success = true;
        if (dbConn == null) {
            return false;
        }
        if (updateSQLString == null) {
            StringBuffer update = new StringBuffer(512);
            update.append("UPDATE mailactions ");
            update.append(" set profileid = ?, type = ?, forwardTo = ?, value = ? ");
            update.append(" where  profileid = ? and type = ?  ");
            updateSQLString = update.toString();
        }
        try {
            stmt = dbConn.prepareStatement(updateSQLString);
            if (m_profileid == null) {
                stmt.setNull(1, Types.INTEGER);
            } else {
                stmt.setInt(1, m_profileid.intValue());
            }
            if (m_type == null) {
                stmt.setNull(2, Types.CHAR);
            } else {
                stmt.setString(2, m_type);
            }
            if (m_forwardTo == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, m_forwardTo);
            }
            if (m_value == null) {
                stmt.setNull(4, Types.INTEGER);
            } else {
                stmt.setInt(4, m_value.intValue());
            }
            if (org_m_profileid == null) {
                stmt.setNull(5, Types.INTEGER);
            } else {
                stmt.setInt(5, org_m_profileid.intValue());
            }
            if (org_m_type == null) {
                stmt.setNull(6, Types.CHAR);
            } else {
                stmt.setString(6, org_m_type);
            }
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
        // Runs only after the statement succeeded, so a failed update never moves the recorded
        // key.
        org_m_profileid = m_profileid;
        org_m_type = m_type;
        valid = true;
        dirty = false;
        return success;
    }


    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast throws the exception unchanged, and the method never returns; the throw
        // at each call site tells the compiler that path ends.
        throw (T) thrown;
    }

}
