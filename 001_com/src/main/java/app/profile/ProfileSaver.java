package app.profile;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.db.HeaderRuleDao;
import com.velronia.xeams.db.HeaderRuleRecord;
import com.velronia.xeams.db.MailActionRecord;
import com.velronia.xeams.db.MailActionDao;
import com.velronia.xeams.db.ProfileLookupDao;
import com.velronia.xeams.db.ProfileRecord;
import com.velronia.xeams.db.RblServerDao;
import com.velronia.xeams.db.RblServerRecord;
import com.velronia.xeams.db.SenderRuleDao;
import com.velronia.xeams.db.SenderFilterEntry;
import com.velronia.xeams.db.SubjectFilterEntry;
import com.velronia.xeams.db.SubjectRuleDao;
import com.velronia.xeams.db.WhiteIpDao;
import com.velronia.xeams.db.AttachmentRuleDao;
import com.velronia.xeams.db.AttachmentRuleRecord;
import com.velronia.xeams.db.BlackDomainDao;
import com.velronia.xeams.db.BlackDomainRecord;
import com.velronia.xeams.db.BlackIpDao;
import com.velronia.xeams.db.BlackIpRecord;
import com.velronia.xeams.db.BodyFilterDao;
import com.velronia.xeams.db.BodyFilterRecord;
import com.velronia.xeams.db.CustomRuleDao;
import com.velronia.xeams.db.CustomRuleRecord;
import com.velronia.xeams.db.WhiteIpRecord;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.ActionSettings;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.Profile;
import com.velronia.xeams.rulesengine.RblServer;
import com.velronia.xeams.rulesengine.SenderFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import pool.ConnectionPool;
import profiledb.ProfileDeleter;
import profiledb.ProfileInitializer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

/**
 * Loads and saves profiles and their rules in the database.
 */
public final class ProfileSaver implements ProfileStorage {

	static {
		// Initialize the connection pool
		if (AppConfig.getInstance().isDbUsedForPersistence()) {
			// The pool is created once, when the class loads, and only if the configuration turns
			// on database persistence.
			try {
				ConnectionPool.initialize(AppConfig.getInstance().getDbUrl(),
						AppConfig.getInstance().getUserId(),
						AppConfig.getInstance().getPassword(),
						AppConfig.getInstance().getJdbcClassName(), 1, 1);
			} catch (ClassNotFoundException exp) {
				LoggingFW.log(
						40000,
						"com.velronia.xeams.util",
						"JDBC Driver's Class not found. Will not be able to use database for persistence. "
								+ exp.getMessage());
				// Persistence is switched off so the rest of the program sees the database as
				// unusable after the driver failed to load.
				AppConfig.getInstance().setDbUsedForPersistence(false);
			} catch (SQLException e) {
				LoggingFW
						.log(40000,
								"com.velronia.xeams.util",
								"Database connection error: "
										+ e.getMessage()
										+ ". Will not be able to use database for persistence");
				// The same happens after a connection failure: the class still loads, but
				// persistence is switched off.
				AppConfig.getInstance().setDbUsedForPersistence(false);
			}
		}
	}

	/**
	 * Loads all attachment rules for the specified profile and adds then to the profile
	 * 
	 * @param profile
	 *            Profile to which attachment rules will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadAttachmentRules(Profile profile, Connection connection) {
		AttachmentRuleDao dao = new AttachmentRuleDao(connection);
		try {
			int total = 0;

			// query returns the number of matching rows. Zero is not an error, because a profile
			// may have no attachment rules. Rows are added to the profile in value order.
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by value")) == 0) {
				LoggingFW.log(10000, this,
						"No attachment rule found for profile ID: "
								+ profile.getProfileId());
				return true;
			}

			// The do-while calls next() before hasNext(). This works only because the zero-row
			// case has already returned.
			do {
				AttachmentRuleRecord record = dao.next();
				AttachmentFilter attachmentFilter = new AttachmentFilter();
				// Only the string "1" means true. Any other stored value loads as false.
				attachmentFilter.setMatchCase(record.getMatchCase().equals("1"));
				attachmentFilter.setOperator(record.getOperator().intValue());
				attachmentFilter.setValue(record.getValue());
				attachmentFilter.setWeight(record.getWeight().intValue());
				attachmentFilter.setLastModified(record.getLastModified()
						.getTime());
				attachmentFilter.setOrder(record.getOrder().intValue());
				// The maximum size is not stored in the attachment rule table, so every loaded
				// attachment filter starts with 0.
				attachmentFilter.setMaxSize(0L);
				profile.addFilter(1, attachmentFilter);

			} while (dao.hasNext());

			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all black listed domains for the specified profile and adds them to the
	 * profile.
	 * 
	 * @param profile
	 *            Profile to which black domains for the specified ID will be added.
	 * @return True if the operation was successful or false if an error occurred.
	 */
	private boolean loadBlackDomains(Profile profile, Connection connection) {
		BlackDomainDao dao = new BlackDomainDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by domainName")) == 0) {
				LoggingFW.log(10000, this,
						"No black listed domains found for profile ID: "
								+ profile.getProfileId());
				return true;
			}

