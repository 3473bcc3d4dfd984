/*
 * Copies a mail-filtering profile between a Profile object and an XML file named after the profile
 * id. The profile covers scores, thresholds, Bayesian, SPF and footer settings, search filters,
 * RBL servers, address lists, country filters, forwarders, custom filters and actions. Reading
 * takes two steps: load or loadFrom first parses text into the inherited document, and only then
 * does loadSettings walk that tree by element name. Writing runs the other way:
 * writeProfileDocument rebuilds the shared document from the Profile, and save or exportProfile
 * serialize it under a temporarily forced ISO-8859-1 encoding. Each read helper and its write
 * helper must use the same element names.
 */
package app.profile;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.ActionSettings;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.CountryFilter;
import com.velronia.xeams.rulesengine.Forwarder;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.Profile;
import com.velronia.xeams.rulesengine.RblServer;
import com.velronia.xeams.rulesengine.SearchFilter;
import com.velronia.xeams.rulesengine.SenderFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import app.common.CommonUtils;
import app.common.ZipUtils;
import app.xml.XmlConfigFile;
import app.xml.XmlEncoding;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Gets parsing, lookups such as getString, getInt, findNode and getChildValue, and saving from
 * XmlConfigFile. It works on the single inherited document field, so a load followed by a save or
 * export on the same instance replaces the tree that was read.
 */
public final class ProfileFileStore extends XmlConfigFile implements ProfileStorage {

	/**
	 * Shared prefix for every per-profile file, built from the configured config path;
	 * profileFileName appends the id and the extension to it.
	 */
	public static final String profilePrefix = AppConfig.getConfigPath()  + "Profile_";
	/**
	 * Template used when a profile file is missing or cannot be recovered. It has the same name
	 * profileFileName(0) would produce, so the template is the file for id 0.
	 */
	private static final String templatePath =  AppConfig.getConfigPath()  + "Profile_0.xml";	
	
	/**
	 * Builds the full path for one profile. For example, with a config path of conf/ and id 7 the
	 * result is conf/Profile_7.xml, the path load reads and save writes.
	 */
	public static String profileFileName( int id ) {
		return profilePrefix + id + ".xml";
	}
	
	/**
	 * Copies everything from the already parsed document into the given profile. It first sets the
	 * top-level settings, then adds one entry per child element of each list section. It returns
	 * false only when a number in the first block cannot be parsed. Sections absent from the
	 * document add nothing. Call it only after loadFile or loadFromStream has succeeded, since it
	 * reads whatever tree is current.
	 */
	private boolean loadSettings( Profile profile ) {						
		try {
			// The profile id is read as text and parsed. A non-number jumps to the catch below,
			// which returns false before any filters are read.
			int profileId = Integer.parseInt( getString( "profileId" ));
			// A mismatch is only logged. The file's values are still copied into the profile, and
			// its in-memory id is not changed.
			if ( profileId != profile.getProfileId() )
				LoggingFW.log( 30000, this, "The profile id read from file is " + profileId + ", but in memory value = " + profile.getProfileId());
			// These five settings are parsed with Integer.parseInt, so each must be present as a
			// number. From profileVersion on, getInt is given a second value that the setting
			// takes instead, such as 1 for profileVersion.
			profile.setContentWeight(Integer.parseInt(getString("contentWeight")));
			profile.setDomainWeight(Integer.parseInt(getString("domainWeight")));
			profile.setIpWeight(Integer.parseInt(getString("ipWeight")));
			profile.setPossibleThreshold(Integer.parseInt(getString("possibleThreshold")));
			profile.setScoreThreshold(Integer.parseInt(getString("scoreThreshold")));
			profile.setProfileVersion(getInt("profileVersion", 1));
			// Only the exact, case-sensitive text true enables this flag. Any other text, TRUE
			// included, disables it.
			profile.setBypassAuthenticatedUsers( getString("bypassAuthenticatedUsers").equals("true"));
			// The reverse rule applies here: only the exact text false disables the flag. Any
			// other value, such as False or an empty one, enables it, so the setting is on unless
			// it is written exactly false.
			profile.setBypassSenderFilterIfMatchesRecipient( getString("bypassSenderFilterIfMatchesReceipient").equals("false") == false );
			profile.setDeletionThreshold( getInt( "deletionThreshold", 3000 ));
			// The default of 500 used here matches the deletion threshold value that the check
			// below replaces with 3000. The two numbers are unrelated settings that happen to
			// share a value.
			profile.setUserBuddyEnemyScore( getInt( "userBuddyEnemyScore", 500 ));
			profile.setUserBuddyEnemyListEnabled( getString("userBuddyEnemyListEnabled").equals("false") == false );
			// A deletion threshold of 500 is reset to 3000
			if ( profile.getDeletionThreshold() == 500 )
				profile.setDeletionThreshold( 3000 );
			
			// Basic Bayesian Settings
			profile.setBayesianAutoShrinkEnabled(getString("bayesianAutoShrinkEnabled").equals("true"));
			// From here on, Bayesian limits use getInt with the values given as the second
			// argument. These settings never cause the false return that the required fields above
			// can.
			profile.setBayesianAutoShrinkOccurrenceCount(getInt("bayesianAutoShrinkOccurrenceCount", 5));
			profile.setBayesianAutoShrinkWordCount(getInt("bayesianAutoShrinkWordCount", 1000000));
			profile.setBayesianInterestedWord(getInt("bayesianInterestedWord", 10));
			profile.setBayesianLearningCurve(getInt("bayesianLearningCurve", 5000));
			profile.setBayesianGraduationCurve(getInt("bayesianGraduationCurve", 50000));
			profile.setBayesianMaxRepeat(getInt("bayesianMaxRepeat", 2));
			profile.setBayesianMaxStringLength(getInt("bayesianMaxStringLength", 25));
			profile.setBayesianMinStringLength( getInt( "bayesianMinStringLength", 3 ));
			profile.setBayesianScore(getInt("bayesianScore", 70));
			profile.setBayesianStatus(getInt("bayesianStatus", 1));
			
			// Max email size
			profile.setMaxEmailSize(getInt("maxEmailSize", 1024000));
			// The int is narrowed to a byte, so values outside -128 to 127 wrap. For example, 200
			// would become -56. The writer stores getMaxEmailSizeAction as it is.
			profile.setMaxEmailSizeAction( (byte)getInt("maxEmailSizeAction", 0));
						
			profile.setWhiteBlackListScore( getInt( "whiteBlackListScore", 200 ));
			
			profile.setAutoLearnSender( getString( "autoLearnSender" ).equals( "true" ));
			// The element name bypassThreashold is the same one writeProfileDocument writes.
			// Renaming it on only one side makes every loaded profile fall back to -5000.
			profile.setBypassThreshold( getInt( "bypassThreashold", -5000 ));
			
			profile.setSenderHistoryScore( getInt( "senderHistoryScore", 200 ));
			profile.setDkimScore(getInt("dkimScore", 60));
			
			// SPF is enabled unless the file says exactly false. The eight SPF scores each have
			// their own value to use when none is given, for example 200 for fail and -200 for
			// trusted pass.
			profile.getSpfSettings().setEnabled(getString("spfEnabled").equals("false") == false);
			profile.getSpfSettings().getScores().setErrorScore( getInt( "spfErrorScore", 50 ));
			profile.getSpfSettings().getScores().setFailScore( getInt( "spfFailScore", 200 ));
			profile.getSpfSettings().getScores().setNeutralScore( getInt( "spfNeutralScore", 0 ));
			profile.getSpfSettings().getScores().setNoneScore( getInt( "spfNoneScore", 0 ));
			profile.getSpfSettings().getScores().setPassScore( getInt( "spfPassScore", 0 ));
			profile.getSpfSettings().getScores().setSoftfailScore( getInt( "spfSoftfailScore", 40 ));
			profile.getSpfSettings().getScores().setUnknownScore( getInt( "spfUnknownScore", 0 ));
			profile.getSpfSettings().getScores().setTrustedPassScore( getInt( "spfTrustedPassScore", -200 ));
			
			profile.setFooterEnabledProxy( getString( "footerEnabledProxy" ).equals( "true" ));
			profile.setFooterEnabledStaging( getString( "footerEnabledStaging" ).equals( "true" ));
			profile.setFooterSkipForLocalDomains(getString("footerSkipForLocalDomains").equals("true"));
			profile.setFooterSkipForNonAuthUsers(getString("footerSkipForNonAuthUsers").equals("true"));
			// The writer stores this message in a CDATA section, so markup characters in the
			// footer need no escaping in the file.
			profile.setFooterMessage( getString( "footerMessage" ));
			
			// Event Sink Class Name
			profile.setEventSinkClassName( getString( "eventSinkClassName" ));
						
			profile.setBulkCount( getInt( "bulkCount", 5 )); // By default bulk count is 5
			profile.setBulkScore(getInt("bulkScore", 60)); // By default bulk score is 60 
			profile.setBulkScoreThreshold(getInt("bulkScoreThreshold", -50)); // By default bulk score threshold is -50
			
			// Mark Messages feature
			profile.setUseFooterToMarkMessage( getString( "useFooterToMarkMessage" ).equals( "true" ));
			profile.setFooterHostForMarkMessages( getString( "footerHostForMarkMessages" ));
			profile.setFooterMessageForMarkMessages( getString( "footerMessageForMarkMessages" ));
			
			// Filtering follows the inverted rule used for the other flags: only the exact text
			// false turns it off.
			profile.setFilteringEnabled( getString("filteringEnabled").equals("false") == false );
			
		} catch ( NumberFormatException e ) {
			LoggingFW.log(40000, this, "Profile id is not an integer" );
			return false; 
		}		
				
		// ------------------------------------------------------------------------------
		// READ body filters
		Node bodyFilters = findNode( "bodyFilters", 5 ); // go to the body filter node		
		if ( bodyFilters != null ) {
			NodeList list = bodyFilters.getChildNodes();
			// getChildNodes also returns any whitespace text between elements, which the
			// ELEMENT_NODE test below skips. For example, two indented filters can give five child
			// nodes but only two filters.
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node bodyFilterNode = list.item(i);
				if ( bodyFilterNode.getNodeType() == Node.ELEMENT_NODE ) {
					BodyFilter bodyFilter= new BodyFilter();
					Node node = bodyFilterNode;
					SearchFilter sf = bodyFilter;
					ProfileFileStore pfs = this;
					
					// The flag is compared case-insensitively, so true and TRUE both set it. Any
					// other text, empty included, clears it.
					String preProcessor = pfs.getChildValue( node, "preProcessor");
					if ( preProcessor.equalsIgnoreCase( "true" ))
						bodyFilter.setPreProcessor(true);
					else
						bodyFilter.setPreProcessor(false);
					
					// The shared search fields are read first so the operator can be tested.
					// Operator value 7 also sets the body filter's special-operator flag. The
					// result of readSearchFilter is not checked for body filters.
					pfs.readSearchFilter(sf, node);
					if (sf.getOperator() == 7)
						bodyFilter.setSpecialOperator(true);
					// Body filters go under entry key 2. The other sections use keys 5, 4, 6, 7,
					// 1, 11, 10, 13, 8, 14 and 3, and addEntry tells the kinds apart by these
					// numbers.
					profile.addEntry(2, bodyFilter);
					
					// This logs each body filter's value and operator text as it is read.
					LoggingFW.log(10000, this, "Read: '" + bodyFilter.getValue() + "', operator = " + bodyFilter.getOperatorString());
				} 						
			}			
		}
			
