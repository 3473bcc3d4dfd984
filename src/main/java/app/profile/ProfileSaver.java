package app.profile;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ConnectionPool;
import com.velronia.xeams.db.ExAttachmentfilter;
import com.velronia.xeams.db.ExAttachmentfilterCollection;
import com.velronia.xeams.db.ExBlackListedDomains;
import com.velronia.xeams.db.ExBlackListedDomainsCollection;
import com.velronia.xeams.db.ExBlacklistedip;
import com.velronia.xeams.db.ExBlacklistedipCollection;
import com.velronia.xeams.db.ExBodyfilter;
import com.velronia.xeams.db.ExBodyfilterCollection;
import com.velronia.xeams.db.ExCustomfilter;
import com.velronia.xeams.db.ExCustomfilterCollection;
import com.velronia.xeams.db.ExHeaderfilter;
import com.velronia.xeams.db.ExHeaderfilterCollection;
import com.velronia.xeams.db.ExMailactions;
import com.velronia.xeams.db.ExMailactionsCollection;
import com.velronia.xeams.db.ExProfile;
import com.velronia.xeams.db.ExProfileCollection;
import com.velronia.xeams.db.ExRblserver;
import com.velronia.xeams.db.ExRblserverCollection;
import com.velronia.xeams.db.ExSenderfilter;
import com.velronia.xeams.db.ExSenderfilterCollection;
import com.velronia.xeams.db.ExSubjectfilter;
import com.velronia.xeams.db.ExSubjectfilterCollection;
import com.velronia.xeams.db.ExWhitelistedip;
import com.velronia.xeams.db.ExWhitelistedipCollection;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.MailAction;
import com.velronia.xeams.rulesengine.RBLServer;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.rulesengine.SenderFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;
import com.velronia.xeams.spf.SPFScore;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.RulesProfileSaver;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Vector;

import profiledb.ProfileDeleter;
import profiledb.ProfileInitializer;

/**
 * Loads and saves profiles and their rules in the database.
 */
public class ProfileSaver implements RulesProfileSaver {