			do {
				BlackDomainRecord record = dao.next();
				// Black domains are added as plain strings, one per row, in domain name order.
				profile.addFilter(11,
						record.getDomain());
			} while (dao.hasNext());

			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all black listed IPs for the specified profile and adds them to the profile.
	 * 
	 * @param profile
	 *            Profile to which black IPs for the specified ID will be added.
	 * @return True if the operation was successful or false if an error occurred.
	 */
	private boolean loadBlackIps(Profile profile, Connection connection) {
		BlackIpDao dao = new BlackIpDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by ipaddress")) == 0) {
				LoggingFW.log(10000, this,
						"No black listed IPs found for profile ID: "
								+ profile.getProfileId());
				return true;

			}

			do {
				BlackIpRecord record = dao.next();
				// Black IPs are added as plain strings, one per row, in address order.
				profile.addFilter(10, record.getIpAddress());
			} while (dao.hasNext());

			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all body filters for the specified profile and adds then to the profile
	 * 
	 * @param profile
	 *            Profile to which body filters will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadBodyFilters(Profile profile, Connection connection) {
		BodyFilterDao dao = new BodyFilterDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by value")) == 0) {
				LoggingFW.log(30000, this,
						"No body filters found for ID: " + profile.getProfileId());
				return true;
			}