		// ------------------------------------------------------------------------------
		// READ RBL Servers
		Node rblServersNode = findNode( "rblServers", 5 ); // go to the RBL server node		
		if ( rblServersNode != null ) { 
			NodeList list = rblServersNode.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node rblServerNode = list.item(i);
				if ( rblServerNode.getNodeType() == Node.ELEMENT_NODE ) {
					RblServer rblServer = new RblServer();
					// readRblServer returns false when the weight is not a number or is rejected
					// as invalid input. That server is dropped and the loop moves on to the next
					// one.
					if ( readRblServer( rblServer, rblServerNode ) ) {
						// Do not read ordb
						if ( rblServer.getShortName().equalsIgnoreCase("ordb") == false )
							profile.addEntry(5, rblServer );
					}			
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ header filters
		Node headerFilters = findNode( "headerFilters", 5 ); // go to the header filter node		
		if ( headerFilters != null ) {
			NodeList list = headerFilters.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node headerFilterNode = list.item(i);
				if ( headerFilterNode.getNodeType() == Node.ELEMENT_NODE ) {	
					HeaderFilter headerFilter = new HeaderFilter();
					Node node = headerFilterNode;
					// headerPart is parsed before the shared fields and outside any try. A missing
					// or non-numeric value therefore throws NumberFormatException out of
					// loadSettings and load, rather than causing a false return.
					headerFilter.setHeaderPart(Integer.parseInt(getChildValue(node, "headerPart")));
					if (readSearchFilter(headerFilter, node) == true)
						profile.addEntry(4, headerFilter);
				}
			}
		} 		
		
		// ------------------------------------------------------------------------------
		// READ sender filters
		Node senderFilters = findNode( "senderFilters", 5 ); // go to the sender filter node		
		if ( senderFilters != null ) {
			NodeList list = senderFilters.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node senderFilterNode = list.item(i);
				if ( senderFilterNode.getNodeType() == Node.ELEMENT_NODE ) {
					SenderFilter senderFilter = new SenderFilter();
					Node node = senderFilterNode;
					// domainPart follows the same rule as headerPart: a bad value throws out of
					// the method. Each readable sender filter goes under key 6.
					senderFilter.setDomainPart(Integer.parseInt(getChildValue(node, "domainPart")));
					if (readSearchFilter(senderFilter, node) == true)
						profile.addEntry(6, senderFilter);					
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ subject filters
		Node subjectFilters = findNode( "subjectFilters", 5 ); // go to the subject filter node		
		if ( subjectFilters != null ) { 
			NodeList list = subjectFilters.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node subjectFilterNode = list.item(i);
				if ( subjectFilterNode.getNodeType() == Node.ELEMENT_NODE ) {
					SubjectFilter subjectFilter = new SubjectFilter();
					Node node = subjectFilterNode;
					SearchFilter sf = subjectFilter;
					ProfileFileStore pfs = this;
					// Subject filters carry only the shared search fields and are stored under key
					// 7.
					if ( pfs.readSearchFilter(sf, node))
						profile.addEntry(7, subjectFilter);					
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ attachment filters
		Node attachmentFilters = findNode( "attachmentFilters", 5 ); // go to the attachment filter node
		
		if ( attachmentFilters != null ) {
			NodeList list = attachmentFilters.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node attachmentFilterNode = list.item(i);
				if ( attachmentFilterNode.getNodeType() == Node.ELEMENT_NODE ) {
					AttachmentFilter attachmentFilter = new AttachmentFilter();
					Node node = attachmentFilterNode;
					SearchFilter sf = attachmentFilter;
					ProfileFileStore pfs = this;
					// Attachment filters also carry only the shared search fields and are stored
					// under key 1.
					if ( pfs.readSearchFilter(sf, node))
						profile.addEntry(1, attachmentFilter);					
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// Black-listed domains and addresses
		Node blackListedDomains = findNode( "blackListedDomains", 5 ); // go to the black-listed domain node		
		if ( blackListedDomains != null ) { 
			NodeList list = blackListedDomains.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node blackListedDomainNode = list.item(i);
				// The text of each element is added as it stands, without parsing: domains under
				// key 11, blacklisted IPs under 10, whitelisted IPs under 13 and trusted IPs under
				// 8.
				if ( blackListedDomainNode.getNodeType() == Node.ELEMENT_NODE )
					profile.addEntry(11, getNodeText( blackListedDomainNode ));
			}
		}
			
		// ------------------------------------------------------------------------------
		// Black-listed IPs
		Node blackListedIPs = findNode( "blackListedIPs", 5 ); // go to the black-listed IP node		
		if ( blackListedIPs != null ) { 
			NodeList list = blackListedIPs.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node blackListedIPNode = list.item(i);
				if ( blackListedIPNode.getNodeType() == Node.ELEMENT_NODE ) 
					profile.addEntry(10, getNodeText( blackListedIPNode ));
			}
		}
		
		// ------------------------------------------------------------------------------
		// White-listed IPs
		Node whiteListedIPsNode = findNode( "whiteListedIPs", 5 ); // go to the white-listed IP node		
		if ( whiteListedIPsNode != null ) { 
			NodeList list = whiteListedIPsNode.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node whiteListedIPNode = list.item(i);
				if ( whiteListedIPNode.getNodeType() == Node.ELEMENT_NODE ) 
					profile.addEntry(13, getNodeText( whiteListedIPNode ));
			}
		}
		
		// ------------------------------------------------------------------------------
		// Trusted IPs
		Node trustedIPsNode = findNode( "trustedIPs", 5 ); // go to the trusted IP node		
		if ( trustedIPsNode != null ) { 
			NodeList list = trustedIPsNode.getChildNodes();
			for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
				Node trustedIPNode = list.item(i);
				if ( trustedIPNode.getNodeType() == Node.ELEMENT_NODE ) 
					profile.addEntry(8, (Object) getNodeText( trustedIPNode ));
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ country filters		
		Node countryFiltersNode = findNode( "countryFilters", 3 ); // go to the country filter node		
		if ( countryFiltersNode != null ) {
			NodeList list = countryFiltersNode.getChildNodes();
			if ( list != null ) {
				for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
					Node countryFilterNode = list.item(i);
					if ( countryFilterNode.getNodeType() == Node.ELEMENT_NODE ) 
						readCountryFilter( profile , countryFilterNode);
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ forwarders 	
		Node forwardersNode = findNode( "forwarders", 3 ); // go to the forwarder node		
		if ( forwardersNode != null ) {
			NodeList list = forwardersNode.getChildNodes();
			if ( list != null ) {
				for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
					Node forwarderNode = list.item(i);
					if ( forwarderNode.getNodeType() == Node.ELEMENT_NODE ) {
						Forwarder forwarder = new Forwarder();
						Node node = forwarderNode;
						Profile p = profile;
						ProfileFileStore pfs = this;
						forwarder.setForwardTo(pfs.getChildValue(node, "forwardTo"));
						// The message type is read from an element named countryCode, with 1 as
						// its default. This matches writeForwarder, which stores getMsgType under
						// that same name.
						forwarder.setMsgType(pfs.getChildInt(node, "countryCode", 1 ));
						forwarder.setRecipient(pfs.getChildValue(node, "recipient"));
						// Forwarders are appended straight to the list from getForwarders rather
						// than through addEntry like the other entries.
						p.getForwarders().add(forwarder);
					}
				}
			}
		}	
		

		// ------------------------------------------------------------------------------
		// READ custom filters		
		Node customFilterNode = findNode( "customFilters", 3 ); // go to the custom filter node		
		if ( customFilterNode != null ) {
			NodeList list = customFilterNode.getChildNodes();
			if ( list != null ) {
				for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
					Node cNode = list.item(i);
					if ( cNode.getNodeType() == Node.ELEMENT_NODE )
						readCustomFilter( profile , cNode);
				}
			}
		}
		
		// ------------------------------------------------------------------------------
		// READ Action
		Node actions = findNode( "actions", 3 ); // go to the actions node		
		if ( actions != null ) {
			NodeList list = actions.getChildNodes();
			if ( list != null ) {
				// Action settings are changed in place on the profile's own ActionSettings object.
				// Types missing from the file keep their current values.
				ActionSettings as = profile.getActionSettings();
				for ( int i = 0; i < list.getLength(); i++ ) { // iterate through all the child elements			
					Node cNode = list.item(i);
					if ( cNode.getNodeType() == Node.ELEMENT_NODE ) {
						Element e = (Element)cNode;
						// Under the DOM contract, getAttribute returns an empty string for a
						// missing attribute. An action with no type therefore matches no branch
						// and is ignored.
						String type = e.getAttribute( "type" );
						if ( type != null ) {
							try {
								// The letters G, P and S are compared case-insensitively, and any
								// other letter is ignored. For example, type s with value 2 sets
								// the spam action to 2 and the spam forward target to the
								// forwardTo attribute, or to an empty string if it is absent.
								if ( type.equalsIgnoreCase( "G" )) { 
									as.setGoodAction( Integer.parseInt( e.getAttribute( "value" )));
									as.setGoodForwardTo( e.getAttribute( "forwardTo" ));
								} else if ( type.equalsIgnoreCase( "P" )) {
									as.setPossibleAction( Integer.parseInt( e.getAttribute( "value" )));
									as.setPossibleForwardTo( e.getAttribute( "forwardTo" ));
								} else if ( type.equalsIgnoreCase( "S" )) {
									as.setSpamAction( Integer.parseInt( e.getAttribute( "value" )));
									as.setSpamForwardTo( e.getAttribute( "forwardTo" ));
								}
							} catch ( NumberFormatException e2 ) {
								LoggingFW.log(40000, this, "Unable to read value for mail actions. " + e2.getMessage() );
							}
						}
					}
				}
			}
		}
		// Reaching this point means success, even if some RBL servers, filters or actions were
		// skipped on the way.
		return true;
	}
	
	// Always returns true; missing optional values fall back to defaults
	private boolean readSearchFilter( SearchFilter sf, Node node ) {
		// Operator and weight are parsed without a catch, so a missing or non-numeric one throws
		// out to the caller. matchCase is true only for the exact text true.
		sf.setOperator(Integer.parseInt(getChildValue(node, "operator")));
		sf.setValue(getChildValue(node, "searchFor"));
		sf.setWeight(Integer.parseInt(getChildValue(node, "weight")));
		sf.setMatchCase(getChildValue(node, "matchCase").equals("true"));
		try {
			// If an origin element is missing, the filter gets origin 1.
			sf.setOrigin(Integer.parseInt(getChildValueOrDefault(node, "origin", "1")));
			// A filter without a lastModified element gets the time it was loaded. The next save
			// then writes that time to the file.
			sf.setLastModified(Long.parseLong(getChildValueOrDefault(node, "lastModified", System.currentTimeMillis() + "")));
			// An expiration of 0 means the filter never expires. The writers skip a filter only
			// when its expiration is above 0 and earlier than the current time.
			sf.setExpirationDate( Long.parseLong( getChildValueOrDefault(node, "expirationDate", "0" )));
		} catch ( NumberFormatException e ) {
			sf.setOrigin(1);
			sf.setLastModified(System.currentTimeMillis());
		}
		return true;
	}
	
	/**
	 * Builds one country filter. allIP is true only for the exact text true, and weight becomes
	 * the score through an unguarded parse. A bad origin falls back to 1 instead of failing.
	 */
	private boolean readCountryFilter( Profile profile, Node node ) {
		CountryFilter countryFilter = new CountryFilter();
		countryFilter.setAllIP(getChildValue(node, "allIP").equals("true"));
		countryFilter.setCountryCode(getChildValue(node, "countryCode"));
		countryFilter.setScore(Integer.parseInt(getChildValue(node, "weight")));
		try {
			countryFilter.setOrigin(Integer.parseInt(getChildValueOrDefault(node, "origin", "1" )));
		} catch ( NumberFormatException e ) {
			countryFilter.setOrigin(1);
		}	
		// The filter is stored under key 14. The true result is not used by the caller.
		profile.addEntry(14, countryFilter);		
		return true;
	}
	
	/**
	 * Builds a plugin filter from the class name stored in the element. It returns true only after
	 * the instance is added under key 3. A class that cannot be found or created, or a bad number,
	 * is logged and gives false. An object that is not a CustomFilter gives false without a log.
	 */
	private boolean readCustomFilter( Profile profile, Node node ) {		
		String className = getChildValue( node, "className" );
		try {
			// The class is loaded by name and created through its no-argument constructor.
			// writeCustomFilter stores getClass().getName(), so a saved filter reloads as the same
			// class as long as that class can still be loaded.
			Object obj = Class.forName( className ).newInstance();
			if ( !( obj instanceof CustomFilter )) {
				return false;
			}
			CustomFilter cf = (CustomFilter)obj;
			
			// enabled is set only when a value is returned. Otherwise the instance keeps whatever
			// its constructor set.
			String tmp = getChildValue( node, "enabled" );
			if ( tmp != null )
				cf.setEnabled( tmp.equals( "true" ));
				
			// Weight defaults to 0, origin to 1 and lastModified to the load time. A non-numeric
			// value in any of them lands in the NumberFormatException catch, and the filter is not
			// added.
			cf.setWeight(Integer.parseInt(getChildValueOrDefault(node, "weight", "0")));
			cf.setOrigin(Integer.parseInt(getChildValueOrDefault(node, "origin", "1" )));
			cf.setLastModified( Long.parseLong(getChildValueOrDefault(node, "lastModified", System.currentTimeMillis() + "")));
			profile.addEntry(3, cf);		
			return true;
		} catch ( InstantiationException e ) {
			LoggingFW.log( 30000, this, "Instation error: " + e.getMessage() );
		} catch ( IllegalAccessException e ) {
			LoggingFW.log( 30000, this, "Illegal access error: " + e.getMessage() );			
		} catch ( ClassNotFoundException e ) {
			LoggingFW.log( 30000, this, "Class not found error: " + e.getMessage() );
		} catch ( NumberFormatException e ) {
			LoggingFW.log( 30000, this, "Number format error: " + e.getMessage() );
		}		
		return false;
	}
	
	/**
	 * Parses the given file into the document, with recovery. If that fails, it tries a dated
	 * config archive and then the template. It returns true when one of them parsed, and the
	 * document holds whichever one that was. It returns false when all of them fail, or at once
	 * for profile id 99.
	 */
	private boolean loadWithRecovery( Profile profile, String profileName ) {
		if ( loadFile( profileName ) == false ) {
			// Profile id 99 gets no recovery: if its file cannot be parsed, the method logs and
			// returns false right away.
			if ( profile.getProfileId() == 99 ) {
				LoggingFW.log( 40000, this, "Unable to merge downloaded profile with the current profile. This means that new rules are not getting merged with " + ProductInfo.getProductName() + "." );
				return false;
			}
			// Profile is corrupted. See if there is an archive
			// Read that archive and then read the profile file again
			LoggingFW.log( 30000, this, "Actual profile seems to be corrupted. Will see if a backup is available." );
			// restoreFromArchive both extracts and re-parses the file. A false result means no
			// archive was found or the extracted file still did not parse.
			if ( restoreFromArchive( profileName ) == false ) {
				LoggingFW.log(40000, this, "Was not able to read " + profileName + ". Will use the default profile");
				try {
					// Before falling back to the template, a report with the file name and the
					// current call stack is mailed. A failure while sending is caught and ignored,
					// so the template fallback always follows.
					SupportMailer sm = new SupportMailer();
					StringBuffer sb = new StringBuffer();
					// A Throwable that is created but never thrown captures the current call stack
					// for the mail body.
					Throwable t = new Throwable();
					t.fillInStackTrace();
					sb.append( "This email is a result of profile corruption. Profile file name = " + profileName + " Stack trace = " + CommonUtils.LINE_SEP + 
						"-------------------------------------------------" + CommonUtils.LINE_SEP + 
						CommonUtils.getStackTrace( t ) + CommonUtils.LINE_SEP + 
						"-------------------------------------------------" + CommonUtils.LINE_SEP ); 
					
					sm.send(sb, ProductInfo.getProductName() + " Log Files", ProductInfo.getProductName() + " log sender", "autoresponder@mailer.example", "support@helpdesk.example", true);
				} catch ( VelroniaException e2 ) {
				}	
				
				// If the template parses, the method returns true with the template's contents.
				// The file path set earlier in load is not changed, so the next save writes those
				// template values to the profile's own file.
				if ( loadFile( templatePath ) == false ) 
					return false;

			} else {
				LoggingFW.log( 30000, this, "Original profile got corrupted. Was able to retrieve one from backup." );
			}
		}
		return true;	
	}
	
	/**
	 * Loads the profile whose id is already set on the given object. It resolves the file name,
	 * falls back to the template when the file does not exist, and parses with recovery. It then
	 * copies the settings. If even the template is missing, the process ends here rather than
	 * returning.
	 */
	@Override
	public final boolean load( Profile profile ) {		
		// ----------------------------------------------------------------------
		// Read the profile file. If file does not exist or is corrupted, read
		// from the template profile. If that file is also unavailable, exit. 
		// ----------------------------------------------------------------------
		// If profile is invalid, read the profile from the archieve folder	
		String profileName = profileFileName( profile.getProfileId() );		
		LoggingFW.log( 10000, this, "Profile file name is " + profileName );
		// The save path is set before the template substitution below. A profile read from the
		// template is therefore still saved under its own id.
		setFilePath( profileName ); // set rcPath in order to save the profile
		
		// If profile file does not exist, use the template profile and
		// if that file is not available, exit
		if ( ! new File( profileName ).exists() ) {
			profileName = templatePath;
			if ( ! new File( profileName ).exists() ) {
				LoggingFW.log( 50000, this, "Template profile not found" );				
				// When neither the profile file nor the template exists, the whole JVM stops with
				// exit status 0.
				System.exit(0);
			}			
		}
		// If for some reason, this file is corrupted, report this problem to the
		// development team so that it can be looked in to
		if ( loadWithRecovery( profile, profileName ) == false )
			return false;
					
		// Settings are copied only once some file has parsed. The return value then depends only
		// on the numeric checks in loadSettings.
		return loadSettings( profile );		
	}
		
	/**
	 * Loads a profile from an unparsed string.
	 * @param p - Profile to be loaded
	 * @param profile - Unparsed profile
	 * @return True if loaded successfully, false otherwise
	 */
	public final boolean loadFrom( Profile p, String profile ) {
		// Parses profile XML held in a string instead of a file, with no recovery and no change to
		// the save path. After a successful parse, loadSettings copies the values just as load
		// does.
		if ( loadFromStream( CommonUtils.strToInputStream( profile))) { // uses loadFromStream( inputstream ) from parent class
			return loadSettings(p);
		}
		return false;		
	}
	
	/**
	 * Looks for a dated config archive, extracts the file with the given path's name into the
	 * config directory, and parses it. It returns false without touching any file when none of the
	 * three archives exists.
	 */
	private boolean restoreFromArchive( String path ) {
		// Profile file can be recovered from the config archive		
		final String[] archives = new String[]{ 
			AppConfig.getConfigPath() + "archives/CONFIG_" + CommonUtils.calculateDateString(-2) +  ".zip",
			AppConfig.getConfigPath() + "archives/CONFIG_" + CommonUtils.calculateDateString(-3) +  ".zip",
			AppConfig.getConfigPath() + "archives/CONFIG_" + CommonUtils.calculateDateString(-1) +  ".zip" }; 
										
		// Archives are tried in the order of the offsets -2, -3 and -1 passed to
		// calculateDateString, and the first one that exists is used. For example, if only the -1
		// archive is present, it is chosen after two misses.
		File archive = new File( archives[0] );
		if ( archive.exists() == false ) {
			archive = new File( archives[1] );
			if ( archive.exists() == false ) {
				archive = new File( archives[2] );
				if ( archive.exists() == false ) {
					return false;
				}
			}
		}
		
		File targetFile = new File( path );
		LoggingFW.log(20000, this, targetFile.getName() + " will be extracted from " + archive.getAbsolutePath() );
		try {
			// Only the file name of path is used to pick the archive entry, and it is always
			// extracted into the config directory. Profile and template paths are built from that
			// same directory, so the loadFile below reads the extracted copy.
			ZipUtils.extractFile( archive.getAbsolutePath(), AppConfig.getConfigPath(), targetFile.getName(), null);
		} catch (VelroniaException e) {
			// An extraction failure is only logged. The loadFile after it still decides the
			// result, so a file left corrupt still gives false.
			LoggingFW.log(40000, this, e.getMessage(), e );
		}
		
		// official and full profile can be successfully read from the backup
		return loadFile( path );		
	}
	
	/**
	 * Fills one RBL server from its element. Only weight is guarded: a non-numeric weight or an
	 * invalid-input rejection gives false. The text fields are copied as they are.
	 */
	private boolean readRblServer( RblServer rblServer, Node rblServerNode ) {
		try {
			rblServer.setScore( Integer.parseInt( getChildValue(rblServerNode, "weight")));
		} catch ( NumberFormatException e ) {
			LoggingFW.log( 	40000, this, e.getMessage(), e );		
			return false;
		} catch ( InvalidInputException e ) {
			LoggingFW.log( 	40000, this, e.getMessage(), e );		
			return false;
		}
		rblServer.setDescription( getChildValue(rblServerNode, "description"));
		rblServer.setDomain( getChildValue(rblServerNode, "domain"));
		// The three booleans here are compared case-insensitively. The top-level profile flags use
		// exact matching instead.
		rblServer.setEnabled(getChildValue(rblServerNode, "enabled").equalsIgnoreCase("true"));;
		rblServer.setFirstIPOnly(getChildValue(rblServerNode, "firstIPOnly").equalsIgnoreCase("true"));;
		rblServer.setFullName( getChildValue(rblServerNode, "fullName"));
		rblServer.setIpReversed(getChildValue(rblServerNode, "ipReversed").equalsIgnoreCase("true"));;
		rblServer.setLookupUrl( getChildValue(rblServerNode, "lookupURL"));
		rblServer.setMsgIfFound( getChildValue(rblServerNode, "displayMsg"));
		rblServer.setResultIfBlackListed( getChildValue(rblServerNode, "returnedString"));
		rblServer.setShortName( getChildValue(rblServerNode, "shortName"));		
		rblServer.setSiteUrl( getChildValue(rblServerNode, "webSite"));						
		// origin and lastModified fall back to 1 and the current time when missing. They are
		// parsed outside any try, so a non-numeric value throws out of loadSettings.
		rblServer.setOrigin(Integer.parseInt(getChildValueOrDefault(rblServerNode, "origin", "1")));
		rblServer.setLastModified(Long.parseLong(getChildValueOrDefault(rblServerNode, "lastModified", System.currentTimeMillis() + "")));
		return true;
	}
	
	/**
	 * Appends the seven shared search-filter fields to the given element, each after indent(3),
	 * then indent(2) before the closing tag. It always returns true. The element names must match
	 * those readSearchFilter looks up.
	 */
	private boolean writeSearchFilter( SearchFilter filter, Node node ) {		
		
		Element elem = document.createElement( "operator" );
		elem.appendChild(document.createTextNode(filter.getOperator() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "searchFor" );
		elem.appendChild(document.createTextNode(filter.getValue()));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement("weight");
		elem.appendChild(document.createTextNode(filter.getWeight() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement("origin");
		elem.appendChild(document.createTextNode(filter.getOrigin() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement("matchCase");
		elem.appendChild(document.createTextNode(filter.isMatchCase() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement("lastModified");
		elem.appendChild(document.createTextNode(filter.getLastModified() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement("expirationDate");
		elem.appendChild(document.createTextNode(filter.getExpirationDate() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		// This trailing indent(2) is for the closing tag. The caller adds indent(2) before the
		// element and indent(1) or indent(2) after it.
		node.appendChild(indent(2));
		
		return true;
	}
	
	/**
	 * Writes countryCode, weight (taken from getScore), allIP and origin under the names
	 * readCountryFilter reads. It ends with indent(2) and returns true.
	 */
	private boolean writeCountryFilter( CountryFilter filter, Node node ) {
		Element elem = document.createElement( "countryCode" );
		elem.appendChild(document.createTextNode(filter.getCountryCode() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "weight" );
		elem.appendChild(document.createTextNode(filter.getScore() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "allIP" );
		elem.appendChild(document.createTextNode(filter.isAllIP() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);		
		
		elem = document.createElement( "origin" );
		elem.appendChild(document.createTextNode(filter.getOrigin() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);

		node.appendChild(indent(2));		
		return true;
	}
	
	private boolean writeCustomFilter( CustomFilter filter, Node node ) {
		Element elem = document.createElement( "className" );
		// The runtime class name is stored so readCustomFilter can create the same class again
		// through Class.forName.
		elem.appendChild(document.createTextNode(filter.getClass().getName() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "weight" );
		elem.appendChild(document.createTextNode(filter.getWeight() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "enabled" );
		elem.appendChild(document.createTextNode(filter.isEnabled() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "origin" );
		elem.appendChild(document.createTextNode(filter.getOrigin() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "lastModified" );
		elem.appendChild(document.createTextNode(filter.getLastModified() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		node.appendChild(indent(2));		
		return true;
	}
	
	/**
	 * Writes the forward target, the message type and the recipient list. The message type goes
	 * under the element name countryCode, which loadSettings also reads.
	 */
	private boolean writeForwarder( Forwarder filter, Node node ) {
		Element elem = document.createElement( "forwardTo" );
		elem.appendChild(document.createTextNode(filter.getForwardTo() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "countryCode" );
		elem.appendChild(document.createTextNode(filter.getMsgType() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
		
		elem = document.createElement( "recipient" );
		// The recipient is written as the text from getRecipientString and read back through
		// setRecipient with that text.
		elem.appendChild(document.createTextNode(filter.getRecipientString() + ""));
		node.appendChild(indent(3));
		node.appendChild(elem);
			
		node.appendChild(indent(2));		
		return true;
	}
	
	/**
	 * Appends one actions element with three action children: G for good, then S for spam, then P
	 * for possible. Each carries type, value and forwardTo attributes. The reader matches children
	 * by their type attribute, so this order has no effect on loading.
	 */
	private void writeActions( Profile p, Node node ) throws DOMException {
		Element elem = document.createElement( "actions" );
		Element le = null;		
		ActionSettings as = p.getActionSettings();
		
		le = document.createElement( "action" );
		le.setAttribute( "type", "G" );
		le.setAttribute( "value", as.getGoodAction() + "" );
		le.setAttribute( "forwardTo", as.getGoodForwardTo());		
		elem.appendChild(indent(2)); 
		elem.appendChild( le ); 
		
		le = document.createElement( "action" );
		le.setAttribute( "type", "S" );
		le.setAttribute( "value", as.getSpamAction() + "" );
		le.setAttribute( "forwardTo", as.getSpamForwardTo());
		elem.appendChild(indent(2));
		elem.appendChild( le );
		
		le = document.createElement( "action" );
		le.setAttribute( "type", "P" );
		le.setAttribute( "value", as.getPossibleAction() + "" );
		le.setAttribute( "forwardTo", as.getPossibleForwardTo());
		elem.appendChild(indent(2));
		elem.appendChild( le );
		
		// indent(1) puts the closing actions tag one level in. The surrounding indent(1) calls
		// place the element among the root's children.
		elem.appendChild(indent(1));
		node.appendChild( indent(1));
		node.appendChild( elem );
		node.appendChild( indent(1));
	}
	
	/**
	 * Rebuilds the document from the profile and writes it to the per-id file under ISO-8859-1. A
	 * backup copy is made first and deleted only after the write succeeds.
	 */
	@Override
	public final boolean save(Profile profile) {
		// The method returns this value from building the document, so a failed saveFile is logged
		// but does not change what save returns.
		boolean ret = writeProfileDocument( profile );
		String encoding = XmlEncoding.getEncoding();
		// Encoding is forced to ISO-8859-1 for the write. Afterwards the saved value is set again.
		XmlEncoding.setEncoding("ISO-8859-1");
		
		// The backup is created before the file is overwritten. If saveFile fails, the backup is
		// left in place, as the log message below says, for recovery on the next start.
		File pcf = createBackup( profileFileName( profile.getProfileId() ));		
		if ( saveFile( profileFileName( profile.getProfileId() ) ) ) { // save definitely profile
			pcf.delete(); // And kill profile backup copy			
			LoggingFW.log( 10000, this, "Successfully deleted the backup profile" );
		} else {
			LoggingFW.log( 40000, this, "Could not save a Profile. Next time the " +
					"Rules engine starts it will use the crash recovery system to restore rules." );
		}		
		// The encoding read before the write is put back on the shared XmlEncoding setting.
		XmlEncoding.setEncoding( encoding );		
		return ret;
	}
	
	/**
	 * Exports entire profile to a string.
	 */
	public final String exportProfile( Profile profile ) {
		// Rebuilding replaces any tree this instance loaded earlier. The result of the rebuild is
		// ignored, so the exported text reflects whatever was written.
		writeProfileDocument( profile );
		String encoding = XmlEncoding.getEncoding();
		XmlEncoding.setEncoding("ISO-8859-1");
		// The text is produced while ISO-8859-1 is in force, the same encoding save uses, and the
		// previous encoding is restored afterwards.
		String content = toXmlString();
		
		XmlEncoding.setEncoding( encoding );		
		return content;
	}
	
	/**
	 * Replaces the document with a new tree built from the profile. It writes the scalar settings
	 * first, then the list sections, then actions. Filters whose expiration has passed are left
	 * out. It returns false once any filter writer reports false, after which later filter
	 * elements stay empty.
	 */
	private boolean writeProfileDocument( Profile p ) {
		boolean toReturn = true;		
		LoggingFW.log( 10000, this, "About to a profile. File name is " + p.getProfileId());
				
		// A new document is created on each call, so entries removed from the profile disappear
		// from the file instead of lingering from an earlier load.
		document = createDocument();
		Element elem = null;
		Element docRoot = document.createElement("XeamsProfile");
		document.appendChild( docRoot );
														
		// Each scalar setting is appended after indent(1) under the exact name loadSettings reads.
		// Renaming one here without changing the reader makes it fall back to its default on the
		// next load.
		elem = document.createElement("profileId");
		elem.appendChild(document.createTextNode( p.getProfileId() + "" ));		
		docRoot.appendChild(indent(1)); // add space for a new line
		docRoot.appendChild(elem); // add profileId element		
		
		Element contentWeight = document.createElement("contentWeight");
		contentWeight.appendChild(document.createTextNode(p.getContentWeight() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(contentWeight);
		
		Element domainWeight = document.createElement("domainWeight");
		domainWeight.appendChild(document.createTextNode(p.getDomainWeight() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(domainWeight);
		
		Element ipWeight = document.createElement("ipWeight");
		ipWeight.appendChild(document.createTextNode(p.getIpWeight() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(ipWeight);
		
		Element scoreThreshold = document.createElement("scoreThreshold");
		scoreThreshold.appendChild(document.createTextNode(p.getScoreThreshold() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(scoreThreshold);
		
		Element possibleThreshold = document.createElement("possibleThreshold");
		possibleThreshold.appendChild(document.createTextNode(p.getPossibleThreshold() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(possibleThreshold);
		
		Element userBuddyEnemyScore = document.createElement("userBuddyEnemyScore");
		userBuddyEnemyScore.appendChild( document.createTextNode( p.getUserBuddyEnemyScore() + "" ));
		docRoot.appendChild( indent(1) );
		docRoot.appendChild(userBuddyEnemyScore );
		
		Element userBuddyEnemyListEnabled = document.createElement("userBuddyEnemyListEnabled");
		userBuddyEnemyListEnabled.appendChild( document.createTextNode( p.isUserBuddyEnemyListEnabled() + "" ));
		docRoot.appendChild( indent(1) );
		docRoot.appendChild(userBuddyEnemyListEnabled );
		
		Element profileVersion = document.createElement("profileVersion");
		profileVersion.appendChild(document.createTextNode(p.getProfileVersion() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(profileVersion);
		
		Element bypassLocalAuth = document.createElement("bypassAuthenticatedUsers");
		bypassLocalAuth.appendChild(document.createTextNode(p.isBypassAuthenticatedUsers() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bypassLocalAuth);
		
		Element bypassSFRecipient = document.createElement("bypassSenderFilterIfMatchesReceipient");
		bypassSFRecipient.appendChild(document.createTextNode(p.isBypassSenderFilterIfMatchesRecipient() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bypassSFRecipient);
		
		Element adsFtr = document.createElement( "autoLearnSender" );
		adsFtr.appendChild(document.createTextNode(p.isAutoLearnSender() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(adsFtr);
		
		Element deletionThreshold = document.createElement( "deletionThreshold" );
		deletionThreshold.appendChild(document.createTextNode( p.getDeletionThreshold() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(deletionThreshold);
		
		Element senderHistoryScore = document.createElement( "senderHistoryScore" );
		senderHistoryScore.appendChild(document.createTextNode( p.getSenderHistoryScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(senderHistoryScore);
		
		Element footerProxy = document.createElement( "footerEnabledProxy" );
		footerProxy.appendChild(document.createTextNode( p.isFooterEnabledProxy() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(footerProxy);
		
		Element footerStaging = document.createElement( "footerEnabledStaging" );
		footerStaging.appendChild(document.createTextNode( p.isFooterEnabledStaging() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(footerStaging);
		
		Element footerMessage = document.createElement( "footerMessage" );
		// Concatenating an empty string turns a null footer message into the literal text null
		// inside the CDATA section.
		footerMessage.appendChild( document.createCDATASection( p.getFooterMessage() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(footerMessage);
		
		Element footerSkip = document.createElement( "footerSkipForLocalDomains" );
		footerSkip.appendChild(document.createTextNode( p.isFooterSkipForLocalDomains() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(footerSkip);
		
		footerSkip = document.createElement( "footerSkipForNonAuthUsers" );
		footerSkip.appendChild(document.createTextNode( p.isFooterSkipForNonAuthUsers() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(footerSkip);
		
		Element bayesianEnabled = document.createElement("bayesianAutoShrinkEnabled");
		bayesianEnabled.appendChild( document.createTextNode( p.isBayesianAutoShrinkEnabled() + "" ));
		docRoot.appendChild( indent(1) );		
		docRoot.appendChild(bayesianEnabled);
		
		Element bayesianOccurrenceCount = document.createElement("bayesianAutoShrinkOccurrenceCount");
		bayesianOccurrenceCount.appendChild( document.createTextNode( p.getBayesianAutoShrinkOccurrenceCount() + "" ));
		docRoot.appendChild( indent(1) );		
		docRoot.appendChild(bayesianOccurrenceCount);
		
		Element bayesianWordCount = document.createElement("bayesianAutoShrinkWordCount");
		bayesianWordCount.appendChild( document.createTextNode( p.getBayesianAutoShrinkWordCount() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianWordCount);
				
		Element bayesianInterestedWord = document.createElement("bayesianInterestedWord");
		bayesianInterestedWord.appendChild( document.createTextNode( p.getBayesianInterestedWord() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianInterestedWord);
		
		Element bayesianGraduationCurve = document.createElement("bayesianGraduationCurve");
		bayesianGraduationCurve.appendChild( document.createTextNode( p.getBayesianGraduationCurve() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianGraduationCurve);
		
		Element bayesianLearningCurve = document.createElement("bayesianLearningCurve");
		bayesianLearningCurve.appendChild( document.createTextNode( p.getBayesianLearningCurve() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianLearningCurve);
		
		Element bayesianRepeatCount = document.createElement("bayesianMaxRepeat");
		bayesianRepeatCount.appendChild( document.createTextNode( p.getBayesianMaxRepeat() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianRepeatCount);
		
		Element bayesianMaxKeywordLength = document.createElement("bayesianMaxStringLength");
		bayesianMaxKeywordLength.appendChild( document.createTextNode( p.getBayesianMaxStringLength() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianMaxKeywordLength);
		
		Element bayesianMinKeywordLength = document.createElement("bayesianMinStringLength");
		bayesianMinKeywordLength.appendChild( document.createTextNode( p.getBayesianMinStringLength() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianMinKeywordLength);
		
		Element bayesianScore = document.createElement("bayesianScore");
		bayesianScore.appendChild( document.createTextNode( p.getBayesianScore() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianScore);
				
		Element maxEmailSize = document.createElement("maxEmailSize");
		maxEmailSize.appendChild( document.createTextNode( p.getMaxEmailSize() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(maxEmailSize);
		
		Element maxEmailSizeAction = document.createElement("maxEmailSizeAction");
		maxEmailSizeAction.appendChild( document.createTextNode( p.getMaxEmailSizeAction() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(maxEmailSizeAction);
		
		Element bayesianStatus = document.createElement("bayesianStatus");
		bayesianStatus.appendChild( document.createTextNode( p.getBayesianStatus() + "" ));
		docRoot.appendChild(indent(1));		
		docRoot.appendChild(bayesianStatus);
		
		Element whiteBlackListScore = document.createElement("whiteBlackListScore" );
		whiteBlackListScore.appendChild(document.createTextNode( p.getWhiteBlackListScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(whiteBlackListScore);
		
		Element spfEnabled = document.createElement("spfEnabled" );
		spfEnabled.appendChild(document.createTextNode( p.getSpfSettings().isEnabled() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfEnabled);
		
		Element spfErrorScore = document.createElement("spfErrorScore" );
		spfErrorScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getErrorScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfErrorScore);
		
		Element spfFailScore = document.createElement("spfFailScore" );
		spfFailScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getFailScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfFailScore);
		
		Element spfNeutralScore = document.createElement("spfNeutralScore" );
		spfNeutralScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getNeutralScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfNeutralScore);
		
		Element spfNoneScore = document.createElement("spfNoneScore" );
		spfNoneScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getNoneScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfNoneScore);
		
		Element spfPassScore = document.createElement("spfPassScore" );
		spfPassScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getPassScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfPassScore);
		
		Element spfSoftfailScore = document.createElement("spfSoftfailScore" );
		spfSoftfailScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getSoftfailScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfSoftfailScore);
		
		Element spfUnknownScore = document.createElement("spfUnknownScore" );
		spfUnknownScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getUnknownScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfUnknownScore);
		
		Element spfTrustedPassScore = document.createElement("spfTrustedPassScore" );
		spfTrustedPassScore.appendChild(document.createTextNode( p.getSpfSettings().getScores().getTrustedPassScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(spfTrustedPassScore);
		
		// The element name matches the bypassThreashold lookup in loadSettings. Both sides have to
		// change together.
		Element bypassThreshold = document.createElement( "bypassThreashold" );
		bypassThreshold.appendChild(document.createTextNode(p.getBypassThreshold() + ""));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bypassThreshold);
		
		Element eventSinkClass = document.createElement( "eventSinkClassName" );
		eventSinkClass.appendChild(document.createTextNode( p.getEventSinkClassName()));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(eventSinkClass);
		
		Element bulkCount = document.createElement( "bulkCount" );
		bulkCount.appendChild(document.createTextNode( p.getBulkCount() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bulkCount);
		
		
		Element bulkScore = document.createElement( "bulkScore" );
		bulkScore.appendChild(document.createTextNode( p.getBulkScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bulkScore);
		
		Element bulkScoreThreshold = document.createElement( "bulkScoreThreshold" );
		bulkScoreThreshold.appendChild(document.createTextNode( p.getBulkScoreThreshold() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bulkScoreThreshold);
		
		Element useFooterToMarkMessage = document.createElement( "useFooterToMarkMessage" );
		useFooterToMarkMessage.appendChild(document.createTextNode( p.isUseFooterToMarkMessage() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(useFooterToMarkMessage);
		
		
		Element footerHostForMarkMessages = document.createElement( "footerHostForMarkMessages" );
		footerHostForMarkMessages.appendChild(document.createTextNode( p.getFooterHostForMarkMessages()));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(footerHostForMarkMessages);
		
		Element footerMessageForMarkMessages = document.createElement( "footerMessageForMarkMessages" );
		// This CDATA section gets the value directly, without concatenating an empty string,
		// unlike the footer message above.
		footerMessageForMarkMessages.appendChild(document.createCDATASection( p.getFooterMessageForMarkMessages()));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(footerMessageForMarkMessages);
		
		Element filteringEnabled = document.createElement( "filteringEnabled" );
		filteringEnabled.appendChild(document.createTextNode( p.isFilteringEnabled() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(filteringEnabled);
		
		Element senderDKimScore = document.createElement( "dkimScore" );
		senderDKimScore.appendChild(document.createTextNode( p.getDkimScore() + "" ));
		docRoot.appendChild(indent(1));
		docRoot.appendChild(senderDKimScore);
		
		// ------------------------------------------------------------------------------------
		// RBL SERVER DATA
		Element rblServers = document.createElement( "rblServers" );
		List<RblServer> list = p.getRblServers();
		for ( int i = 0; i < list.size(); i++ ) {
			// Each RBL server element gets thirteen fields, each after indent(3). These are the
			// names readRblServer looks up. RBL servers have no expiration check and all of them
			// are written.
			Element rblServer = document.createElement( "rblServer" );
				
				Node node = rblServer;
				RblServer rbl = list.get( i );
				ProfileFileStore pfs = this;
				Element element = pfs.document.createElement( "description" );
				element.appendChild(pfs.document.createTextNode(rbl.getDescription()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement( "domain" );
				element.appendChild(pfs.document.createTextNode(rbl.getDomain()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("fullName");
				element.appendChild(pfs.document.createTextNode(rbl.getFullName()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("lookupURL");
				element.appendChild(pfs.document.createTextNode(rbl.getLookupUrl()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("displayMsg");
				element.appendChild(pfs.document.createTextNode(rbl.getMsgIfFound()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("returnedString");
				element.appendChild(pfs.document.createTextNode(rbl.getResultIfBlackListed()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("weight");
				element.appendChild(pfs.document.createTextNode(rbl.getScore() + ""));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("shortName");
				element.appendChild(pfs.document.createTextNode( rbl.getShortName()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("webSite");
				element.appendChild(pfs.document.createTextNode(rbl.getSiteUrl()));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
						
				element = pfs.document.createElement( "enabled" );
				element.appendChild( pfs.document.createTextNode( rbl.isEnabled() + "" ));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);	
				
				element = pfs.document.createElement("firstIPOnly");
				element.appendChild(pfs.document.createTextNode(rbl.isFirstIPOnly() + ""));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);		
				
				element = pfs.document.createElement("ipReversed");
				element.appendChild(pfs.document.createTextNode(rbl.isIpReversed() + ""));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("origin");
				element.appendChild(pfs.document.createTextNode(rbl.getOrigin() + ""));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);
				
				element = pfs.document.createElement("lastModified");
				element.appendChild(pfs.document.createTextNode(rbl.getLastModified() + ""));
				node.appendChild(pfs.indent(3));
				node.appendChild(element);

				node.appendChild(pfs.indent(2));

				
			// Rather than 1 new-line, it writes 2 new-lines (this is used by RBL Servers)
			rblServers.appendChild(indent(2)); 
			rblServers.appendChild( rblServer );
			// The indent after the last element is 1 and after the others 2. For example, with
			// three servers, the first two are followed by indent(2) and the third by indent(1).
			rblServers.appendChild(indent(i == list.size() -1 ? 1 : 2));
		}	
		docRoot.appendChild(indent(1));
		docRoot.appendChild(rblServers);
		
		// ------------------------------------------------------------------------------------
		// BODY FILTER DATA
		Element bodyFilters = document.createElement("bodyFilters");
		List<SearchFilter> filterList = p.getBodyFilters();
		// Filters with a positive expiration earlier than now are skipped, so saving permanently
		// removes them from the file. The default 0 keeps a filter.
		for ( int i = 0; i < filterList.size(); i++ ) {
			// ignore expired filters
			if ( filterList.get(i).getExpirationDate() > 0 && filterList.get(i).getExpirationDate() < System.currentTimeMillis() )
				continue;
			
			Element filter = document.createElement("bodyFilter");
			// Once a write has failed, later filter elements are still appended to keep the
			// section shape, but they get no child content.
			if ( toReturn )
			{
				// Every entry in the body filter list is cast to BodyFilter. Any other
				// SearchFilter subtype there would raise ClassCastException.
				BodyFilter bodyFilter = (BodyFilter)filterList.get(i);
	               Node node = filter;
	               SearchFilter sf = bodyFilter;
	               ProfileFileStore pfs = this;
	               // The body-only preProcessor flag is written first, then the shared fields.
	               Element element = pfs.document.createElement( "preProcessor" );
	               element.appendChild(pfs.document.createTextNode(bodyFilter.isPreProcessor() + ""));
	               node.appendChild(pfs.indent(3));
	               node.appendChild(element);                  
	               
	               if (pfs.writeSearchFilter(sf, node))
	            	   toReturn = true;
	               else
	            	   toReturn = false;
			}
			bodyFilters.appendChild(indent(2));
			bodyFilters.appendChild(filter);		
			bodyFilters.appendChild(indent(i == filterList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(bodyFilters);
					
		// ------------------------------------------------------------------------------------
		// ATTACHMENT FILTER DATA
		Element attachmentFilters = document.createElement("attachmentFilters");
		filterList = p.getAttachmentFilters();
		for ( int i = 0; i < filterList.size(); i++ ) {
			// ignore expired filters
			if ( filterList.get(i).getExpirationDate() > 0 && filterList.get(i).getExpirationDate() < System.currentTimeMillis() )
				continue;
			Element filter = document.createElement("attachmentFilter"); 
			if ( toReturn )
			{

	               AttachmentFilter attachmentFilter = (AttachmentFilter)filterList.get(i);
	               Element node = filter;
	               SearchFilter sf = attachmentFilter;
	               ProfileFileStore pfs = this;
	               if ( pfs.writeSearchFilter(sf, node))
	            	   toReturn = true;
	               else
	            	   toReturn = false;
			}
			attachmentFilters.appendChild(indent(2));
			attachmentFilters.appendChild(filter);		
			attachmentFilters.appendChild(indent(i == filterList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(attachmentFilters);
		
		// ------------------------------------------------------------------------------------
		// SUBJECT FILTER DATA
		Element subjectFilters = document.createElement("subjectFilters");
		filterList = p.getSubjectFilters();
		for ( int i = 0; i < filterList.size(); i++ ) {			
			// ignore expired filters
			if ( filterList.get(i).getExpirationDate() > 0 && filterList.get(i).getExpirationDate() < System.currentTimeMillis() )
				continue;
			
			Element filter = document.createElement("subjectFilter"); 
			if ( toReturn )
			{
	               Element node = filter;
	               // Subject filters are cast to SubjectFilter even though only SearchFilter
	               // methods are used on them.
	               SearchFilter sf = (SubjectFilter)filterList.get(i);
	               ProfileFileStore pfs = this;
	               if ( pfs.writeSearchFilter(sf, node))
	            	   toReturn = true;
	               else
	            	   toReturn = false;
				
			}
			subjectFilters.appendChild(indent(2));
			subjectFilters.appendChild(filter);		
			subjectFilters.appendChild(indent(i == filterList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(subjectFilters);
		
		// ------------------------------------------------------------------------------------
		// SENDER FILTER DATA
		Element senderFilters = document.createElement("senderFilters");
		List<SenderFilter> sList = p.getSenderFilters();
		for ( int i = 0; i < sList.size(); i++ ) {
			// ignore expired filters
			if ( sList.get(i).getExpirationDate() > 0 && sList.get(i).getExpirationDate() < System.currentTimeMillis() )
				continue;
			
			Element filter = document.createElement("senderFilter");
			if ( toReturn )
			{

				// write domain specific information first and then the common search filter fields
	               SenderFilter senderFilter = sList.get(i);
	               Node node = filter;
	               SearchFilter sf = senderFilter;
	               ProfileFileStore pfs = this;
	               // domainPart is written before the shared fields and read first by
	               // loadSettings.
	               Element element = pfs.document.createElement( "domainPart" );
			       element.appendChild(pfs.document.createTextNode(senderFilter.getDomainPart() + ""));
			       node.appendChild(pfs.indent(3));
			       node.appendChild(element);
			       
			       if (pfs.writeSearchFilter(sf, node))
			    	   toReturn = true;
			       else
			    	   toReturn = false;
								
			}			
			senderFilters.appendChild(indent(2));
			senderFilters.appendChild(filter);		
			senderFilters.appendChild(indent(i == sList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(senderFilters);
		
		// ------------------------------------------------------------------------------------
		// HEADER FILTER DATA
		Element headerFilters = document.createElement("headerFilters");
		List<HeaderFilter> headerList = p.getHeaderFilters();
		for ( int i = 0; i < headerList.size(); i++ ) {
			// ignore expired filters
			if ( headerList.get(i).getExpirationDate() > 0 && headerList.get(i).getExpirationDate() < System.currentTimeMillis() )
				continue;
			
			Element filter = document.createElement("headerFilter"); 
			if ( toReturn )
			{
				// write header specific information first and then the common search filter fields				
	               HeaderFilter headerFilter = headerList.get(i);
	               Node node = filter;
	               SearchFilter sf = headerFilter;
	               ProfileFileStore pfs = this;
	               // headerPart is written before the shared fields, matching the header-specific
	               // read in loadSettings.
	               Element element = pfs.document.createElement( "headerPart" );
			       element.appendChild(pfs.document.createTextNode(headerFilter.getHeaderPart() + ""));
			       node.appendChild(pfs.indent(3));
			       node.appendChild(element);
			       
			       if (pfs.writeSearchFilter(sf, node))
			    	   toReturn = true;
			       else
			    	   toReturn = false;			
			}
			headerFilters.appendChild(indent(2));
			headerFilters.appendChild(filter);		
			headerFilters.appendChild(indent(i == headerList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(headerFilters);
		
		// ------------------------------------------------------------------------------------
		// Black listed domains
		Element blackListedDomains = document.createElement("blackListedDomains");
		Set<String> blackListedDomain = p.getBlackListedDomains();
		// Elements are written in the set's iteration order. Each address is added back as plain
		// text on load.
		Iterator<String> it = blackListedDomain.iterator();
		while ( it.hasNext() ) {
			Element domain = document.createElement("blackListedDomain"); 
			domain.appendChild(document.createTextNode(it.next()));
			blackListedDomains.appendChild(indent(2));
			blackListedDomains.appendChild(domain);
			blackListedDomains.appendChild(indent(2));
		}		
		docRoot.appendChild(indent(1));
		docRoot.appendChild(blackListedDomains);
		
		// ------------------------------------------------------------------------------------
		// Black listed IPs
		Element blackListedIPs = document.createElement("blackListedIPs");
		Set<String> blackListedIP = p.getBlackListedIPs();
		it = blackListedIP.iterator();
		while ( it.hasNext() ) {
			Element ip = document.createElement("blackListedIP"); 
			ip.appendChild(document.createTextNode(it.next()));
			blackListedIPs.appendChild(indent(2));
			blackListedIPs.appendChild(ip);
			blackListedIPs.appendChild(indent(1));
		}		
		docRoot.appendChild(indent(1));
		docRoot.appendChild(blackListedIPs);
		
		// ------------------------------------------------------------------------------------
		// White listed IPs
		Element whiteListedIPs = document.createElement("whiteListedIPs");
		Set<String> whiteListedIP = p.getWhiteListedIPs();
		it = whiteListedIP.iterator();
		while ( it.hasNext() ) {
			Element ip = document.createElement("whiteListedIP"); 
			ip.appendChild(document.createTextNode(it.next()));
			whiteListedIPs.appendChild(indent(2));
			whiteListedIPs.appendChild(ip);
			whiteListedIPs.appendChild(indent(1));
		}		
		docRoot.appendChild(indent(1));
		docRoot.appendChild(whiteListedIPs);
		
		// ------------------------------------------------------------------------------------
		// Trusted IPs
		Element trustedIPs = document.createElement("trustedIPs");
		Set<String> trustedIP = p.getTrustedIPs();
		it = trustedIP.iterator();
		while ( it.hasNext() ) {
			Element ip = document.createElement("trustedIP"); 
			ip.appendChild(document.createTextNode(it.next()));
			trustedIPs.appendChild(indent(2));
			trustedIPs.appendChild(ip);
			trustedIPs.appendChild(indent(1));
		}		
		docRoot.appendChild(indent(1));
		docRoot.appendChild(trustedIPs);
		
		// ------------------------------------------------------------------------------------
		// Country Filters
		Element countryFilters = document.createElement("countryFilters");
		List<CountryFilter> countryList = p.getCountryFilters();
		// Country filters, forwarders and custom filters have no expiration check, so every entry
		// is written.
		for ( int i = 0; i < countryList.size(); i++ ) {
			Element filter = document.createElement("countryFilter"); 
			// writeCountryFilter, writeForwarder and writeCustomFilter each report success through
			// toReturn. That value also gates whether later elements are filled.
			if ( toReturn )
				toReturn = writeCountryFilter( countryList.get(i), filter );						
			countryFilters.appendChild(indent(2));
			countryFilters.appendChild(filter);		
			countryFilters.appendChild(indent(i == countryList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(countryFilters);
		
		// ------------------------------------------------------------------------------------
		// Forwarders
		Element forwarders = document.createElement("forwarders");
		List<Forwarder> forwarderList = p.getForwarders();
		for ( int i = 0; i < forwarderList.size(); i++ ) {
			Element forwarder = document.createElement("forwarder"); 
			if ( toReturn )
				toReturn = writeForwarder( forwarderList.get(i), forwarder );						
			forwarders.appendChild(indent(2));
			forwarders.appendChild(forwarder);		
			forwarders.appendChild(indent(i == forwarderList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(forwarders);
		
		// ------------------------------------------------------------------------------------
		// Custom Filters
		Element customFilters = document.createElement("customFilters");
		List<CustomFilter> customFilterList = p.getCustomFilters();
		for ( int i = 0; i < customFilterList.size(); i++ ) {
			Element customFilter = document.createElement("customFilter"); 
			if ( toReturn )
				toReturn = writeCustomFilter( customFilterList.get(i), customFilter );						
			customFilters.appendChild(indent(2));
			customFilters.appendChild(customFilter);		
			customFilters.appendChild(indent(i == customFilterList.size() -1 ? 1 : 2));
		}
		docRoot.appendChild(indent(1));
		docRoot.appendChild(customFilters);
		
		// ------------------------------------------------------------------------------------
		// Actions
		writeActions( p, docRoot );
		
		// ------------------------------------------------------------------------------------
		// Add NEW LINE entity at the end
		docRoot.appendChild(indent(0));
		
		// The actions and the final indent(0) are added whatever toReturn is. The result reports
		// only whether every filter writer succeeded.
		return toReturn;
	}		
}