	static {
		// Initialize the connection pool
		if (AppConfig.getInstance().isDbUsedForPersistence()) {
			// The pool is created once, when the class loads, and only if the configuration turns
			// on database persistence.
			try {
				ConnectionPool.getInstance(AppConfig.getInstance().getDbUrl(),
						AppConfig.getInstance().getUserId(),
						AppConfig.getInstance().getPassword(),
						AppConfig.getInstance().getJdbcClassName(), 1, 1);
			} catch (ClassNotFoundException exp) {
				LoggingFW.log(
						Level.ERROR_INT,
						"com.velronia.xeams.util",
						"JDBC Driver's Class not found. Will not be able to use database for persistence. "
								+ exp.getMessage());
				// Persistence is switched off so the rest of the program sees the database as
				// unusable after the driver failed to load.
				AppConfig.getInstance().setDbUsedForPersistence(false);
			} catch (Exception e) {
				LoggingFW
						.log(Level.ERROR_INT,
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
	private boolean loadAttachmentRules(RulesDataHolder profile, Connection connection) {
		ExAttachmentfilterCollection dao = new ExAttachmentfilterCollection(connection);
		try {
			// fetchAll returns the number of matching rows. Zero is not an error, because a profile
			// may have no attachment rules. Rows are added to the profile in value order.
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by value") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No attachment rule found for profile ID: "
								+ profile.getProfileId());
				return true;
			}

			// The do-while calls getData() before next(). This works only because the zero-row
			// case has already returned.
			do {
				ExAttachmentfilter record = dao.getData();
				AttachmentFilter attachmentFilter = new AttachmentFilter();
				// Only the string "1" means true. Any other stored value loads as false.
				attachmentFilter.setMatchCase(record.getM_matchCase().equals("1"));
				attachmentFilter.setOperator(record.getM_operator().intValue());
				attachmentFilter.setValue(record.getM_value());
				attachmentFilter.setWeight(record.getM_weight().intValue());
				attachmentFilter.setLastModified(record.getM_lastUpdated()
						.getTime());
				attachmentFilter.setOrigin(record.getM_origin().intValue());
				profile.addToList(RulesDataHolder.FT_ATTACHMENT, attachmentFilter);

			} while (dao.next());

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadBlackDomains(RulesDataHolder profile, Connection connection) {
		ExBlackListedDomainsCollection dao = new ExBlackListedDomainsCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by domainName") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No black listed domains found for profile ID: "
								+ profile.getProfileId());
				return true;
			}

			do {
				ExBlackListedDomains record = dao.getData();
				// Black domains are added as plain strings, one per row, in domain name order.
				profile.addToSet(RulesDataHolder.HS_BLACKLISTDOMAIN,
						record.getM_domainName());
			} while (dao.next());

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadBlackIps(RulesDataHolder profile, Connection connection) {
		ExBlacklistedipCollection dao = new ExBlacklistedipCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by ipaddress") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No black listed IPs found for profile ID: "
								+ profile.getProfileId());
				return true;

			}

			do {
				ExBlacklistedip record = dao.getData();
				// Black IPs are added as plain strings, one per row, in address order.
				profile.addToSet(RulesDataHolder.HS_BLACKLISTIP, record.getM_ipaddress());
			} while (dao.next());

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadBodyFilters(RulesDataHolder profile, Connection connection) {
		ExBodyfilterCollection dao = new ExBodyfilterCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by value") == 0) {
				LoggingFW.log(Level.WARN_INT, this,
						"No body filters found for ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExBodyfilter record = dao.getData();
				BodyFilter bodyFilter = new BodyFilter();
				bodyFilter.setMatchCase(record.getM_matchCase().equals("1"));
				bodyFilter.setOperator(record.getM_operator().intValue());
				bodyFilter.setPreProcessor(record.getM_preprocessor().equals("1"));
				bodyFilter.setValue(record.getM_value());
				bodyFilter.setWeight(record.getM_weight().intValue());
				bodyFilter.setLastModified(record.getM_lastUpdated().getTime());
				bodyFilter.setOrigin(record.getM_origin().intValue());
				profile.addToList(RulesDataHolder.FT_BODY, bodyFilter);

			} while (dao.next());

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadCustomRules(RulesDataHolder profile, Connection connection) {
		ExCustomfilterCollection dao = new ExCustomfilterCollection(connection);
		try {
			// Custom rules are read in class name order, and that is the order they are added to
			// the profile.
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by classname") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No custom rule found for profile id: " + profile.getProfileId());
				return true;
			}

			do {
				ExCustomfilter record = dao.getData();
				String className = record.getM_className();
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
						customFilter.setEnabled(record.getM_enabled().equals("1"));
						customFilter.setWeight(record.getM_weight());
						customFilter.setLastModified(record.getM_lastUpdated()
								.getTime());
						customFilter.setOrigin(record.getM_origin());
						profile.addToList(RulesDataHolder.FT_CUSTOM, customFilter);
					}
				} catch (InstantiationException e) {
					LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
				} catch (IllegalAccessException e) {
					LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
				}
			} while (dao.next());

			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadHeaderRules(RulesDataHolder profile, Connection connection) {
		ExHeaderfilterCollection dao = new ExHeaderfilterCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by value") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No header rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExHeaderfilter record = dao.getData();
				HeaderFilter headerFilter = new HeaderFilter();
				headerFilter.setMatchCase(record.getM_matchCase().equals("1"));
				headerFilter.setOperator(record.getM_operator().intValue());
				headerFilter.setHeaderPart(record.getM_headerPart().intValue());
				headerFilter.setValue(record.getM_value());
				headerFilter.setWeight(record.getM_weight().intValue());
				headerFilter.setLastModified(record.getM_lastUpdated().getTime());
				headerFilter.setOrigin(record.getM_origin().intValue());
				profile.addToList(RulesDataHolder.FT_HEADER, headerFilter);
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadMailActions(RulesDataHolder profile, Connection connection) {
		ExMailactionsCollection dao = new ExMailactionsCollection(connection);
		try {
			// This query has no ORDER BY, so when two rows share a type, the row order decides
			// which one wins.
			if (dao.fetchAll("profileid = " + profile.getProfileId() + " ") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No mail actions found for profile ID:" + profile.getProfileId());
				return true;
			}

			// Only the action types that have a row are overwritten. A missing type keeps whatever
			// values the profile's MailAction already held.
			MailAction settings = profile.getMailAction();
			do {
				ExMailactions record = dao.getData();
				// Types match case-insensitively, so "g" and "G" both set the good action. Rows
				// with any other type are ignored, and if two rows share a type, the later row
				// wins.
				if (record.getM_type().equalsIgnoreCase("G")) {
					settings.setGoodAction(record.getM_value().intValue());
					settings.setGoodForwardTo(record.getM_forwardTo());
				} else if (record.getM_type().equalsIgnoreCase("P")) {
					settings.setPossibleAction(record.getM_value().intValue());
					settings.setPossibleForwardTo(record.getM_forwardTo());
				} else if (record.getM_type().equalsIgnoreCase("S")) {
					settings.setSpamAction(record.getM_value().intValue());
					settings.setSpamForwardTo(record.getM_forwardTo());
				}
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	public final boolean readProfile(RulesDataHolder profile) {
		LoggingFW.log(Level.DEBUG_INT, this, "About to save profile to the database.");
		Connection connection = null;
		try {
			// Without a connection nothing can be loaded, so false is returned before any database
			// work.
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this,
					"Could not get establish connection with the database. "
							+ e.getMessage() + ". Profile cannot be saved");
			return false;
		}

		boolean loaded = true;
		try {
			int id = profile.getProfileId();

			// In case the record was deleted from the database and still being
			// referenced by the user, then have it restored.
			ExProfile record = new ExProfile(connection);
			// If the profile row was deleted while the profile is still in use, it is recreated
			// before loading so the loads below find a row. A failure to check or create the row
			// is only logged, and loadProfileRecord then returns false if the row is still absent.
			try {
				if (!record.fetchByPk(new Integer(id))) {
					ProfileInitializer initializer = new ProfileInitializer();
					initializer.initialize(connection, 0, id);
				}
			} catch (SQLException e) {
				LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			}

			// Each load after this one runs only if every earlier one returned true, because &&
			// skips its right side once loaded is false. A missing profile row stops here, and no
			// rules are added.
			loaded = loadProfileRecord(profile, connection);
			loaded = loaded && loadBodyFilters(profile, connection);
			loaded = loaded && loadHeaderRules(profile, connection);
			loaded = loaded && loadSenderRules(profile, connection);
			loaded = loaded && loadSubjectRules(profile, connection);
			loaded = loaded && loadAttachmentRules(profile, connection);
			loaded = loaded && loadRblServers(profile, connection);
			loaded = loaded && loadCustomRules(profile, connection);
			loaded = loaded && loadBlackIps(profile, connection);
			loaded = loaded && loadWhiteIps(profile, connection);
			loaded = loaded && loadBlackDomains(profile, connection);
			loaded = loaded && loadMailActions(profile, connection);
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		} finally {
			// Once a connection has been obtained, it goes back to the pool on every path,
			// including after an exception during the loads.
			ConnectionPool.getInstance().returnConnection(connection);
		}
		return loaded;
	}

	/**
	 * Copies the settings in the profile row into the profile. Returns false when no row exists or
	 * a database error occurs. If the query matches more than one row, the values from the last
	 * row are kept.
	 */
	private boolean loadProfileRecord(RulesDataHolder profile, Connection connection) {
		ExProfileCollection dao = new ExProfileCollection(connection);

		try {
			// Unlike the rule loaders, a missing profile row returns false. This stops
			// readProfile from loading any rules.
			if (dao.fetchAll("profileid = " + profile.getProfileId()) == 0) {
				LoggingFW.log(Level.WARN_INT, this,
						"No profile found with ID: " + profile.getProfileId());
				return false;
			}

			do {
				ExProfile record = dao.getData();
				profile.setProfileId(record.getM_profileid().intValue());
				profile.setContentWeight(record.getM_contentweight().intValue());
				profile.setDomainValidationWeight(record.getM_domainweight().intValue());
				profile.setIpWeight(record.getM_ipweight().intValue());
				profile.setScoreThreshold(record.getM_scorethreshold().intValue());
				profile.setPossibleSpamThreshold(record.getM_possiblethreshold().intValue());
				profile.setProfileVersion(record.getM_profileVersion().intValue());
				// Flags that the XML profile treats as on unless "false" load the same way here;
				// the others need exactly "true". Save writes them with String.valueOf.
				profile.setBypassAuthenticatedUsers(record.getM_bypassAuthenticatedUsers().equals("true"));
				profile.setBypassSenderFilterIfMatchesReceipient(!record.getM_bypassSenderFilterIfMatchesReceipient().equals("false"));
				profile.setDeletionThreshold(record.getM_deletionThreshold().intValue());
				profile.setUserBuddyEnemyScore(record.getM_userBuddyEnemyScore().intValue());
				profile.setUserBuddyEnemyListEnabled(!record.getM_userBuddyEnemyListEnabled().equals("false"));
				profile.setBayesianAutoShrinkEnabled(record.getM_bayesianAutoShrinkEnabled().equals("true"));
				profile.setBayesianAutoShrinkOccurrenceCount(record.getM_bayesianAutoShrinkOccurrenceCount().intValue());
				profile.setBayesianAutoShrinkWordCount(record.getM_bayesianAutoShrinkWordCount().intValue());
				profile.setBayesianInterestingWordCount(record.getM_bayesianInterestedWord().intValue());
				profile.setBayesianLearningCurve(record.getM_bayesianLearningCurve().intValue());
				profile.setBayesianGraduationCurve(record.getM_bayesianGraduationCurve().intValue());
				profile.setBayesianMaxRepeat(record.getM_bayesianMaxRepeat().intValue());
				profile.setBayesianMaxStringLength(record.getM_bayesianMaxStringLength().intValue());
				profile.setBayesianMinStringLength(record.getM_bayesianMinStringLength().intValue());
				profile.setBayesianScoreInXeams(record.getM_bayesianScore().intValue());
				profile.setBayesianStatus(record.getM_bayesianStatus().intValue());
				profile.setMaxEmailSize(record.getM_maxEmailSize().longValue());
				profile.setMaxEmailSizeAction(record.getM_maxEmailSizeAction().byteValue());
				profile.setWhiteBlackListScore(record.getM_whiteBlackListScore().intValue());
				profile.setAutoLearnSender(record.getM_autoLearnSender().equals("true"));
				profile.setBypassThreashold(record.getM_bypassThreashold().intValue());
				profile.getSpfFilter().setEnabled(!record.getM_spfEnabled().equals("false"));
				// No column holds it: on, as in an XML profile without <filteringEnabled>
				profile.setFilteringEnabled(true);
				SPFScore spfScore = profile.getSpfFilter().getSPFScore();
				spfScore.setERRORScore(record.getM_spfErrorScore().intValue());
				spfScore.setFAILScore(record.getM_spfFailScore().intValue());
				spfScore.setNEUTRALScore(record.getM_spfNeutralScore().intValue());
				spfScore.setNONEScore(record.getM_spfNoneScore().intValue());
				spfScore.setPASSScore(record.getM_spfPassScore().intValue());
				spfScore.setSOFTFAILScore(record.getM_spfSoftfailScore().intValue());
				spfScore.setTRUSTEDPASSScore(record.getM_spfTrustedPassScore().intValue());
				spfScore.setUNKNOWNScore(record.getM_spfUnknownScore().intValue());
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadRblServers(RulesDataHolder profile, Connection connection) {
		ExRblserverCollection dao = new ExRblserverCollection(connection);
		try {
			// This query has no ORDER BY, so RBL servers are added in whatever order the database
			// returns them.
			if (dao.fetchAll("profileid = " + profile.getProfileId()) == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No RBL server found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExRblserver record = dao.getData();
				RBLServer rblServer = new RBLServer();
				rblServer.setDescription(record.getM_description());
				rblServer.setDomain(record.getM_domain());
				rblServer.setEnabled(record.getM_enabled().equals("1"));
				rblServer.setFirstIPOnly(record.getM_firstIPOnly().equals("1"));
				rblServer.setFullName(record.getM_fullName());
				rblServer.setIpReversed(record.getM_ipReversed().equals("1"));
				rblServer.setLookupUrl(record.getM_lookupUrl());
				rblServer.setMsgIfFound(record.getM_msgIfFound());
				rblServer.setResultIfBlackListed(record.getM_resultIfBlackListed());
				rblServer.setLastModified(record.getM_lastUpdated().getTime());
				rblServer.setOrigin(record.getM_origin().intValue());
				// A score that RBLServer rejects is dropped. The server is still added and keeps
				// the score it already had.
				try {
					rblServer.setScore(record.getM_score().intValue());
				} catch (InvalidInputException e) {
					// ignored
				}
				rblServer.setShortName(record.getM_shortName());
				rblServer.setSiteUrl(record.getM_siteURL());
				profile.addToList(RulesDataHolder.FT_RBLSERVER, rblServer);
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadSenderRules(RulesDataHolder profile, Connection connection) {
		ExSenderfilterCollection dao = new ExSenderfilterCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by value") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No sender rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExSenderfilter record = dao.getData();
				SenderFilter senderFilter = new SenderFilter();
				senderFilter.setMatchCase(record.getM_matchCase().equals("1"));
				senderFilter.setOperator(record.getM_operator().intValue());
				senderFilter.setValue(record.getM_value());
				senderFilter.setWeight(record.getM_weight().intValue());
				senderFilter.setLastModified(record.getM_lastUpdated().getTime());
				senderFilter.setOrigin(record.getM_origin().intValue());
				profile.addToList(RulesDataHolder.FT_SENDER, senderFilter);
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadSubjectRules(RulesDataHolder profile, Connection connection) {
		ExSubjectfilterCollection dao = new ExSubjectfilterCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by value") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No subject rule found for profile ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExSubjectfilter record = dao.getData();
				SubjectFilter subjectFilter = new SubjectFilter();
				subjectFilter.setMatchCase(record.getM_matchCase().equals("1"));
				subjectFilter.setOperator(record.getM_operator().intValue());
				subjectFilter.setValue(record.getM_value());
				subjectFilter.setWeight(record.getM_weight().intValue());
				subjectFilter.setLastModified(record.getM_lastUpdated().getTime());
				subjectFilter.setOrigin(record.getM_origin().intValue());
				profile.addToList(RulesDataHolder.FT_SUBJECT, subjectFilter);
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	private boolean loadWhiteIps(RulesDataHolder profile, Connection connection) {
		ExWhitelistedipCollection dao = new ExWhitelistedipCollection(connection);
		try {
			if (dao.fetchAll("profileid = "
					+ profile.getProfileId()
					+ " order by ipaddress") == 0) {
				LoggingFW.log(Level.DEBUG_INT, this,
						"No White list IP found ID: " + profile.getProfileId());
				return true;
			}

			do {
				ExWhitelistedip record = dao.getData();
				// White IPs are added as plain strings, one per row, in address order.
				profile.addToSet(RulesDataHolder.HS_WHITELISTIP, record.getM_ipaddress());
			} while (dao.next());
			return true;
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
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
	public final boolean saveProfile(RulesDataHolder profile) {
		LoggingFW.log(Level.DEBUG_INT, this, "About to save profile to the database.");
		Connection connection = null;
		try {
			// Without a connection nothing can be saved, so false is returned before any row is
			// touched.
			connection = ConnectionPool.getInstance().getConnection();
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this,
					"Could not get establish connection with the database. "
							+ e.getMessage() + ". Profile cannot be saved");
			return false;
		}

		boolean result;
		try {
			result = saveProfile(profile, connection);
		} finally {
			ConnectionPool.getInstance().returnConnection(connection);
		}
		return result;
	}

	/**
	 * Deletes a profile's row, and through ProfileDeleter its rules
	 */
	public final void deleteProfile(int id) {
		Connection connection = null;
		try {
			connection = ConnectionPool.getInstance().getConnection();
			ExProfile record = new ExProfile(connection);
			record.setM_profileid(new Integer(id));
			record.delete();
			new ProfileDeleter(connection).delete();
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, "Profile " + id + " could not be deleted. " + e.getMessage(), e);
		} finally {
			if (connection != null)
				ConnectionPool.getInstance().returnConnection(connection);
		}
	}

	/**
	 * Saves a profile and its rules through the connection given, which stays open
	 */
	public final boolean saveProfile(RulesDataHolder profile, Connection connection) {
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
	private boolean saveAttachmentRules(RulesDataHolder profile, Connection connection) {
		// All attachment rows for the profile are deleted before the current list is inserted,
		// so the table ends up matching the profile's list. If the delete fails, false is
		// returned and nothing is inserted.
		if (new ExAttachmentfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector collection = profile.getAttachmentFilters();
		// Rows are inserted in list order. The order field is stored as well, although loading
		// sorts by value.
		for (int i = 0; i < collection.size(); i++) {
			ExAttachmentfilter record = new ExAttachmentfilter(connection);
			AttachmentFilter filter = (AttachmentFilter) collection.get(i);
			// Flags are written as "1" or "0" to match the equals("1") test used when loading.
			record.setM_matchCase(filter.isMatchCase() ? "1" : "0");
			record.setM_operator(new Integer(filter.getOperator()));
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_value(filter.getValue());
			record.setM_weight(new Integer(filter.getWeight()));
			record.setM_origin(new Integer(filter.getOrigin()));
			record.insert();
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
	private boolean saveBlackDomains(RulesDataHolder profile, Connection connection) {
		// One row is written per domain in the profile, after all of its old domain rows are
		// removed.
		if (new ExBlackListedDomainsCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;

		for (Object domain : profile.getBlackListedDomains()) {
			ExBlackListedDomains record = new ExBlackListedDomains(connection);
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_domainName((String) domain);
			record.setM_origin(new Integer(3));
			record.insert();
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
	private boolean saveBlackIps(RulesDataHolder profile, Connection connection) {
		// One row is written per IP in the profile, after all of its old black IP rows are
		// removed.
		if (new ExBlacklistedipCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;

		for (Object ip : profile.getBlackListedIP()) {
			ExBlacklistedip record = new ExBlacklistedip(connection);
			record.setM_ipaddress((String) ip);
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_origin(new Integer(3));
			record.insert();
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
	private boolean saveBodyFilters(RulesDataHolder profile, Connection connection) {
		// The old rows are removed first, as for the other rule kinds. A failed delete returns
		// false before any insert.
		if (new ExBodyfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector collection = profile.getBodyFilters();
		for (int i = 0; i < collection.size(); i++) {
			ExBodyfilter record = new ExBodyfilter(connection);
			BodyFilter filter = (BodyFilter) collection.get(i);
			record.setM_matchCase(filter.isMatchCase() ? "1" : "0");
			record.setM_operator(new Integer(filter.getOperator()));
			// The pre-processor flag uses the same "1"/"0" encoding that loadBodyFilters reads.
			record.setM_preprocessor(filter.isPreProcessor() ? "1" : "0");
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_value(filter.getValue());
			record.setM_weight(new Integer(filter.getWeight()));
			record.setM_origin(new Integer(filter.getOrigin()));
			record.insert();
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
	private boolean saveCustomRules(RulesDataHolder profile, Connection connection) {
		// Custom rule rows are cleared before the profile's current filters are written.
		if (new ExCustomfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector list = profile.getCustomFilters();
		for (int i = 0; i < list.size(); i++) {
			ExCustomfilter record = new ExCustomfilter(connection);
			CustomFilter filter = (CustomFilter) list.get(i);
			// The runtime class name is stored so that loadCustomRules can recreate the filter
			// with Class.forName. If a filter class is renamed or moved, its saved rows are
			// skipped on the next load.
			record.setM_className(filter.getClass().getName());
			record.setM_enabled(filter.isEnabled() ? "1" : "0");
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_weight(new Integer(filter.getWeight()));
			record.setM_origin(new Integer(filter.getOrigin()));
			record.insert();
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
	private boolean saveHeaderRules(RulesDataHolder profile, Connection connection) {
		// The profile's header rules replace whatever rows existed. A failed delete leaves the
		// old rows in place and returns false.
		if (new ExHeaderfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;

		Vector collection = profile.getHeaderFilters();

		for (int i = 0; i < collection.size(); i++) {
			ExHeaderfilter record = new ExHeaderfilter(connection);
			HeaderFilter filter = (HeaderFilter) collection.get(i);
			record.setM_matchCase(filter.isMatchCase() ? "1" : "0");
			record.setM_operator(new Integer(filter.getOperator()));
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_value(filter.getValue());
			record.setM_weight(new Integer(filter.getWeight()));
			record.setM_headerPart(new Integer(filter.getHeaderPart()));
			record.setM_origin(new Integer(filter.getOrigin()));
			record.insert();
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
	private boolean saveMailActions(RulesDataHolder profile, Connection connection) {
		// The old action rows are removed so that only the three rows written below remain for
		// this profile.
		if (new ExMailactionsCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;

		// One row is written for each of the three action types

		MailAction settings = profile.getMailAction();

		// 1. Good row
		ExMailactions record = new ExMailactions(connection);
		// The letters G, P and S must match the ones loadMailActions tests for. All three rows are
		// written on each save, even when the settings still hold their initial values.
		record.setM_profileid(new Integer(profile.getProfileId()));
		record.setM_type("G");
		record.setM_forwardTo(settings.getGoodForwardTo());
		record.setM_value(new Integer(settings.getGoodAction()));
		record.insert();

		// 2. Possible row
		record = new ExMailactions(connection);
		record.setM_profileid(new Integer(profile.getProfileId()));
		record.setM_type("P");
		record.setM_forwardTo(settings.getPossibleForwardTo());
		record.setM_value(new Integer(settings.getPossibleAction()));
		record.insert();

		// 3. Spam Row
		record = new ExMailactions(connection);
		record.setM_profileid(new Integer(profile.getProfileId()));
		record.setM_type("S");
		record.setM_forwardTo(settings.getSpamForwardTo());
		record.setM_value(new Integer(settings.getSpamAction()));
		record.insert();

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
	private boolean saveProfileRecord(RulesDataHolder profile, Connection connection) {
		boolean success = true;
		ExProfile record = new ExProfile(connection);
		boolean insert = true;
		try {
			// Whether to insert or update depends on whether a row with this profile ID already
			// exists. If this check throws, nothing is written and false is returned.
			if (record.fetchByPk(new Integer(profile.getProfileId()))) {
				insert = false; // It was updated instead of inserting a new
								// record
			}
			// The creation time is set only for a new row. The modification time below is set on
			// every save.
			if (insert)
				record.setM_createdOn(new Timestamp(System.currentTimeMillis()));
			record.setM_lastmodified(new Timestamp(System.currentTimeMillis()));
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_contentweight(new Integer(profile.getContentWeight()));
			record.setM_domainweight(new Integer(profile.getDomainValidationWeight()));
			record.setM_ipweight(new Integer(profile.getIpWeight()));
			record.setM_scorethreshold(new Integer(profile.getScoreThreshold()));
			record.setM_possiblethreshold(new Integer(profile.getPossibleSpamThreshold()));
			record.setM_profileVersion(new Integer(profile.getProfileVersion()));
			record.setM_bypassAuthenticatedUsers(String.valueOf(profile.isBypassAuthenticatedUsers()));
			record.setM_bypassSenderFilterIfMatchesReceipient(String.valueOf(profile.isBypassSenderFilterIfMatchesReceipient()));
			record.setM_deletionThreshold(new Integer(profile.getDeletionThreshold()));
			record.setM_userBuddyEnemyScore(new Integer(profile.getUserBuddyEnemyScore()));
			record.setM_userBuddyEnemyListEnabled(String.valueOf(profile.isUserBuddyEnemyListEnabled()));
			record.setM_bayesianAutoShrinkEnabled(String.valueOf(profile.isBayesianAutoShrinkEnabled()));
			record.setM_bayesianAutoShrinkOccurrenceCount(new Integer(profile.getBayesianAutoShrinkOccurrenceCount()));
			record.setM_bayesianAutoShrinkWordCount(new Integer(profile.getBayesianAutoShrinkWordCount()));
			record.setM_bayesianInterestedWord(new Integer(profile.getBayesianInterestingWordCount()));
			record.setM_bayesianLearningCurve(new Integer(profile.getBayesianLearningCurve()));
			record.setM_bayesianGraduationCurve(new Integer(profile.getBayesianGraduationCurve()));
			record.setM_bayesianMaxRepeat(new Integer(profile.getBayesianMaxRepeat()));
			record.setM_bayesianMaxStringLength(new Integer(profile.getBayesianMaxStringLength()));
			record.setM_bayesianMinStringLength(new Integer(profile.getBayesianMinStringLength()));
			record.setM_bayesianScore(new Integer(profile.getBayesianScoreInXeams()));
			record.setM_bayesianStatus(new Integer(profile.getBayesianStatus()));
			record.setM_maxEmailSize(new Double(profile.getMaxEmailSize()));
			record.setM_maxEmailSizeAction(new Integer(profile.getMaxEmailSizeAction()));
			record.setM_whiteBlackListScore(new Integer(profile.getWhiteBlackListScore()));
			record.setM_autoLearnSender(String.valueOf(profile.isAutoLearnSender()));
			record.setM_bypassThreashold(new Integer(profile.getBypassThreashold()));
			record.setM_spfEnabled(String.valueOf(profile.getSpfFilter().isEnabled()));
			SPFScore spfScore = profile.getSpfFilter().getSPFScore();
			record.setM_spfErrorScore(new Integer(spfScore.getERRORScore()));
			record.setM_spfFailScore(new Integer(spfScore.getFAILScore()));
			record.setM_spfNeutralScore(new Integer(spfScore.getNEUTRALScore()));
			record.setM_spfNoneScore(new Integer(spfScore.getNONEScore()));
			record.setM_spfPassScore(new Integer(spfScore.getPASSScore()));
			record.setM_spfSoftfailScore(new Integer(spfScore.getSOFTFAILScore()));
			record.setM_spfTrustedPassScore(new Integer(spfScore.getTRUSTEDPASSScore()));
			record.setM_spfUnknownScore(new Integer(spfScore.getUNKNOWNScore()));

			if (insert) {
				record.insert();
			} else {
				record.post();
			}
		} catch (SQLException e) {
			LoggingFW.log(Level.ERROR_INT, this,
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
	private boolean saveRblServers(RulesDataHolder profile, Connection connection) {
		// The RBL rows for the profile are replaced, not merged. A failed delete returns false
		// and inserts nothing.
		if (new ExRblserverCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector collection = profile.getRBLServers();
		for (int i = 0; i < collection.size(); i++) {
			ExRblserver record = new ExRblserver(connection);
			RBLServer server = (RBLServer) collection.get(i);
			record.setM_description(server.getDescription());
			record.setM_domain(server.getDomain());
			record.setM_enabled(server.isEnabled() ? "1" : "0");
			record.setM_firstIPOnly(server.isFirstIPOnly() ? "1" : "0");
			record.setM_fullName(server.getFullName());
			record.setM_ipReversed(server.isIpReversed() ? "1" : "0");
			record.setM_lookupUrl(server.getLookupUrl());
			record.setM_msgIfFound(server.getMsgIfFound());
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_resultIfBlackListed(server.getResultIfBlackListed());
			record.setM_score(new Integer(server.getScore()));
			record.setM_shortName(server.getShortName());
			record.setM_siteURL(server.getSiteUrl());
			record.setM_origin(new Integer(server.getOrigin()));
			record.insert();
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
	private boolean saveSenderRules(RulesDataHolder profile, Connection connection) {
		// Sender rows are deleted and then rewritten from the profile's list.
		if (new ExSenderfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector collection = profile.getSenderFilters();
		for (int i = 0; i < collection.size(); i++) {
			ExSenderfilter record = new ExSenderfilter(connection);
			SenderFilter senderFilter = (SenderFilter) collection.get(i);
			record.setM_matchCase(senderFilter.isMatchCase() ? "1" : "0");
			record.setM_operator(new Integer(senderFilter.getOperator()));
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_value(senderFilter.getValue());
			record.setM_weight(new Integer(senderFilter.getWeight()));
			record.setM_origin(new Integer(senderFilter.getOrigin()));
			record.insert();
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
	private boolean saveSubjectRules(RulesDataHolder profile, Connection connection) {
		// Subject rows are deleted and then rewritten from the profile's list.
		if (new ExSubjectfilterCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		Vector collection = profile.getSubjectFilters();
		for (int i = 0; i < collection.size(); i++) {
			ExSubjectfilter record = new ExSubjectfilter(connection);
			SubjectFilter filter = (SubjectFilter) collection.get(i);
			record.setM_matchCase(filter.isMatchCase() ? "1" : "0");
			record.setM_operator(new Integer(filter.getOperator()));
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_value(filter.getValue());
			record.setM_weight(new Integer(filter.getWeight()));
			record.setM_origin(new Integer(filter.getOrigin()));
			record.insert();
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
	private boolean saveWhiteIps(RulesDataHolder profile, Connection connection) {
		// One row is written per IP in the profile, after all of its old white IP rows are
		// removed.
		if (new ExWhitelistedipCollection(connection).deleteForOneProfile(profile.getProfileId()) < 0)
			return false;
		for (Object ip : profile.getWhiteListedIP()) {
			ExWhitelistedip record = new ExWhitelistedip(connection);
			record.setM_ipaddress((String) ip);
			record.setM_profileid(new Integer(profile.getProfileId()));
			record.setM_origin(new Integer(3));
			record.insert();
		}
		return true;
	}
}
