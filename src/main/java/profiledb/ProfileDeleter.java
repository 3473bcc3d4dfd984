package profiledb;

import com.velronia.commons.exception.VelroniaException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Deletes the rules of the profiles whose PROFILE row is gone from the database.
 */
public class ProfileDeleter {

	private static final String[] RULE_TABLES = { "ATTACHMENTFILTER", "BLACKLISTEDDOMAINS", "BLACKLISTEDIP", "BODYFILTER",
			"CUSTOMFILTER", "HEADERFILTER", "MAILACTIONS", "RBLSERVER", "SENDERFILTER", "SUBJECTFILTER", "WHITELISTEDIP" };

	private Connection connection;

	public ProfileDeleter(Connection connection) {
		this.connection = connection;
	}

	public void delete() throws VelroniaException {
		try {
			Statement s = connection.createStatement();
			try {
				for (String table : RULE_TABLES) {
					s.executeUpdate("delete from " + table + " where PROFILEID not in (select PROFILEID from PROFILE)");
				}
			} finally {
				s.close();
			}
		} catch (SQLException e) {
			throw new VelroniaException("Could not delete the rules of deleted profiles", e);
		}
	}
}
