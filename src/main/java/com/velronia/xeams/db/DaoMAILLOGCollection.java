/*
 * Loads MAILLOG rows into an in-memory list of ExMAILLOG objects, one per row, each built on the
 * shared connection and filled by fillFromResultSet, and walks that list with a cursor index.
 * fetchAll replaces the list and resets the index to 0; first, last, next and prev move the index,
 * and getData returns the object at it. Before any fetchAll the list is null, so navigation
 * returns false, getCount returns -1 and getData returns null.
 */
package com.velronia.xeams.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Vector;

public class DaoMAILLOGCollection {

    /**
     * Position of the object getData returns; last on an empty list sets it to -1.
     */
    protected int curIndex;


    protected Connection dbConn;


    protected Vector memoryCursor;


    /**
     * Fixed at true, so every navigation method works on memoryCursor.
     */
    protected final boolean isCursorStatic = true;


    public DaoMAILLOGCollection(Connection conn) {
        dbConn = conn;
    }


    /**
     * Inserts through a fresh ExMAILLOG. When a list has already been fetched, that object is
     * appended to its end without moving the cursor; an insert made before any fetchAll is not
     * added to any list.
     */
    public boolean insert( Integer LCID, Timestamp DATEADDED, String SUBJECT, Integer SCORE, String SENDERIP, Integer DATASIZE, Integer PROFILEID, String MSGTYPE, String LOCALFILENAME, Integer PROCESSINGTIME ) {
        ExMAILLOG vo = new ExMAILLOG(dbConn);
        boolean success = vo.insert(LCID, DATEADDED, SUBJECT, SCORE, SENDERIP, DATASIZE, PROFILEID, MSGTYPE, LOCALFILENAME, PROCESSINGTIME);
        if (success) {
            if (memoryCursor != null) {
                memoryCursor.addElement(vo);
            }
            return true;
        }
        return false;
    }


    public int fetchAll() {
        return fetchAll("");
    }


    /**
     * The where text is appended verbatim after " where ", and blank or whitespace-only text
     * selects every row; for example, "SCORE > 5" gives "... from MAILLOG where SCORE > 5". Each
     * call discards the previous list, and where must not be null.
     */
    public int fetchAll( String where ) {
        Statement stmt = null;
        ResultSet rs = null;
        String selectSql = "select LCID, DATEADDED, SUBJECT, SCORE, SENDERIP, DATASIZE, PROFILEID, MSGTYPE, LOCALFILENAME, PROCESSINGTIME from MAILLOG";
        if (where.trim().length() > 0) {
            selectSql += (" where " + where);
        }
        try {
            stmt = dbConn.createStatement();
            rs = stmt.executeQuery(selectSql);
            if (isCursorStatic == true) {
                // Starts with room for 100 objects and grows by 100 at a time.
                memoryCursor = new Vector(100, 100);
                while (rs.next() == true) {
                    ExMAILLOG vo = new ExMAILLOG(dbConn);
                    vo.fillFromResultSet(rs);
                    memoryCursor.addElement(vo);
                }
            }
        } catch (SQLException ex) {
            throw sneakyThrow(ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
            } catch (SQLException ignore) { }
        }
        // Reached only when the query succeeded, so memoryCursor is set; an empty result returns 0
        // and leaves getData returning null.
        curIndex = 0;
        return memoryCursor.size();
    }


    public boolean first() {
        if (isCursorStatic != true) {
            return false;
        }
        if (memoryCursor == null) {
            return false;
        }
        curIndex = 0;
        return true;
    }


    public int getCount() {
        if (isCursorStatic != true) {
            return -1;
        }
        if (memoryCursor == null) {
            return -1;
        }
        return memoryCursor.size();
    }


    public ExMAILLOG getData() {
        if (isCursorStatic == true) {
            // The range check covers both the empty list and the -1 index that last leaves on an
            // empty list.
            if (memoryCursor == null || curIndex < 0 || curIndex >= memoryCursor.size()) {
                return null;
            }
            return (ExMAILLOG) memoryCursor.elementAt(curIndex);
        }
        return null;
    }


    public boolean last() {
        if (isCursorStatic != true) {
            return false;
        }
        if (memoryCursor == null) {
            return false;
        }
        curIndex = memoryCursor.size() - 1;
        return true;
    }


    public boolean next() {
        if (isCursorStatic != true) {
            return false;
        }
        // If this is a static cursor
        if (memoryCursor == null) {
            return false;
        }
        // Stops at the final element and returns false rather than moving past it; on an empty
        // list the index stays where it was.
        if (curIndex < memoryCursor.size() - 1) {
            curIndex++;
            return true;
        }
        return false;
    }


    public boolean prev() {
        if (isCursorStatic != true) {
            return false;
        }
        if (memoryCursor == null) {
            return false;
        }
        if (curIndex > 0) {
            curIndex--;
            return true;
        }
        return false;
    }


    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