			do {
				BodyFilterRecord record = dao.next();
				BodyFilter bodyFilter = new BodyFilter();
				bodyFilter.setMatchCase(record.getMatchCase().equals("1"));
				bodyFilter.setOperator(record.getOperator().intValue());
				bodyFilter.setPreProcessor(record.getPreProcessor().equals("1"));
				bodyFilter.setValue(record.getValue());
				bodyFilter.setWeight(record.getWeight().intValue());
				bodyFilter.setLastModified(record.getLastModified().getTime());
				bodyFilter.setOrder(record.getOrder().intValue());
				profile.addFilter(2, bodyFilter);

			} while (dao.hasNext());

			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all custom rules for the specified profile and adds them to the profile.
	 * Classes that cannot be instantiated or are not custom filters are skipped.
	 * 
	 * @param profile
	 *            Profile to which the loaded custom rules will be added.
	 * @return True if the operation was successful or false if an error occurred.
	 */
	private boolean loadCustomRules(Profile profile, Connection connection) {
		CustomRuleDao dao = new CustomRuleDao(connection);
		try {
			int total;
			// Custom rules are read in class name order, and that is the order they are added to
			// the profile.
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by classname")) == 0) {
				LoggingFW.log(10000, this,
						"No custom rule found for profile id: " + profile.getProfileId());
				return true;
			}

			do {
				CustomRuleRecord record = dao.next();
				String className = record.getClassName();
				CustomFilter customFilter = null;
				try {
					// The class name comes from the database and is instantiated by reflection, so
					// the class needs a public no-argument constructor. A row whose class is not a
					// CustomFilter is dropped without a log entry. A class that cannot be found or
					// created is logged, and the loop moves to the next row, so one bad row does
					// not fail the whole load.
					Object obj = Class.forName(className).newInstance();
					if (obj instanceof CustomFilter) {
						customFilter = (CustomFilter) obj;
						customFilter.setEnabled(record.getEnabled().equals("1"));
						customFilter.setWeight(record.getWeight());
						customFilter.setLastModified(record.getLastModified()
								.getTime());
						customFilter.setOrigin(record.getOrigin());
						profile.addFilter(3, customFilter);
					}
				} catch (InstantiationException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				} catch (IllegalAccessException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					LoggingFW.log(40000, this, e.getMessage(), e);
				}
			} while (dao.hasNext());

			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all header rules for the specified profile and adds then to the profile
	 * 
	 * @param profile
	 *            Profile to which header rules will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadHeaderRules(Profile profile, Connection connection) {
		HeaderRuleDao dao = new HeaderRuleDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by value")) == 0) {
				LoggingFW.log(10000, this,
						"No header rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				HeaderRuleRecord record = dao.next();
				HeaderFilter headerFilter = new HeaderFilter();
				headerFilter.setMatchCase(record.getMatchCase().equals("1"));
				headerFilter.setOperator(record.getOperator().intValue());
				headerFilter.setHeaderName(record.getHeaderName().intValue());
				headerFilter.setValue(record.getValue());
				headerFilter.setWeight(record.getWeight().intValue());
				headerFilter.setLastModified(record.getLastModified().getTime());
				headerFilter.setOrder(record.getOrder().intValue());
				profile.addFilter(4, headerFilter);
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all mail actions for the specified profile and sets them to the profile
	 * 
	 * @param profile
	 *            Profile to which mail actions will be stored in. Note that the mail
	 *            actions are stored in action settings class
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadMailActions(Profile profile, Connection connection) {
		MailActionDao dao = new MailActionDao(connection);
		try {
			int total = 0;
			// This query has no ORDER BY, so when two rows share a type, the row order decides
			// which one wins.
			if ((total = dao.query("profileid = " + profile.getProfileId() + " ")) == 0) {
				LoggingFW.log(10000, this,
						"No mail actions found for profile ID:" + profile.getProfileId());
				return true;
			}

			// Only the action types that have a row are overwritten. A missing type keeps whatever
			// values the profile's ActionSettings already held.
			ActionSettings settings = profile.getActionSettings();
			do {
				MailActionRecord record = dao.next();
				// Types match case-insensitively, so "g" and "G" both set the good action. Rows
				// with any other type are ignored, and if two rows share a type, the later row
				// wins.
				if (record.getType().equalsIgnoreCase("G")) {
					settings.setGoodAction(record.getAction().intValue());
					settings.setGoodForwardTo(record.getForwardTo());
				} else if (record.getType().equalsIgnoreCase("P")) {
					settings.setPossibleAction(record.getAction().intValue());
					settings.setPossibleForwardTo(record.getForwardTo());
				} else if (record.getType().equalsIgnoreCase("S")) {
					settings.setSpamAction(record.getAction().intValue());
					settings.setSpamForwardTo(record.getForwardTo());
				}
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads the profile record and all of its rules from the database into the given
	 * profile. A missing profile record is created first.
	 * 
	 * @param profile
	 *            Profile whose data is loaded
	 * @return True if every part was loaded successfully.
	 */
	@Override
	public final boolean saveProfileWithRules(Profile profile) {
		LoggingFW.log(10000, this, "About to save profile to the database.");
		Connection connection = null;
		try {
			// Without a connection nothing can be loaded, so false is returned before any database
			// work.
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,
					"Could not get establish connection with the database. "
							+ e.getMessage() + ". Profile cannot be saved");
			return false;
		}

		boolean error = true;
		try {
			int id = profile.getProfileId();
			Connection conn = connection;

			// In case the record was deleted from the database and still being
			// referenced by the user, then have it restored.
			ProfileRecord record = new ProfileRecord(conn);
			// If the profile row was deleted while the profile is still in use, it is recreated
			// before loading so the loads below find a row. A failure to check or create the row
			// is only logged, and loadProfileRecord then returns false if the row is still absent.
			try {
				if (!record.exists(new Integer(id))) {
					ProfileInitializer obj = new ProfileInitializer();
					obj.initialize(conn, 0, id);
				}
			} catch (SQLException e) {
				LoggingFW.log(40000, this, e.getMessage(), e);
			}

			// Each load after this one runs only if every earlier one returned true, because &&
			// skips its right side once error is false. A missing profile row stops here, and no
			// rules are added.
			error = loadProfileRecord(profile, connection);
			error = error && loadBodyFilters(profile, connection);
			error = error && loadHeaderRules(profile, connection);
			error = error && loadSenderRules(profile, connection);
			error = error && loadSubjectRules(profile, connection);
			error = error && loadAttachmentRules(profile, connection);
			error = error && loadRblServers(profile, connection);
			error = error && loadCustomRules(profile, connection);
			error = error && loadBlackIps(profile, connection);
			error = error && loadWhiteIps(profile, connection);
			error = error && loadBlackDomains(profile, connection);
			error = error && loadMailActions(profile, connection);
		} catch (Exception e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} finally {
			// Once a connection has been obtained, it goes back to the pool on every path,
			// including after an exception during the loads.
			ConnectionPool.getInstance().releaseConnection(connection);
		}
		return error;
	}

	/**
	 * Copies the settings in the profile row into the profile. Returns false when no row exists or
	 * a database error occurs. If the query matches more than one row, the values from the last
	 * row are kept.
	 */
	private boolean loadProfileRecord(Profile profile, Connection connection) {
		ProfileLookupDao dao = new ProfileLookupDao(connection);

		try {
			// Unlike the rule loaders, a missing profile row returns false. This stops
			// saveProfileWithRules from loading any rules.
			if ((dao.query("profileid = " + profile.getProfileId())) == 0) {
				LoggingFW.log(30000, this,
						"No profile found with ID: " + profile.getProfileId());
				return false;
			}

			do {
				ProfileRecord record = dao.next();
				profile.setId(record.getProfileId().intValue());
				profile.setSpamThreshold(record.getSpamThreshold().intValue());
				profile.setGoodThreshold(record.getGoodThreshold().intValue());
				profile.setPossibleThreshold(record.getPossibleThreshold().intValue());
				profile.setMaxRecipients(record.getMaxRecipients().intValue());
				profile.setDelayLimit(record.getDelayLimit().intValue());
				profile.setGreyListing(record.getGreyListing().equals("true"));
				// Any stored value other than exactly "false" loads as true, so an unexpected
				// string turns this on, while the flags around it need exactly "true" to be on.
				// Save writes these with String.valueOf, so a saved "true" or "false" reads back
				// unchanged.
				profile.setFirstRowOnly(!record.getFirstRowOnly().equals("false"));
				profile.setAllowedValue(record.getAllowedValue().intValue());
				profile.setRecipientMax(record.getRecipientMax().intValue());
				profile.setEnabledFlag(record.getEnabledFlag().equals("true"));
				profile.setActiveFlag(record.getActiveFlag().equals("true"));
				profile.setSenderMax(record.getSenderMax().intValue());
				profile.setPossibleSpamMax(record.getPossibleSpamMax().intValue());
				profile.setSmtpMax(record.getSmtpMax().intValue());
				profile.setAttachmentMax(record.getAttachmentMax().intValue());
				profile.setAuthMessages(record.getAuthMessages().intValue());
				profile.setBodyMax(record.getBodyMax().intValue());
				profile.setHeaderMax(record.getHeaderMax().intValue());
				profile.setSubjectMax(record.getSubjectMax().intValue());
				// This is filled from the same column as maxRecipients, so both fields hold the
				// same number after a load.
				profile.setRecipientLimit(record.getMaxRecipients().intValue());
				profile.setSizeMin(record.getSizeMin().intValue());
				profile.setLongValue(record.getLongValue().longValue());
				profile.setByteValue(record.getByteValue().byteValue());
				profile.setFlagValue(record.getFlagValue().equals("true"));
				profile.setMaxItems(record.getMaxItems().intValue());
				profile.getSpamCheckSettings().setEnabled(
						record.getSpamCheckEnabled().equals("true"));
				profile.getSpamCheckSettings().getScores()
						.setScoreA(record.getScoreA().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreB(record.getScoreB().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreC(record.getScoreC().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreD(record.getScoreD().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreE(record.getScoreE().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreF(record.getScoreE().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreG(record.getScoreG().intValue());
				profile.getSpamCheckSettings().getScores()
						.setScoreH(record.getScoreF().intValue());
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all RBL servers for the specified profile and adds then to the profile.
	 * 
	 * @param profile
	 *            Profile to which RBL servers will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadRblServers(Profile profile, Connection connection) {
		RblServerDao dao = new RblServerDao(connection);
		try {
			int total = 0;
			// This query has no ORDER BY, so RBL servers are added in whatever order the database
			// returns them.
			if ((total = dao.query("profileid = " + profile.getProfileId())) == 0) {
				LoggingFW.log(10000, this,
						"No RBL server found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				RblServerRecord record = dao.next();
				RblServer rblServer = new RblServer();
				rblServer.setDescription(record.getDescription());
				rblServer.setDomain(record.getDomain());
				rblServer.setEnabled(record.getEnabled().equals("1"));
				rblServer.setFirstIPOnly(record.getFirstIpOnly().equals("1"));
				rblServer.setFullName(record.getFullName());
				rblServer.setIpReversed(record.getIpReversed().equals("1"));
				rblServer.setLookupUrl(record.getLookupUrl());
				rblServer.setMsgIfFound(record.getMsgIfFound());
				rblServer.setResultIfBlackListed(record.getResultIfBlackListed());
				rblServer.setTimestamp(record.getTimestamp().getTime());
				rblServer.setType(record.getType().intValue());
				// A score that RblServer rejects is dropped. The server is still added and keeps
				// the score it already had.
				try {
					rblServer.setScore(record.getScore().intValue());
				} catch (InvalidInputException e) {
					// ignored
				}
				rblServer.setShortName(record.getShortName());
				rblServer.setSiteUrl(record.getSiteUrl());
				profile.addFilter(5, rblServer);
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all sender rules for the specified profile and adds then to the profile
	 * 
	 * @param profile
	 *            Profile to which sender rules will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadSenderRules(Profile profile, Connection connection) {
		SenderRuleDao dao = new SenderRuleDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by value")) == 0) {
				LoggingFW.log(10000, this,
						"No sender rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				SenderFilterEntry record = dao.next();
				SenderFilter senderFilter = new SenderFilter();
				senderFilter.setMatchCase(record.getMatchCase().equals("1"));
				senderFilter.setOperator(record.getOperator().intValue());
				senderFilter.setValue(record.getValue());
				senderFilter.setWeight(record.getWeight().intValue());
				senderFilter.setLastModified(record.getLastModified().getTime());
				senderFilter.setOrder(record.getOrder().intValue());
				profile.addFilter(6, senderFilter);
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all subject rules for the specified profile and adds then to the profile
	 * 
	 * @param profile
	 *            Profile to which subject rules will be added
	 * @return True if the operations were successful or false if there was an error.
	 */
	private boolean loadSubjectRules(Profile profile, Connection connection) {
		SubjectRuleDao dao = new SubjectRuleDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by value")) == 0) {
				LoggingFW.log(10000, this,
						"No subject rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				SubjectFilterEntry record = dao.next();
				SubjectFilter subjectFilter = new SubjectFilter();
				subjectFilter.setMatchCase(record.getMatchCase().equals("1"));
				subjectFilter.setOperator(record.getOperator().intValue());
				subjectFilter.setValue(record.getValue());
				subjectFilter.setWeight(record.getWeight().intValue());
				subjectFilter.setLastModified(record.getLastModified().getTime());
				subjectFilter.setOrder(record.getOrder().intValue());
				profile.addFilter(7, subjectFilter);
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Loads all white listed IPs for the specified profile and adds them to the profile.
	 * 
	 * @param profile
	 *            Profile to which white IPs for the specified ID will be added.
	 * @return True if the operation was successful or false if an error occurred.
	 */
	private boolean loadWhiteIps(Profile profile, Connection connection) {
		WhiteIpDao dao = new WhiteIpDao(connection);
		try {
			int total = 0;
			if ((total = dao.query("profileid = "
					+ profile.getProfileId()
					+ " order by ipaddress")) == 0) {
				LoggingFW.log(10000, this,
						"No White list IP found ID: " + profile.getProfileId());
				return true;
			}

			do {
				WhiteIpRecord record = dao.next();
				// White IPs are added as plain strings, one per row, in address order.
				profile.addFilter(13, record.getIpAddress());
			} while (dao.hasNext());
			return true;
		} catch (SQLException e) {
			LoggingFW.log(40000, this, e.getMessage());
		}
		return false;
	}

	/**
	 * Saves a profile into the database along with its related rules
	 * 
	 * @param profile
	 *            Profile to be saved to the database
	 * @return True if the operation was successful or false if the operation failed.
	 *         This method uses the methods <code>saveXXXXXX</code> to save each
	 *         individual record. If that method fails, this method fails.
	 */
	@Override
	public final boolean saveProfile(Profile profile) {
		LoggingFW.log(10000, this, "About to save profile to the database.");
		Connection connection = null;
		try {
			// Without a connection nothing can be saved, so false is returned before any row is
			// touched.
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(40000, this,
					"Could not get establish connection with the database. "
							+ e.getMessage() + ". Profile cannot be saved");
			return false;
		}

		// The profile row is saved first and then each rule kind in turn. && stops at the first
		// step that returns false, so the kinds after it keep whatever rows they had before this
		// call.
		boolean result;
		// first save the profile record
		result = saveProfileRecord(profile, connection)
				&& saveRblServers(profile, connection)
				&& saveBodyFilters(profile, connection)
				&& saveHeaderRules(profile, connection)
				&& saveSenderRules(profile, connection)
				&& saveSubjectRules(profile, connection)
				&& saveAttachmentRules(profile, connection)
				&& saveBlackIps(profile, connection)
				&& saveWhiteIps(profile, connection)
				&& saveCustomRules(profile, connection)
				&& saveBlackDomains(profile, connection)
				&& saveMailActions(profile, connection);

		// For profile ID 0, a ProfileDeleter runs after the save steps, whatever their result. A
		// VelroniaException from it is discarded and does not change the value returned.
		if (profile.getProfileId() == 0) {
			ProfileDeleter deleter = new ProfileDeleter(connection);
			try {
				deleter.delete();
			} catch (VelroniaException e) {
			}
		}

		ConnectionPool.getInstance().releaseConnection(connection);
		return result;
	}

	/**
	 * Saves all attachment rules for the specified profile into the database. This method
	 * deletes all existing attachment rules belonging to the specified profile and then
	 * inserts the all attachment rules from the profile that is passed to this method.
	 * 
	 * @param profile
	 *            Profile whose attachment rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveAttachmentRules(Profile profile, Connection connection) {
		try {
			AttachmentRuleDao dao = new AttachmentRuleDao(connection);
			// All attachment rows for the profile are deleted before the current list is inserted,
			// so the table ends up matching the profile's list. If the delete fails, false is
			// returned and nothing is inserted.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector collection = profile.getAttachmentFilters();
		// Rows are inserted in list order. The order field is stored as well, although loading
		// sorts by value.
		for (int i = 0; i < collection.size(); i++) {
			AttachmentRuleRecord record = new AttachmentRuleRecord(connection);
			AttachmentFilter filter = (AttachmentFilter) collection.get(i);
			// Flags are written as "1" or "0" to match the equals("1") test used when loading.
			record.setMatchCase(filter.isMatchCase() ? "1" : "0");
			record.setOperator(new Integer(filter.getOperator()));
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setValue(filter.getValue());
			record.setWeight(new Integer(filter.getWeight()));
			record.setOrder(new Integer(filter.getOrder()));
			record.save();
		}
		return true;
	}

	/**
	 * Save all black listed domains belonging to specified profileId into the database.
	 * 
	 * @param profile
	 *            Profile whose black listed domains rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveBlackDomains(Profile profile, Connection connection) {
		try {
			BlackDomainDao dao = new BlackDomainDao(connection);
			// One row is written per domain in the profile, after all of its old domain rows are
			// removed.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		for (String domain : profile.getBlackDomains()) {
			BlackDomainRecord record = new BlackDomainRecord(connection);
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setDomain(domain);
			record.setType(new Integer(3));
			record.save();
		}
		return true;
	}

	/**
	 * Save all black listed IPs belonging to specified profileId into the database.
	 * 
	 * @param profile
	 *            Profile whose black listed ip rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveBlackIps(Profile profile, Connection connection) {
		try {
			BlackIpDao dao = new BlackIpDao(connection);
			// One row is written per IP in the profile, after all of its old black IP rows are
			// removed.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		for (String ip : profile.getBlackIps()) {
			BlackIpRecord record = new BlackIpRecord(connection);
			record.setIpAddress(ip);
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setType(new Integer(3));
			record.save();
		}
		return true;
	}

	/**
	 * Save all body filters for the specified profile into the database. This method
	 * deletes all existing body filters belonging to the specified profile and then
	 * inserts the all body filters from the profile that is passed to this method.
	 * 
	 * @param profile
	 *            Profile whose body filters need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveBodyFilters(Profile profile, Connection connection) {
		try {
			BodyFilterDao dao = new BodyFilterDao(connection);
			// The old rows are removed first, as for the other rule kinds. A failed delete returns
			// false before any insert.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector collection = profile.getBodyFilters();
		for (int i = 0; i < collection.size(); i++) {
			BodyFilterRecord record = new BodyFilterRecord(connection);
			BodyFilter filter = (BodyFilter) collection.get(i);
			record.setMatchCase(filter.isMatchCase() ? "1" : "0");
			record.setOperator(new Integer(filter.getOperator()));
			// The pre-processor flag uses the same "1"/"0" encoding that loadBodyFilters reads.
			record.setPreProcessor(filter.isPreProcessor() ? "1" : "0");
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setValue(filter.getValue());
			record.setWeight(new Integer(filter.getWeight()));
			record.setOrder(new Integer(filter.getOrder()));
			record.save();
		}
		return true;
	}

	/**
	 * Saves all custom rules for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose custom rules need to be saved to the database
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveCustomRules(Profile profile, Connection connection) {
		try {
			CustomRuleDao dao = new CustomRuleDao(connection);
			// Custom rule rows are cleared before the profile's current filters are written.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector list = profile.getCustomFilters();
		for (int i = 0; i < list.size(); i++) {
			CustomRuleRecord record = new CustomRuleRecord(connection);
			CustomFilter filter = (CustomFilter) list.get(i);
			// The runtime class name is stored so that loadCustomRules can recreate the filter
			// with Class.forName. If a filter class is renamed or moved, its saved rows are
			// skipped on the next load.
			record.setClassName(filter.getClass().getName());
			record.setEnabled(filter.isEnabled() ? "1" : "0");
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setWeight(new Integer(filter.getWeight()));
			record.setOrigin(new Integer(filter.getOrigin()));
			record.save();
		}
		return true;
	}

	/**
	 * Save all header rules for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose header rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveHeaderRules(Profile profile, Connection connection) {
		try {
			HeaderRuleDao dao = new HeaderRuleDao(connection);
			// The profile's header rules replace whatever rows existed. A failed delete leaves the
			// old rows in place and returns false.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		Vector collection = profile.getHeaderFilters();

		for (int i = 0; i < collection.size(); i++) {
			HeaderRuleRecord record = new HeaderRuleRecord(connection);
			HeaderFilter filter = (HeaderFilter) collection.get(i);
			record.setMatchCase(filter.isMatchCase() ? "1" : "0");
			record.setOperator(new Integer(filter.getOperator()));
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setValue(filter.getValue());
			record.setWeight(new Integer(filter.getWeight()));
			record.setHeaderName(new Integer(filter.getHeaderName()));
			record.setOrder(new Integer(filter.getOrder()));
			record.save();
		}
		return true;
	}

	/**
	 * Saves all mail actions for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose mail actions need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveMailActions(Profile profile, Connection connection) {
		try {
			MailActionDao dao = new MailActionDao(connection);
			// The old action rows are removed so that only the three rows written below remain for
			// this profile.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}

		// One row is written for each of the three action types

		ActionSettings settings = profile.getActionSettings();

		// 1. Good row
		MailActionRecord record = new MailActionRecord(connection);
		// The letters G, P and S must match the ones loadMailActions tests for. All three rows are
		// written on each save, even when the settings still hold their initial values.
		record.setProfileId(new Integer(profile.getProfileId()));
		record.setType("G");
		record.setForwardTo(settings.getGoodForwardTo());
		record.setAction(new Integer(settings.getGoodAction()));
		record.save();

		// 2. Possible row
		record = new MailActionRecord(connection);
		record.setProfileId(new Integer(profile.getProfileId()));
		record.setType("P");
		record.setForwardTo(settings.getPossibleForwardTo());
		record.setAction(new Integer(settings.getPossibleAction()));
		record.save();

		// 3. Spam Row
		record = new MailActionRecord(connection);
		record.setProfileId(new Integer(profile.getProfileId()));
		record.setType("S");
		record.setForwardTo(settings.getSpamForwardTo());
		record.setAction(new Integer(settings.getSpamAction()));
		record.save();

		return true;
	}

	/**
	 * Saves the profile record:
	 * <ul>
	 * <li>If no record exists for the ID of this profile, a new profile record is
	 * inserted.</li>
	 * <li>Otherwise the existing record for this profile is updated.</li>
	 * </ul>
	 * 
	 * @param profile
	 *            Profile object whose data members are to be stored in the database.
	 * @return True if the record was saved or false if a database error occurred.
	 */
	private boolean saveProfileRecord(Profile profile, Connection connection) {
		boolean success = true;
		ProfileRecord record = new ProfileRecord(connection);
		boolean insert = true;
		try {
			// Whether to insert or update depends on whether a row with this profile ID already
			// exists. If this check throws, nothing is written and false is returned.
			if (record.exists(new Integer(profile.getProfileId()))) {
				insert = false; // It was updated instead of inserting a new
								// record
			}
			record.setSpamThreshold(new Integer(profile.getSpamThreshold()));
			// The creation time is set only for a new row. The modification time below is set on
			// every save.
			if (insert)
				record.setCreated(new Timestamp(System.currentTimeMillis()));
			record.setGoodThreshold(new Integer(profile.getGoodThreshold()));
			record.setPossibleThreshold(new Integer(profile.getPossibleThreshold()));
			record.setModified(new Timestamp(System.currentTimeMillis()));
			record.setDelayLimit(new Integer(profile.getDelayLimit()));
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setMaxRecipients(new Integer(profile.getMaxRecipients()));
			record.setGreyListing(String.valueOf(profile.getGreyListing()));
			record.setFirstRowOnly(String.valueOf(profile.getFirstRowOnly()));
			record.setAllowedValue(new Integer(profile.getAllowedValue()));
			record.setRecipientMax(new Integer(profile.getRecipientMax()));
			record.setEnabledFlag(String.valueOf(profile.getEnabledFlag()));
			record.setActiveFlag(String.valueOf(profile.getActiveFlag()));
			record.setSenderMax(new Integer(profile.getSenderMax()));
			record.setPossibleSpamMax(new Integer(profile.getPossibleSpamMax()));
			record.setSmtpMax(new Integer(profile.getSmtpMax()));
			record.setAttachmentMax(new Integer(profile.getAttachmentMax()));
			record.setAuthMessages(new Integer(profile.getAttachmentMax()));
			record.setBodyMax(new Integer(profile.getBodyMax()));
			record.setHeaderMax(new Integer(profile.getHeaderMax()));
			record.setSubjectMax(new Integer(profile.getSubjectMax()));
			record.setSizeMin(new Integer(profile.getSizeMin()));
			record.setSizeMax(new Integer(profile.getSizeMax()));
			record.setLongValue(new Double(profile.getDoubleValue()));
			record.setBodyScan(new Integer(profile.getBodyScan()));
			record.setRestriction(new Integer(profile.getRestriction()));
			record.setFlagValue(String.valueOf(profile.getFlagValue()));
			record.setMaxPerDomain(new Integer(profile.getMaxPerDomain()));
			record.setSpamCheckEnabled(String.valueOf(profile.getSpamCheckSettings()
					.isEnabled()));
			record.setScoreA(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreA()));
			record.setScoreB(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreB()));
			record.setScoreC(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreC()));
			record.setScoreD(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreD()));
			record.setScoreE(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreE()));
			record.setScoreF(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreH()));
			record.setScoreG(new Integer(profile.getSpamCheckSettings().getScores()
					.getScoreG()));

			if (insert) {
				record.insert();
			} else {
				record.update();
			}
		} catch (SQLException e) {
			LoggingFW.log(40000, this,
					"Error inserting/updating profile table: " + e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * Saves all RBL servers for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose RBL servers need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveRblServers(Profile profile, Connection connection) {
		try {
			RblServerDao dao = new RblServerDao(connection);
			// The RBL rows for the profile are replaced, not merged. A failed delete returns false
			// and inserts nothing.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector collection = profile.getRblServers();
		for (int i = 0; i < collection.size(); i++) {
			RblServerRecord record = new RblServerRecord(connection);
			RblServer server = (RblServer) collection.get(i);
			record.setDescription(server.getDescription());
			record.setDomain(server.getDomain());
			record.setEnabled(server.isEnabled() ? "1" : "0");
			record.setFirstIpOnly(server.isFirstIPOnly() ? "1" : "0");
			record.setFullName(server.getFullName());
			record.setIpReversed(server.isIpReversed() ? "1" : "0");
			record.setLookupUrl(server.getLookupUrl());
			record.setMsgIfFound(server.getMsgIfFound());
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setResultIfBlackListed(server.getResultIfBlackListed());
			record.setScore(new Integer(server.getScore()));
			record.setShortName(server.getShortName());
			record.setSiteUrl(server.getSiteUrl());
			record.setType(new Integer(1));
			record.save();
		}
		return true;
	}

	/**
	 * Saves all sender rules for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose sender rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveSenderRules(Profile profile, Connection connection) {
		try {
			SenderRuleDao dao = new SenderRuleDao(connection);
			// Sender rows are deleted and then rewritten from the profile's list.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector collection = profile.getSenderFilters();
		for (int i = 0; i < collection.size(); i++) {
			SenderFilterEntry record = new SenderFilterEntry(connection);
			SenderFilter senderFilter = (SenderFilter) collection.get(i);
			record.setMatchCase(senderFilter.isMatchCase() ? "1" : "0");
			record.setOperator(new Integer(senderFilter.getOperator()));
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setValue(senderFilter.getValue());
			record.setWeight(new Integer(senderFilter.getWeight()));
			record.setOrder(new Integer(senderFilter.getOrder()));
			record.save();
		}
		return true;
	}

	/**
	 * Saves all Subject rules for the specified profile into the database
	 * 
	 * @param profile
	 *            Profile whose subject rules need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveSubjectRules(Profile profile, Connection connection) {
		try {
			SubjectRuleDao dao = new SubjectRuleDao(connection);
			// Subject rows are deleted and then rewritten from the profile's list.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		Vector collection = profile.getSubjectFilters();
		for (int i = 0; i < collection.size(); i++) {
			SubjectFilterEntry record = new SubjectFilterEntry(connection);
			SubjectFilter filter = (SubjectFilter) collection.get(i);
			record.setMatchCase(filter.isMatchCase() ? "1" : "0");
			record.setOperator(new Integer(filter.getOperator()));
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setValue(filter.getValue());
			record.setWeight(new Integer(filter.getWeight()));
			record.setOrder(new Integer(filter.getOrder()));
			record.save();
		}
		return true;
	}

	/**
	 * Save all white listed IPs belonging to specified profileId into the database.
	 * 
	 * @param profile
	 *            Profile whose white listed IPs need to be saved
	 * @return True if the operation was successful or false if there was an error.
	 */
	private boolean saveWhiteIps(Profile profile, Connection connection) {
		try {
			WhiteIpDao dao = new WhiteIpDao(connection);
			// One row is written per IP in the profile, after all of its old white IP rows are
			// removed.
			dao.deleteByProfileId(profile.getProfileId());
		} catch (VelroniaException e) {
			LoggingFW.log(40000, this, e.getMessage());
			return false;
		}
		for (String ip : profile.getWhiteIps()) {
			WhiteIpRecord record = new WhiteIpRecord(connection);
			record.setIpAddress(ip);
			record.setProfileId(new Integer(profile.getProfileId()));
			record.setType(new Integer(3));
			record.save();
		}
		return true;
	}
}
