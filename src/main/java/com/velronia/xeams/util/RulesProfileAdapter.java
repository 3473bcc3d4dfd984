/*
 * Maps a rules profile between its XML form and a RulesDataHolder, in both directions. For
 * loading, readProfile picks the profile file or the Profile_0.xml template.
 * loadProfileWithRecovery then parses it, falling back to an archived copy and then the template,
 * and inflateDataHolder copies scalars, filter lists, IP and domain sets, country filters,
 * forwarders, custom filters and mail actions out of the parsed document. For saving,
 * buildProfileDocument replaces the inherited document with a fresh tree, which is then written to
 * the profile file or to a string in ISO-8859-1. Element names on the save side must match the
 * names the read side looks up.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.xml.XmlConfigAdapter;
import com.velronia.commons.util.xml.XmlEncoding;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.rulesengine.AttachmentFilter;
import com.velronia.xeams.rulesengine.BodyFilter;
import com.velronia.xeams.rulesengine.ContentFilter;
import com.velronia.xeams.rulesengine.CountryFilter;
import com.velronia.xeams.rulesengine.ForwarderHolder;
import com.velronia.xeams.rulesengine.HeaderFilter;
import com.velronia.xeams.rulesengine.MailAction;
import com.velronia.xeams.rulesengine.RBLServer;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.rulesengine.SenderFilter;
import com.velronia.xeams.rulesengine.SubjectFilter;

import java.io.File;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance holds one DOM document inherited from XmlConfigAdapter. readConfigFile and
 * readConfig load it, and buildProfileDocument replaces it. Every read helper below looks values
 * up in whichever tree is current, so a parse must come before inflateDataHolder.
 */
public class RulesProfileAdapter extends XmlConfigAdapter implements RulesProfileSaver{
    /**
     * Prefix of a profile file: the config path followed by "Profile_"
     */
    public static final String RULES_FILE_NAME = AppConfig.getConfigPath() + "Profile_";



    /**
     * Fallback profile used when a profile's own file is missing or unreadable. Because it is
     * Profile_0.xml, profile id 0 loads and saves this same file.
     */
    private static final String templateProfilePath =   AppConfig.getConfigPath() +
                                                        "Profile_0.xml";



	/**
	 * Copies the currently parsed document into dh. Returns false only when a scalar field fails
	 * to parse as a number. All scalars are read first inside one try block, and the list sections
	 * after it are reached only when every scalar parsed.
	 */
	public boolean inflateDataHolder(RulesDataHolder dh){
        try {
            // A mismatch between the file's profileId and dh's id only logs a warning. Nothing
            // here sets dh's id, so dh keeps its own id even when the template file was loaded for
            // another profile.
            int fileId = Integer.parseInt(getEmbeddedNodeValue("profileId"));
            if ( fileId != dh.getProfileId() ) {
                LoggingFW.log(Level.WARN_INT, this, "The profile id read from file is " + fileId + ", but in memory value = " + dh.getProfileId());
            }

            // These five use plain Integer.parseInt with no fallback. A missing or non-numeric
            // value throws NumberFormatException, which the catch below turns into a false return
            // before any filter list is read.
            dh.setContentWeight(Integer.parseInt(getEmbeddedNodeValue("contentWeight")));
            dh.setDomainValidationWeight(Integer.parseInt(getEmbeddedNodeValue("domainWeight")));
            dh.setIpWeight(Integer.parseInt(getEmbeddedNodeValue("ipWeight")));
            dh.setPossibleSpamThreshold(Integer.parseInt(getEmbeddedNodeValue("possibleThreshold")));
            dh.setScoreThreshold(Integer.parseInt(getEmbeddedNodeValue("scoreThreshold")));
            // getEmbeddedNodeValueInt takes a fallback number as its second argument, here 1. The
            // remaining numeric settings use that form, so a file lacking one of those elements
            // still loads.
            dh.setProfileVersion(getEmbeddedNodeValueInt("profileVersion", 1));

            // Only the exact, case-sensitive text true enables this; True or an empty value leave
            // it false.
            dh.setBypassAuthenticatedUsers((getEmbeddedNodeValue("bypassAuthenticatedUsers")).equals("true") ? true : false);
            // The inverse pattern: any text other than exactly false, such as FALSE or yes, turns
            // this on, so the setting defaults to enabled.
            dh.setBypassSenderFilterIfMatchesReceipient( ! getEmbeddedNodeValue("bypassSenderFilterIfMatchesReceipient").equals("false") );
            // Read with a fallback of 3000. It must be set before the 500 check that follows,
            // which needs the file's value to compare against.
            dh.setDeletionThreshold(getEmbeddedNodeValueInt("deletionThreshold", 3000));
            dh.setUserBuddyEnemyScore(getEmbeddedNodeValueInt("userBuddyEnemyScore", 500));
            dh.setUserBuddyEnemyListEnabled( ! getEmbeddedNodeValue("userBuddyEnemyListEnabled").equals("false"));

            // A deletion threshold of 500 is reset to the default of 3000
            if(dh.getDeletionThreshold() == 500)
            	dh.setDeletionThreshold(3000);

            // Bayesian settings. Each element name matches the one buildProfileDocument writes;
            // for example, bayesianInterestedWord carries the interesting-word count and
            // bayesianScore the value stored by setBayesianScoreInXeams.
            dh.setBayesianAutoShrinkEnabled(getEmbeddedNodeValue("bayesianAutoShrinkEnabled").equals("true"));
            dh.setBayesianAutoShrinkOccurrenceCount(getEmbeddedNodeValueInt("bayesianAutoShrinkOccurrenceCount", 5));
            dh.setBayesianAutoShrinkWordCount(getEmbeddedNodeValueInt("bayesianAutoShrinkWordCount", 1000000));
            dh.setBayesianInterestingWordCount(getEmbeddedNodeValueInt("bayesianInterestedWord", 10));
            dh.setBayesianLearningCurve(getEmbeddedNodeValueInt("bayesianLearningCurve", 5000));
            dh.setBayesianGraduationCurve(getEmbeddedNodeValueInt("bayesianGraduationCurve", 50000));
            dh.setBayesianMaxRepeat(getEmbeddedNodeValueInt("bayesianMaxRepeat", 2));
            dh.setBayesianMaxStringLength(getEmbeddedNodeValueInt("bayesianMaxStringLength", 25));
            dh.setBayesianMinStringLength(getEmbeddedNodeValueInt("bayesianMinStringLength", 3));
            dh.setBayesianScoreInXeams(getEmbeddedNodeValueInt("bayesianScore", 70));
            dh.setBayesianStatus(getEmbeddedNodeValueInt("bayesianStatus", 1));

            dh.setMaxEmailSize(getEmbeddedNodeValueInt("maxEmailSize", 1024000));
            // The int is narrowed to a byte, so only values from -128 to 127 survive unchanged; a
            // stored 300 would become 44.
            dh.setMaxEmailSizeAction((byte)getEmbeddedNodeValueInt("maxEmailSizeAction", 0));
            dh.setWhiteBlackListScore(getEmbeddedNodeValueInt("whiteBlackListScore", 200));
            dh.setAutoLearnSender(getEmbeddedNodeValue("autoLearnSender").equals("true"));
            // Fallback -150. The element name bypassThreashold is spelled identically on the read
            // and write side, so renaming it in only one place would drop the stored value.
            dh.setBypassThreashold(getEmbeddedNodeValueInt("bypassThreashold", -150));
            dh.setSenderHistoryScore(getEmbeddedNodeValueInt("senderHistoryScore", 200));

            // SPF is on unless the text is exactly false. The eight scores that follow are copied
            // into the holder's own SPF score object, with fallbacks such as 200 for fail, 40 for
            // softfail and -200 for trusted pass.
            dh.getSpfFilter().setEnabled(!getEmbeddedNodeValue("spfEnabled").equals("false")) ;
            dh.getSpfFilter().getSPFScore().setERRORScore(getEmbeddedNodeValueInt("spfErrorScore", 50));
            dh.getSpfFilter().getSPFScore().setFAILScore(getEmbeddedNodeValueInt("spfFailScore", 200));
            dh.getSpfFilter().getSPFScore().setNEUTRALScore(getEmbeddedNodeValueInt("spfNeutralScore", 0));
            dh.getSpfFilter().getSPFScore().setNONEScore(getEmbeddedNodeValueInt("spfNoneScore", 0));
            dh.getSpfFilter().getSPFScore().setPASSScore(getEmbeddedNodeValueInt("spfPassScore", 0));
            dh.getSpfFilter().getSPFScore().setSOFTFAILScore(getEmbeddedNodeValueInt("spfSoftfailScore", 40));
            dh.getSpfFilter().getSPFScore().setUNKNOWNScore(getEmbeddedNodeValueInt("spfUnknownScore", 0));
            dh.getSpfFilter().getSPFScore().setTRUSTEDPASSScore(getEmbeddedNodeValueInt("spfTrustedPassScore", -200));

            // Footer flags use the equals("true") form and so default to off when the text is
            // anything else.
            dh.setFooterEnabledProxy(getEmbeddedNodeValue("footerEnabledProxy").equals("true"));
            dh.setFooterEnabledStaging(getEmbeddedNodeValue("footerEnabledStaging").equals("true"));
            dh.setFooterSkipForLocalDomains(getEmbeddedNodeValue("footerSkipForLocalDomains").equals("true"));
            dh.setFooterSkipForNonAuthUsers(getEmbeddedNodeValue("footerSkipForNonAuthUsers").equals("true"));
            dh.setFooterMessage(getEmbeddedNodeValue("footerMessage"));

            // Stored only as a string; nothing in this method loads or checks the named class.
            dh.setEventSinkClassName(getEmbeddedNodeValue("eventSinkClassName"));

            // Bulk settings fall back to count 5, score 60 and threshold -50.
            dh.setBulkCount(getEmbeddedNodeValueInt("bulkCount", 5));
            dh.setBulkScore(getEmbeddedNodeValueInt("bulkScore", 60));
            dh.setBulkScoreThreshold(getEmbeddedNodeValueInt("bulkScoreThreshold", -50));

            dh.setUseFooterToMarkMessage(getEmbeddedNodeValue("useFooterToMarkMessage").equals("true"));
            dh.setFooterHostForMarkMessages(getEmbeddedNodeValue("footerHostForMarkMessages"));
            dh.setFooterMessageForMarkMessages(getEmbeddedNodeValue("footerMessageForMarkMessages"));

            // Filtering stays enabled unless the element holds exactly false. This is the last
            // scalar read inside the try block.
            dh.setFilteringEnabled(! (getEmbeddedNodeValue("filteringEnabled").equals("false")) );
        } catch(NumberFormatException nfe) {
            // Reached by a NumberFormatException from any unguarded parse above, not only
            // profileId. Setters that already ran stay applied, so dh may hold a mix of file
            // values and its earlier ones.
            LoggingFW.log(Level.ERROR_INT, this, "Profile id is not an integer");
            return false;
        }



        // Read Body Filters
        Node bodyFiltersBaseNode = goDeepAndGetElementNode("bodyFilters", 5);
        // Each list section has the same shape: find the container, skip non-element children,
        // build one object per element and add it to dh. A missing container leaves that part of
        // dh untouched. The containers up to trustedIPs are looked up with depth 5, the later ones
        // with depth 3.
        if ( bodyFiltersBaseNode != null ) {
            NodeList bodyFiltersList = bodyFiltersBaseNode.getChildNodes();
            int bodyFiltersListCount = bodyFiltersList.getLength();
            for ( int i = 0; i < bodyFiltersListCount; i++ ) {
                Node node = bodyFiltersList.item(i);
                String str;
                // Whitespace between child elements arrives as text nodes, so only ELEMENT_NODE
                // entries become filters.
                if ((node).getNodeType() == Node.ELEMENT_NODE) {
                    BodyFilter bf = new BodyFilter();
                    // preProcessor is compared ignoring case, so TRUE counts, unlike the exact
                    // equals("true") used for most scalar flags.
                    if( (str = getEmbeddedNodeValue(node, "preProcessor")).equalsIgnoreCase("true")){
                        bf.setPreProcessor(true);
                    } else {
                        bf.setPreProcessor(false);
                    }
                    // readContentFilter fills operator, value, weight, matchCase, origin and
                    // dates. A non-numeric operator or weight throws NumberFormatException, which
                    // is outside the earlier try and so propagates out of inflateDataHolder.
                    readContentFilter(bf, node);
                    // Must run after readContentFilter because that call sets matchCase from the
                    // file. For regex operators, the stored matchCase is replaced with true here.
                    if(bf.getOperator() == ContentFilter.OPP_REGEX){
                        bf.setMatchCase(true);
                    }
                    dh.addToList(RulesDataHolder.FT_BODY, bf);
                    LoggingFW.log(Level.DEBUG_INT, this, "Read: '" + bf.getValue() + "', operator = " + bf.getOperatorString());
                }// if
            }// for
        } // if ( bodyFiltersBaseNode)  ...

        // read RBL servers
        Node rblServersBaseNode = goDeepAndGetElementNode("rblServers", 5);
        if ( rblServersBaseNode != null ) {
            NodeList rblServersList = rblServersBaseNode.getChildNodes();
            int rblServersListCount = rblServersList.getLength();
            for ( int i = 0; i < rblServersListCount; i++ ) {
                Node node= rblServersList.item(i);
                if ( node.getNodeType() == Node.ELEMENT_NODE) {
                    RBLServer rc = new RBLServer();
                    // readRblServer returns false only when the weight cannot be parsed or
                    // setScore rejects it. Such a server is dropped after an error is logged.
                    if ( readRblServer(rc, node) ) {
                        if ( ! rc.getShortName().equalsIgnoreCase( "ordb" ) ) {			// ORDB servers are skipped
                            dh.addToList(RulesDataHolder.FT_RBLSERVER, rc);
                        }
                    }
                } // if
            } // for
        }

        // read Header Filters
        Node headerFiltersBaseNode = goDeepAndGetElementNode("headerFilters", 5);
        if ( headerFiltersBaseNode != null ) {
            NodeList headerFiltersList = headerFiltersBaseNode.getChildNodes();
            int headerFiltersListCount = headerFiltersList.getLength();
            for ( int i = 0; i < headerFiltersListCount; i++ ) {
                Node hf = headerFiltersList.item (i);
                if ( hf.getNodeType() == Node.ELEMENT_NODE) {
                    HeaderFilter f = new HeaderFilter();
                    // readHeaderFilter only ever returns true. A non-numeric headerPart, operator
                    // or weight throws NumberFormatException instead of skipping the entry.
                    if ( readHeaderFilter(f, hf) )
                        dh.addToList(RulesDataHolder.FT_HEADER, f);
                } //  if
            } // for
        } // if

        // read Sender Address Filters
        Node senderFiltersBaseNode = goDeepAndGetElementNode("senderFilters", 5);
        if ( senderFiltersBaseNode != null ) {
            NodeList senderFiltersList = senderFiltersBaseNode.getChildNodes();
            int senderFiltersListCount = senderFiltersList.getLength();
            for ( int i = 0; i < senderFiltersListCount; i++ ) {
                Node sf = senderFiltersList.item (i);
                if ( sf.getNodeType() == Node.ELEMENT_NODE ) {
                    SenderFilter f = new SenderFilter();
                    // domainPart is parsed before the shared content fields; as with headers, bad
                    // numbers throw rather than yield false.
                    if ( readSenderFilter(f, sf) ) {
                        dh.addToList(RulesDataHolder.FT_SENDER, f);
                    }
                } // if
            } // for
        } // if

        // read Subject Filters
        Node subjectFiltersBaseNode = goDeepAndGetElementNode("subjectFilters", 5);
        if ( subjectFiltersBaseNode != null ) {
            NodeList subjectFiltersList = subjectFiltersBaseNode.getChildNodes();
            int subjectFiltersListCount = subjectFiltersList.getLength();
            for ( int i = 0; i < subjectFiltersListCount; i++ ) {
                Node sf = subjectFiltersList.item (i);
                if ( sf.getNodeType() == Node.ELEMENT_NODE) {
                    SubjectFilter f = new SubjectFilter();
                    // Subject and attachment filters carry only the shared content fields, so
                    // their readers just delegate to readContentFilter.
                    if ( readSubjectFilter(f, sf) ) {
                        dh.addToList(RulesDataHolder.FT_SUBJECT, f);
                    }
                } // if
            } // for
        } // if

        // read Attachment Filters
        Node attachmentFiltersBaseNode = goDeepAndGetElementNode("attachmentFilters", 5);
        if ( attachmentFiltersBaseNode != null ) {
            NodeList attachmentFiltersList = attachmentFiltersBaseNode.getChildNodes();
            int attachmentFiltersListCount = attachmentFiltersList.getLength();
            for ( int i = 0; i < attachmentFiltersListCount; i++ ) {
                Node af = attachmentFiltersList.item (i);
                if ( af.getNodeType() == Node.ELEMENT_NODE) {
                    AttachmentFilter f = new AttachmentFilter();
                    // Unlike body filters, attachment, subject, sender and header filters keep the
                    // matchCase stored in the file even for regex operators.
                    if ( readAttachmentFilter(f, af) ) {
                        dh.addToList(RulesDataHolder.FT_ATTACHMENT, f);
                    }
                } // if
            } // for
        } // if

        // read Blacklisted Domains
        Node blackListedDomainsBaseNode = goDeepAndGetElementNode("blackListedDomains", 5);
        if ( blackListedDomainsBaseNode != null ) {
            NodeList blackListedDomainList = blackListedDomainsBaseNode.getChildNodes();
            int blackListedDomainListCount = blackListedDomainList.getLength();
            for ( int i = 0; i < blackListedDomainListCount; i++ ) {
                Node bl = blackListedDomainList.item (i);
                if ( bl.getNodeType() == Node.ELEMENT_NODE) {
                    // The entry element's own text becomes one domain. buildProfileDocument writes
                    // these as blackListedDomain elements inside blackListedDomains.
                    dh.addToSet(RulesDataHolder.HS_BLACKLISTDOMAIN, getEmbeddedNodeValue(bl));
                }// if
            } // for
        }// if


        // read Blacklisted IPs
        Node blackListedIpsBaseNode = goDeepAndGetElementNode("blackListedIPs", 5);
        if ( blackListedIpsBaseNode != null ) {
            NodeList blackListedIpList = blackListedIpsBaseNode.getChildNodes();
            int blackListedIpListCount = blackListedIpList.getLength();
            for ( int i = 0; i < blackListedIpListCount; i++ ) {
                Node bl = blackListedIpList.item(i);
                if ( bl.getNodeType() == Node.ELEMENT_NODE ) {
                    // Blacklisted and whitelisted IPs go into sets keyed by the HS_ constants and
                    // are saved back in HashSet iteration order. Trusted IPs below go into a list
                    // instead.
                    dh.addToSet(RulesDataHolder.HS_BLACKLISTIP, getEmbeddedNodeValue(bl));
                }
            }
        }


        // read whitelisted IPs
        Node whiteListedIpsBaseNode = goDeepAndGetElementNode("whiteListedIPs", 5);
        if ( whiteListedIpsBaseNode != null ) {
            NodeList whiteListedIpList = whiteListedIpsBaseNode.getChildNodes();
            int whiteListedIpListCount = whiteListedIpList.getLength();
            for ( int i = 0; i < whiteListedIpListCount; i++ ) {
                Node bl = whiteListedIpList.item(i);
                if ( bl.getNodeType() == Node.ELEMENT_NODE ) {
                    dh.addToSet(RulesDataHolder.HS_WHITELISTIP, getEmbeddedNodeValue(bl));
                }
            }
        }


        // read trusted IPs
        Node trustedIPsBaseNode = goDeepAndGetElementNode("trustedIPs", 5);
        if ( trustedIPsBaseNode != null ) {
            NodeList trustedIPsList = trustedIPsBaseNode.getChildNodes();
            int trustedIPsListCount = trustedIPsList.getLength();
            for ( int i = 0; i < trustedIPsListCount; i++ ) {
                Node bl = trustedIPsList.item(i);
                if ( bl.getNodeType() == Node.ELEMENT_NODE ) {
                    // Trusted IPs are kept under FT_TRUSTED_IP and are later written back by
                    // buildProfileDocument in list order.
                    dh.addToList(RulesDataHolder.FT_TRUSTED_IP, getEmbeddedNodeValue(bl));
                }
            }
        }


        // read country filters
        Node countryFiltersNode = goDeepAndGetElementNode("countryFilters", 3);
        // From here on, container lookups pass depth 3, and each loop also checks the child list
        // for null before iterating.
        if ( countryFiltersNode != null ) {
            NodeList nodeList = countryFiltersNode.getChildNodes();
            if ( nodeList != null ) {
                int count = nodeList.getLength();
                for ( int i = 0; i < count; i++ ) {
                    Node node = nodeList.item(i);
                    if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                        // readCountryFilter adds the filter to dh itself, and its boolean result
                        // is not used. A non-numeric weight throws out of this loop.
                        readCountryFilter(dh, node);
                    }
                }
            }
        }

        // read forwarders
        Node forwardersNode = goDeepAndGetElementNode("forwarders", 3);
        if ( forwardersNode != null ) {
            NodeList forwardersNodeList = forwardersNode.getChildNodes();
            if ( forwardersNodeList != null ) {
                int forwardersNodeListCount = forwardersNodeList.getLength();
                for ( int i = 0; i < forwardersNodeListCount; i++ ) {
                    Node forwarderNode = forwardersNodeList.item(i);
                    if ( forwarderNode.getNodeType() == Node.ELEMENT_NODE ) {
                        // Forwarders are built inline. The countryCode element holds the message
                        // type, with fallback 1, matching the name writeForwarder uses for
                        // getMsgType, so the two sides must change together.
                        ForwarderHolder holder = new ForwarderHolder();
                        holder.setForwardTo(getEmbeddedNodeValue(forwarderNode, "forwardTo"));
                        holder.setMsgType(getEmbeddedNodeValueInt(forwarderNode, "countryCode", 1));
                        holder.setRecipientString(getEmbeddedNodeValue(forwarderNode, "recipient"));
                        // Appended straight to the holder's forwarder list; forwardTo and the
                        // recipient string are not checked.
                        dh.getForwarders().add(holder);
                    }
                }
            }
        }

        // Each entry names a class that readCustomFilter instantiates by reflection. An entry
        // whose class cannot be found or created is logged and skipped, one that is not a
        // CustomFilter is skipped silently, and the loop carries on either way.
        Node customFiltersNode = goDeepAndGetElementNode("customFilters", 3);
        if(customFiltersNode != null){
            NodeList customFilterNodeList = customFiltersNode.getChildNodes();
            if(customFilterNodeList != null){
                int customFiltersNodeListCount = customFilterNodeList.getLength();
                for(int i = 0; i < customFiltersNodeListCount; i++){
                    Node customFilterNode = customFilterNodeList.item(i);
                    if ( customFilterNode.getNodeType() == Node.ELEMENT_NODE ) {
                        readCustomFilter(dh, customFilterNode);
                    }
                }
            }
        }

        // Mail actions live on attributes rather than child elements: each action element carries
        // type, value and forwardTo. They update the holder's existing MailAction instead of
        // creating a new one.
        Node mailActonsNode = goDeepAndGetElementNode("actions", 3);
        if ( mailActonsNode != null ) {
            NodeList nodeList = mailActonsNode.getChildNodes();
            if ( nodeList != null ) {
                MailAction mailAction = dh.getMailAction();

                int count = nodeList.getLength();
                for ( int i = 0; i < count; i++ ) {
                    Node node = nodeList.item(i);
                    if ( node.getNodeType() == Node.ELEMENT_NODE ) {
                        Element element = (Element) node;
                        // DOM getAttribute returns an empty string for an absent attribute. That
                        // matches none of G, P or S below, so such an element changes nothing.
                        String type = element.getAttribute("type");
                        if ( type == null ) {
                            continue;
                        }

                        try {
                            // Type letters are compared ignoring case: G sets the good-mail
                            // action, P the possible-spam action and S the spam action, and any
                            // other letter is ignored. A later element of the same type overwrites
                            // an earlier one.
                            if ( type.equalsIgnoreCase("G") ) {
                                // value is parsed before forwardTo is set, so a non-numeric value
                                // also skips that type's forwardTo. The catch below logs it and
                                // moves on to the next element.
                                mailAction.setGoodAction(Integer.parseInt(element.getAttribute("value")));
                                mailAction.setGoodForwardTo(element.getAttribute("forwardTo"));

                            } else if ( type.equalsIgnoreCase("P") ) {
                                mailAction.setPossibleAction(Integer.parseInt(element.getAttribute("value")));
                                mailAction.setPossibleForwardTo(element.getAttribute("forwardTo"));

                            } else if ( type.equalsIgnoreCase("S") ) {

                                mailAction.setSpamAction(Integer.parseInt(element.getAttribute("value")));
                                mailAction.setSpamForwardTo(element.getAttribute("forwardTo"));
                            }
                        } catch(NumberFormatException nfe) {
                            LoggingFW.log(Level.ERROR_INT, this, "Unable to read value for mail actions. " + nfe.getMessage());
                        }

                    }
                }
            }
        }
        // Returns true once the scalars parsed, even if some list entries were skipped along the
        // way.
        return true;
    } // inflateDataHolder


    /**
     * Attachment filters add no fields of their own, so reading one is exactly the shared content
     * read.
     */
    public boolean readAttachmentFilter(AttachmentFilter f, Node node) {
        return readContentFilter(f, node);
    } // readAttachmentFilter()

    /**
     * Fills the fields every ContentFilter subtype shares. Operator and weight use plain parseInt
     * and throw on bad input. Origin, lastModified and expirationDate get fallbacks of 1, the
     * current time and 0. When it returns, it returns true.
     */
    private boolean readContentFilter( ContentFilter f, Node node ) {
        f.setOperator(Integer.parseInt(getEmbeddedNodeValue(node, "operator")));
        f.setValue(getEmbeddedNodeValue(node, "searchFor"));
        f.setWeight(Integer.parseInt(getEmbeddedNodeValue(node, "weight")));
        // Exact, case-sensitive match on true. The body-filter caller may override this afterwards
        // for regex operators.
        f.setMatchCase( getEmbeddedNodeValue(node, "matchCase").equals("true") ? true : false );
        try{
            // Fallback strings let missing elements parse cleanly. An expirationDate of 0 is what
            // buildProfileDocument treats as never expiring.
            f.setOrigin(Integer.parseInt(getEmbeddedNodeValue(node, "origin", "1")));
            f.setLastModified(Long.parseLong(getEmbeddedNodeValue(node, "lastModified", System.currentTimeMillis() + "")));
            f.setExpirationDate(Long.parseLong(getEmbeddedNodeValue(node, "expirationDate", "0")));
        }catch(NumberFormatException nfe){
            f.setOrigin(1);
            f.setLastModified(System.currentTimeMillis());  // Set to the current time
        }
        return true;
    }


    /**
     * Builds one CountryFilter from a countryFilter element and adds it to dh under FT_COUNTRIES.
     * The score comes from the weight element, the same name writeCountryFilter uses for getScore.
     */
    private boolean readCountryFilter(RulesDataHolder dh, Node node ) {
        CountryFilter cf = new CountryFilter();
        cf.setAllIP(getEmbeddedNodeValue(node, "allIP").equals("true") ? true : false);			// count all IPs or just the native
        cf.setCountryCode(getEmbeddedNodeValue(node, "countryCode"));
        // Unguarded: a missing or non-numeric weight throws NumberFormatException into
        // inflateDataHolder's loop, which does not catch it.
        cf.setScore(Integer.parseInt(getEmbeddedNodeValue(node, "weight")));
        try{
            // Only origin has a fallback: the default string 1 when the element is absent, then 1
            // again if its text does not parse.
            cf.setOrigin(Integer.parseInt(getEmbeddedNodeValue(node, "origin", "1")));
        }catch(NumberFormatException nfe){
            cf.setOrigin(1);
        }
        dh.addToList(RulesDataHolder.FT_COUNTRIES, cf);
        return true;
    }

    /**
     * Loads a plug-in filter by class name using Class.forName and then newInstance, which needs
     * an accessible no-argument constructor. Only instances of CustomFilter are configured and
     * added under FT_CUSTOM.
     */
    private boolean readCustomFilter(RulesDataHolder dh, Node node){
        String nodeValue = getEmbeddedNodeValue(node,"className");
        try {
            Object object = Class.forName(nodeValue).newInstance();
            if(object instanceof CustomFilter){
                CustomFilter customFilter = (CustomFilter)object;
                // enabled is applied only when a value comes back; otherwise the instance keeps
                // whatever its constructor set.
                String str = getEmbeddedNodeValue(node,"enabled");
                if(str != null){
                    customFilter.setEnabled(str.equals("true"));
                }
                // Weight falls back to 0 and origin to 1. A bad number here is caught below before
                // addToList runs, so the filter is dropped entirely rather than added
                // half-configured.
                customFilter.setWeight(Integer.parseInt(getEmbeddedNodeValue(node,"weight", "0")));
                customFilter.setOrigin(Integer.parseInt(getEmbeddedNodeValue(node,"origin", "1")));
                customFilter.setLastModified(Long.parseLong(getEmbeddedNodeValue(node,"lastModified", System.currentTimeMillis() + "")));
                dh.addToList(RulesDataHolder.FT_CUSTOM, customFilter);
                return true;
            }

        } catch(InstantiationException ie){
        	LoggingFW.log(Level.WARN_INT, this, "Instation error: " + ie.getMessage());
            return false;
        } catch (IllegalAccessException iae) {
        	LoggingFW.log(Level.WARN_INT, this, "Illegal access error: " + iae.getMessage());
            return false;
        } catch (ClassNotFoundException cnfe) {
        	LoggingFW.log(Level.WARN_INT, this, "Class not found error: " + cnfe.getMessage());
            return false;
        } catch(NumberFormatException nfe){
        	LoggingFW.log(Level.WARN_INT, this, "Number format error: " + nfe.getMessage());
            return false;
        }
        // Reached when the loaded class is not a CustomFilter; returns false without a log line.
        return false;
    }





    /**
     * Parses profileName into the document, with fallbacks. If parsing fails it tries an archived
     * copy, and if that fails too it sends a log report and parses the Profile_0.xml template.
     * Returns whether a usable document ended up parsed.
     */
    private boolean loadProfileWithRecovery(RulesDataHolder dh, String profileName) {
        boolean canContinue = true;

        if ( !readConfigFile(profileName) ) {

        	// Profile id 99 gets no recovery: a parse failure returns false at once, with no
        	// archive or template fallback.
        	if(dh.getProfileId() == 99) {
        		LoggingFW.log(Level.ERROR_INT, this, "Unable to merge downloaded profile with the current profile. This means that new rules " +
        				"are not getting merged with " + SMFrontResourceHandler.getProductName() + ".");
        		return false;
        	}

        	// Any other profile id continues to the archive and then the template fallback.
        	LoggingFW.log(Level.WARN_INT, this, "Actual profile seems to be corrupted. Will see if a backup is available.");

            // readProfileFromArchive extracts an archived file of the same base name into the
            // config directory and re-parses profileName.
            if ( readProfileFromArchive (profileName) == false ) {		// corrupted profile found; need to recover from archive
            	LoggingFW.log(Level.ERROR_INT, this, "Was not able to read " + profileName + ". Will use the default profile");

                // Email an error message before using default profile
                try {
                    // The Throwable is created only to capture the current call path for the
                    // report; no exception was thrown here.
                    LogSubmitter submitter = new LogSubmitter();
                    StringBuffer buff = new StringBuffer();
                    Throwable t = new Throwable();
                    t.fillInStackTrace();

                    // The report body holds the profile name and the captured stack trace between
                    // dashed separator lines joined with TGlob.LINE_SEP.
                    buff.append("This email is a result of profile corruption. Profile file name = ")
                        .append(profileName)
                        .append(" Stack trace = ")
                        .append(TGlob.LINE_SEP)

                        .append("-------------------------------------------------")
                        .append(TGlob.LINE_SEP)

                        .append(TGlob.getStackTrace(t))
                        .append(TGlob.LINE_SEP)
                        .append("-------------------------------------------------")
                        .append(TGlob.LINE_SEP);

                    // A VelroniaException from submitting is swallowed below, so a failed report
                    // never blocks falling back to the template.
                    submitter.submitLog(buff);
                } catch(VelroniaException se) { /* ignored as it's only a log */
                }
                // The template's parse result becomes the return value; when even that fails,
                // readProfile returns false without inflating.
                canContinue = readConfigFile(templateProfilePath);

            } else {
            	LoggingFW.log(Level.WARN_INT, this, "Original profile got corrupted. Was able to retrieve one from backup.");
            }

        }

        // Stays true on a first-try success or an archive recovery; only the template path can set
        // it to false.
        return canContinue;
    }




    /**
     * @return true if successfully read, false otherwise
     */
    public boolean readHeaderFilter(HeaderFilter f, Node node) {
        // headerPart is parsed first with plain parseInt, so a bad value throws before any content
        // field is set.
        f.setHeaderPart(Integer.parseInt(getEmbeddedNodeValue(node, "headerPart")));
        return readContentFilter(f, node);
    } // readHeaderFilter


    /**
     * Loads dh from its profile file. The file name comes from dh's profile id, a backup is
     * restored first, a missing file falls back to the template, and the document is inflated only
     * when loading succeeded.
     */
    public boolean readProfile(RulesDataHolder dh){
        String profileName = RULES_FILE_NAME + dh.getProfileId() + ".xml";
    	LoggingFW.log(Level.DEBUG_INT, this, "Profile file name is " + profileName);
        // Runs before the existence check, so a file restored here is what the check and the parse
        // below see. saveProfile deletes its backup only after a successful write.
        restoreLastBackup(profileName);
        // When the profile file is missing, the template is parsed instead and dh keeps its own
        // id. inflateDataHolder then warns if the template's profileId differs.
        if ( !(new File(profileName)).exists() ) {
            profileName = templateProfilePath;
            if ( ! (new File(profileName)).exists() ) {
				LoggingFW.log(Level.FATAL_INT, this, "Template profile not found");
				// With neither file present, the whole JVM ends through System.exit with status 0.
				System.exit(0);
            }
        }

        boolean bCanContinue = loadProfileWithRecovery(dh, profileName);

        if ( bCanContinue == false ) {
            return false;
        } else {
            return inflateDataHolder(dh);
        }

    } // readProfile

    /**
     * Reads profile content from the specified string
     *
     */
    public boolean readProfile(RulesDataHolder dh, String content){
        // Parses the given XML text instead of a file. This path has no backup, archive or
        // template fallback, and a parse failure returns false without touching dh.
        if(readConfig(TGlob.strToInputStream(content))){
            return inflateDataHolder(dh);
        }
        return false;

    }


    /**
     * Reads the current profile from an archive.
     *
     */
    public boolean readProfileFromArchive(String profileName) {
        // Looks for config archives named CONFIG_ followed by TGlob.calculateDateString. It tries
        // offsets -2, then -3, then -1, uses the first archive that exists, and returns false if
        // none does.
        String fileName = AppConfig.getConfigPath() + "archives/CONFIG_" + TGlob.calculateDateString(-2) + ".zip";
        File file = new File(fileName);
        
        if( ! file.exists() ) {
        	fileName = AppConfig.getConfigPath() + "archives/CONFIG_" + TGlob.calculateDateString(-3) + ".zip";
            file = new File(fileName);
            
            if( ! file.exists() ) {
         	   // This is the last effort to load anything  
            	fileName = AppConfig.getConfigPath() + "archives/CONFIG_" + TGlob.calculateDateString(-1) + ".zip";
                file = new File(fileName);
                
                if( ! file.exists() ) {
                  	// No backup exists
                	return false;
                }
            }
        }
        
        File f = new File(profileName);
        // Only the base name of profileName is used, both in the log line and as the entry
        // extracted from the zip into the config path.
        LoggingFW.log(Level.INFO_INT, this, f.getName() + " will be extracted from " + file.getAbsolutePath());

        try {
			// An extraction failure is logged but not returned. readConfigFile still runs below on
			// whatever file is at profileName, and its result decides the outcome.
			Zipper.extractZipFile( file.getAbsolutePath(), AppConfig.getConfigPath(), f.getName() );
		} catch (VelroniaException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}

        return readConfigFile (profileName);
    }


    /**
     * Fills an RBLServer from its element. Only the weight step can return false, catching both a
     * non-numeric value and an InvalidInputException from setScore. enabled, firstIPOnly and
     * ipReversed compare with true ignoring case.
     */
    public boolean readRblServer(RBLServer rc, Node node) {
        try {
            rc.setScore(Integer.parseInt(getEmbeddedNodeValue(node, "weight")));
        } catch (NumberFormatException nfe) {
            LoggingFW.log(Level.ERROR_INT, this, nfe.getMessage(), nfe);
            return false;
        } catch (InvalidInputException iie) {
            LoggingFW.log(Level.ERROR_INT, this, iie.getMessage(), iie);
            return false;
        }
        rc.setDescription(getEmbeddedNodeValue(node, "description"));
        rc.setDomain(getEmbeddedNodeValue(node, "domain"));
        rc.setEnabled(getEmbeddedNodeValue(node, "enabled").equalsIgnoreCase("true"));
        rc.setFirstIPOnly(getEmbeddedNodeValue(node, "firstIPOnly").equalsIgnoreCase("true"));
        rc.setFullName(getEmbeddedNodeValue(node, "fullName"));
        rc.setIpReversed(getEmbeddedNodeValue(node, "ipReversed").equalsIgnoreCase("true"));
        rc.setLookupUrl(getEmbeddedNodeValue(node, "lookupURL"));
        rc.setMsgIfFound(getEmbeddedNodeValue(node, "displayMsg"));
        rc.setResultIfBlackListed(getEmbeddedNodeValue(node, "returnedString"));
        rc.setShortName(getEmbeddedNodeValue(node, "shortName"));
        rc.setSiteUrl(getEmbeddedNodeValue(node, "webSite"));
        // Origin and lastModified have fallbacks for a missing element but no catch, so malformed
        // text throws out of this method.
        rc.setOrigin(Integer.parseInt(getEmbeddedNodeValue(node, "origin", "1")));
        rc.setLastModified(Long.parseLong(getEmbeddedNodeValue(node, "lastModified", System.currentTimeMillis() + "")));
        return true;
    } // readRblServer


    /**
     * domainPart is parsed before the shared fields and, like headerPart, throws on non-numeric
     * text.
     */
    public boolean readSenderFilter(SenderFilter f, Node node) {
        f.setDomainPart(Integer.parseInt(getEmbeddedNodeValue(node, "domainPart")));
        return readContentFilter(f, node);
    } // readSenderFilter


    /**
     * Subject filters have no extra fields; reading delegates directly to the shared content read.
     */
    public boolean readSubjectFilter(SubjectFilter f, Node node) {
        return readContentFilter(f, node);
    } // readSubjectFilter


    /**
     * Appends the seven shared content fields as children of node, each preceded by
     * extraPadding(3), then adds extraPadding(2) to close the entry. Element names must match
     * those readContentFilter looks up, with the value stored under searchFor. Callers append
     * their subtype field first, so it precedes these. Returns true.
     */
    public boolean saveContentFilter( ContentFilter f, Node node ) {
        Element element;

        ////// <operator> //////
        element = document.createElement("operator");
        element.appendChild( document.createTextNode(f.getOperator() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <searchFor> //////
        element = document.createElement("searchFor");
        // getValue goes to createTextNode as is, whereas the numeric fields are first turned into
        // strings with + "".
        element.appendChild( document.createTextNode(f.getValue()) );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <weight> //////
        element = document.createElement("weight");
        element.appendChild( document.createTextNode(f.getWeight() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <origin> //////
        element = document.createElement("origin");
        element.appendChild( document.createTextNode(f.getOrigin() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <matchCase> //////
        element = document.createElement("matchCase");
        element.appendChild( document.createTextNode(f.isMatchCase() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <lastModified> //////
        element = document.createElement("lastModified");
        element.appendChild( document.createTextNode(f.getLastModified() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        ////// <expirationDate> //////
        element = document.createElement("expirationDate");
        // Always written; buildProfileDocument's skip test treats 0 as no expiry.
        element.appendChild( document.createTextNode(f.getExpirationDate() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        // Padding levels used throughout: 1 before each child of the profile root, 2 around list
        // entries, and 3 before fields inside an entry.
        node.appendChild(extraPadding(2));
        return true;
    }








    /**
     * Writes a country filter into a node
     *
     */
    private boolean writeCountryFilter(CountryFilter cf, Node node) {
        // Writes countryCode, weight (from getScore), allIP and origin, the four names
        // readCountryFilter reads back. Returns true.
        Element element;

        // country code
        element = document.createElement("countryCode");
        // + "" turns a null country code into the text null rather than failing.
        element.appendChild( document.createTextNode(cf.getCountryCode() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        // weight
        element = document.createElement("weight");
        element.appendChild( document.createTextNode(cf.getScore() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        // all IPs
        element = document.createElement("allIP");
        element.appendChild( document.createTextNode(cf.isAllIP() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        // origin
        element = document.createElement("origin");
        element.appendChild( document.createTextNode(cf.getOrigin() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        node.appendChild(extraPadding(2));
        return true;
    }


    /**
     * Stores the filter's runtime class name, which readCustomFilter passes to Class.forName. A
     * filter class that is renamed or moved will therefore no longer load from saved profiles.
     * Weight, enabled, origin and lastModified follow.
     */
    private boolean writeCustomFilter(CustomFilter cf, Node node) {
        Element element;

        element = document.createElement("className");
        element.appendChild( document.createTextNode(cf.getClass().getName() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        element = document.createElement("weight");
        element.appendChild( document.createTextNode(cf.getWeight() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        element = document.createElement("enabled");
        element.appendChild( document.createTextNode(cf.isEnabled() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        element = document.createElement("origin");
        element.appendChild( document.createTextNode(cf.getOrigin() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        element = document.createElement("lastModified");
        element.appendChild( document.createTextNode(cf.getLastModified() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        node.appendChild(extraPadding(2));
        return true;
    }


    /**
     * Writes forwardTo, the message type under the element name countryCode, and the recipient
     * string. These are the three names inflateDataHolder reads for each forwarder.
     */
    private boolean writeForwarder(ForwarderHolder forwarder, Node node) {
        Element element;

        // <forwardTo>
        element = document.createElement("forwardTo");
        // + "" converts a null forwardTo into the text null.
        element.appendChild( document.createTextNode(forwarder.getForwardTo() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        // <countryCode>
        element = document.createElement("countryCode");
        element.appendChild( document.createTextNode(forwarder.getMsgType() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        element = document.createElement("recipient");
        element.appendChild( document.createTextNode(forwarder.getRecipientString() + "") );
        node.appendChild( extraPadding(3));
        node.appendChild(element);

        node.appendChild(extraPadding(2));
        return true;
    }

    /**
     * Builds an actions element with three action children, G, S and P in that order, each with
     * value and forwardTo attributes, and appends it to node between padding. The reader accepts
     * the actions in any order.
     */
    private void writeMailActions(RulesDataHolder dh, Node node) {
        Element element;
        Node mailActionsNode = document.createElement("actions");
        MailAction mailAction = dh.getMailAction();

        // Good action
        element = document.createElement("action");
        element.setAttribute("type", "G");
        element.setAttribute("value", mailAction.getGoodAction() + "");
        element.setAttribute("forwardTo", mailAction.getGoodForwardTo());
        mailActionsNode.appendChild(extraPadding(2));
        mailActionsNode.appendChild(element);

        // Spam action
        element = document.createElement("action");
        element.setAttribute("type", "S");
        element.setAttribute("value", mailAction.getSpamAction() + "");
        element.setAttribute("forwardTo", mailAction.getSpamForwardTo());
        mailActionsNode.appendChild(extraPadding(2));
        mailActionsNode.appendChild(element);

        // Possible action
        element = document.createElement("action");
        element.setAttribute("type", "P");
        element.setAttribute("value", mailAction.getPossibleAction() + "");
        element.setAttribute("forwardTo", mailAction.getPossibleForwardTo());
        mailActionsNode.appendChild(extraPadding(2));
        mailActionsNode.appendChild(element);

        // Level-1 padding before the closing tag of actions, the same level used before the
        // profile's other children.
        mailActionsNode.appendChild(extraPadding(1));

        node.appendChild(extraPadding(1));
        node.appendChild(mailActionsNode);
        node.appendChild(extraPadding(1));
    }


    /**
     * Rebuilds the document from dh, backs up the current profile file, then writes the new one.
     * The returned flag comes from buildProfileDocument alone; a failed write is only logged and
     * leaves the backup file on disk.
     */
    public boolean saveProfile(RulesDataHolder dh){
        boolean bCanContinue = buildProfileDocument(dh);

        // Save with ISO-8859-1 encoding
        String charSet = XmlEncoding.getEncoding();
    	XmlEncoding.setEncoding("ISO-8859-1");

        // Backup the file, remember backup filename, and save new file. If saving is successful, delete
        // the backup file. Otherwise, in the next restart, make sure to use the backup file.
        File backupFile = backupOriginal( RULES_FILE_NAME + dh.getProfileId() + ".xml" );
        // The same name is rebuilt from RULES_FILE_NAME for both backup and save, so for id 3 both
        // act on Profile_3.xml.
        if ( saveDocument( RULES_FILE_NAME + dh.getProfileId() + ".xml" ) ) {
            backupFile.delete();
            LoggingFW.log(Level.DEBUG_INT, this, "Successfully deleted the backup profile");
        } else {
            // Next time rules engine starts, it'll recover a rules profile from a backup. See loadProfileWithRecovery().
        	LoggingFW.log(Level.ERROR_INT, this, "Could not save a Profile. Next time the Rules engine starts it will use the crash recovery system to restore rules.");
        }

        // Restored on both branches, since success and failure both fall through to here.
        XmlEncoding.setEncoding(charSet);

        return bCanContinue;

    } // saveProfile()



    /**
     * Saves a rules profile and returns the content as a string.
     *
     */
    public String saveProfileToString(RulesDataHolder dh){
    	// Builds the document the same way as saveProfile but touches no file and makes no backup.
    	// The build result is ignored, and the serialized text is returned in ISO-8859-1.
    	buildProfileDocument(dh);

        // Save with ISO-8859-1 encoding
        String charSet = XmlEncoding.getEncoding();
    	XmlEncoding.setEncoding("ISO-8859-1");

        // The encoding swap wraps only this serialization; the previous setting is restored right
        // after.
        String documentStr = saveDocumentToString();
        XmlEncoding.setEncoding(charSet);

        return documentStr;
    }




    /**
     * Builds a new profile.
     *
     */
    private boolean buildProfileDocument(RulesDataHolder dh){
        // Replaces the inherited document with a new tree rooted at XeamsProfile. Scalar settings
        // come first, then rblServers, the five content filter lists, the domain and IP sets,
        // trusted IPs, country filters, forwarders, custom filters and actions. bCanContinue is
        // threaded through the list sections, but every writer shown returns true.
        Element element;					// a temp holder
        boolean bCanContinue = true;

        LoggingFW.log(Level.DEBUG_INT, this, "About to a profile. File name is " + dh.getProfileId());

        // From here on, document refers to the new tree and whatever the last read parsed is
        // discarded, so read helpers called afterwards see the built profile.
        document = createNewDocument();

        ///////////////////////////// BEGIN : Building the Profile Node ///////////////////////////////////
        Node profileNode = document.createElement("XeamsProfile");
        document.appendChild(profileNode);
        ////// <profileId //////
        element = document.createElement("profileId");
        // Each scalar is written as one element holding its value as text, with extraPadding(1)
        // appended to the root just before it.
        element.appendChild( document.createTextNode(dh.getProfileId() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <contentWeight //////
        element = document.createElement("contentWeight");
        element.appendChild( document.createTextNode(dh.getContentWeight() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <domainWeight //////
        element = document.createElement("domainWeight");
        element.appendChild( document.createTextNode(dh.getDomainValidationWeight() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <ipWeight //////
        element = document.createElement("ipWeight");
        element.appendChild( document.createTextNode(dh.getIpWeight() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <scoreThreshold //////
        element = document.createElement("scoreThreshold");
        element.appendChild( document.createTextNode(dh.getScoreThreshold() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <possibleThreshold //////
        element = document.createElement("possibleThreshold");
        element.appendChild( document.createTextNode(dh.getPossibleSpamThreshold() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <userBuddyEnemyScore //////
        element = document.createElement("userBuddyEnemyScore");
        element.appendChild( document.createTextNode(dh.getUserBuddyEnemyScore() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <userBuddyEnemyListEnabled //////
        element = document.createElement("userBuddyEnemyListEnabled");
        element.appendChild( document.createTextNode(dh.isUserBuddyEnemyListEnabled() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <profileVersion //////
        element = document.createElement("profileVersion");
        element.appendChild( document.createTextNode(dh.getProfileVersion() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <bypassAuthenticatedUsers //////
        element = document.createElement("bypassAuthenticatedUsers");
        element.appendChild( document.createTextNode(dh.isBypassAuthenticatedUsers() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <bypassSenderFilterIfMatchesReceipient> //////
        element = document.createElement("bypassSenderFilterIfMatchesReceipient");
        element.appendChild( document.createTextNode( dh.isBypassSenderFilterIfMatchesReceipient() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <autoLearnSender> //////
        element = document.createElement("autoLearnSender");
        element.appendChild( document.createTextNode (dh.isAutoLearnSender()+ "") );
        profileNode.appendChild(extraPadding(1));
        profileNode.appendChild(element);

        ////// <deletionThreshold> //////
        element = document.createElement("deletionThreshold");
        element.appendChild( document.createTextNode (dh.getDeletionThreshold()+ "") );
        profileNode.appendChild(extraPadding(1));
        profileNode.appendChild(element);

        ////// <senderHistoryScore //////
        element = document.createElement("senderHistoryScore");
        element.appendChild( document.createTextNode(dh.getSenderHistoryScore() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <footerEnabledProxy //////
        element = document.createElement("footerEnabledProxy");
        element.appendChild( document.createTextNode(dh.isFooterEnabledProxy() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <footerEnabledStaging //////
        element = document.createElement("footerEnabledStaging");
        element.appendChild( document.createTextNode(dh.isFooterEnabledStaging() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <footerMessage //////
        element = document.createElement("footerMessage");
        // A CDATA section keeps characters such as < and & verbatim instead of escaping them. + ""
        // writes the text null when no message is set.
        element.appendChild( document.createCDATASection(dh.getFooterMessage() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <footerSkipForLocalDomains
        element = document.createElement("footerSkipForLocalDomains");
        element.appendChild( document.createTextNode(dh.isFooterSkipForLocalDomains() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <footerSkipForNonAuthUsers
        element = document.createElement("footerSkipForNonAuthUsers");
        element.appendChild( document.createTextNode(dh.isFooterSkipForNonAuthUsers() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        // Bayesian
        element = document.createElement("bayesianAutoShrinkEnabled");
        element.appendChild( document.createTextNode(dh.isBayesianAutoShrinkEnabled() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);
        element = document.createElement("bayesianAutoShrinkOccurrenceCount");
        element.appendChild( document.createTextNode(dh.getBayesianAutoShrinkOccurrenceCount() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);
        element = document.createElement("bayesianAutoShrinkWordCount");
        element.appendChild( document.createTextNode(dh.getBayesianAutoShrinkWordCount() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        // bayesianInterestedWord holds getBayesianInterestingWordCount, the same name
        // inflateDataHolder reads it back under.
        element = document.createElement("bayesianInterestedWord");
        element.appendChild( document.createTextNode(dh.getBayesianInterestingWordCount() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianGraduationCurve");
        element.appendChild( document.createTextNode(dh.getBayesianGraduationCurve() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianLearningCurve");
        element.appendChild( document.createTextNode(dh.getBayesianLearningCurve() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianMaxRepeat");
        element.appendChild( document.createTextNode(dh.getBayesianMaxRepeat() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianMaxStringLength");
        element.appendChild( document.createTextNode(dh.getBayesianMaxStringLength() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianMinStringLength");
        element.appendChild( document.createTextNode(dh.getBayesianMinStringLength() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        // bayesianScore holds getBayesianScoreInXeams and pairs with setBayesianScoreInXeams on
        // the read side.
        element = document.createElement("bayesianScore");
        element.appendChild( document.createTextNode(dh.getBayesianScoreInXeams() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("maxEmailSize");
        element.appendChild( document.createTextNode(dh.getMaxEmailSize() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("maxEmailSizeAction");
        // Written from the byte field, so the value always lies in -128 to 127 and survives the
        // byte cast when read back.
        element.appendChild( document.createTextNode(dh.getMaxEmailSizeAction() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bayesianStatus");
        element.appendChild( document.createTextNode(dh.getBayesianStatus() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("whiteBlackListScore");
        element.appendChild( document.createTextNode(dh.getWhiteBlackListScore() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        // SPF
        element = document.createElement("spfEnabled"); element.appendChild( document.createTextNode(dh.getSpfFilter().isEnabled() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        // The SPF scores are written from the holder's SPF score object, one element each, under
        // the same names inflateDataHolder reads.
        element = document.createElement("spfErrorScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getERRORScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfFailScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getFAILScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfNeutralScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getNEUTRALScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfNoneScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getNONEScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfPassScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getPASSScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfSoftfailScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getSOFTFAILScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfUnknownScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getUNKNOWNScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);
        element = document.createElement("spfTrustedPassScore"); element.appendChild( document.createTextNode(dh.getSpfFilter().getSPFScore().getTRUSTEDPASSScore() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);

        // bypassThreashold uses the same element name as the read side.
        element = document.createElement("bypassThreashold"); element.appendChild( document.createTextNode(dh.getBypassThreashold() + "") ); profileNode.appendChild( extraPadding(1)); profileNode.appendChild(element);

        element = document.createElement("eventSinkClassName");
        element.appendChild( document.createTextNode(dh.getEventSinkClassName()) );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bulkCount");
        element.appendChild( document.createTextNode(dh.getBulkCount() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bulkScore");
        element.appendChild( document.createTextNode(dh.getBulkScore() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("bulkScoreThreshold");
        // getBulkScoreThreashold is written under bulkScoreThreshold, which the read side passes
        // to setBulkScoreThreshold.
        element.appendChild( document.createTextNode(dh.getBulkScoreThreashold() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);


        element = document.createElement("useFooterToMarkMessage");
        element.appendChild( document.createTextNode(dh.isUseFooterToMarkMessage() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("footerHostForMarkMessages");
        element.appendChild( document.createTextNode(dh.getFooterHostForMarkMessages()) );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        element = document.createElement("footerMessageForMarkMessages");
        // A second CDATA section, holding the footer message for marked messages.
        element.appendChild( document.createCDATASection(dh.getFooterMessageForMarkMessages()) );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////// <filteringEnabled>
        element = document.createElement("filteringEnabled");
        element.appendChild( document.createTextNode(dh.isFilteringEnabled() + "") );
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild(element);

        ////////////////////////////// END : Building the Profile Node //////////////////////////



        ////////////////////////////// BEGIN : Building the <rblServers> //////////////////////////
        Node rblServersNode = document.createElement("rblServers");

        Node rblServerNode;
        // Every RBL server in dh is written, in list order and with no expiry check. Each gets the
        // fourteen elements readRblServer reads back, with the score stored under weight.
        List rblServerList = dh.getRBLServers();
        RBLServer rc ;
        for ( int i = 0; i < rblServerList.size(); i++ ) {
            rblServerNode = document.createElement("rblServer");
            rc = (RBLServer) rblServerList.get(i);

            element = document.createElement("description");
            element.appendChild( document.createTextNode(rc.getDescription()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("domain");
            element.appendChild( document.createTextNode(rc.getDomain()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("fullName");
            element.appendChild( document.createTextNode(rc.getFullName()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("lookupURL");
            element.appendChild( document.createTextNode(rc.getLookupUrl()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("displayMsg");
            element.appendChild( document.createTextNode(rc.getMsgIfFound()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("returnedString");
            element.appendChild( document.createTextNode(rc.getResultIfBlackListed()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("weight");
            element.appendChild( document.createTextNode(rc.getScore() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("shortName");
            element.appendChild( document.createTextNode(rc.getShortName()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("webSite");
            element.appendChild( document.createTextNode(rc.getSiteUrl()) );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("enabled");
            element.appendChild( document.createTextNode(rc.isEnabled() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("firstIPOnly");
            element.appendChild( document.createTextNode(rc.isFirstIPOnly() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("ipReversed");
            element.appendChild( document.createTextNode(rc.isIpReversed() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("origin");
            element.appendChild( document.createTextNode(rc.getOrigin() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            element = document.createElement("lastModified");
            element.appendChild( document.createTextNode(rc.getLastModified() + "") );
            rblServerNode.appendChild( extraPadding(3));
            rblServerNode.appendChild(element);

            rblServerNode.appendChild( extraPadding(2));
            // Reset to true for each server; the content filter sections below check it before
            // filling an entry.
            bCanContinue = true;
            rblServersNode.appendChild( extraPadding(2));
            rblServersNode.appendChild( rblServerNode );
            // The last entry is followed by level-1 padding, the others by level 2, so the
            // container's closing tag comes after level-1 padding.
            if ( i == rblServerList.size() - 1 )
                rblServersNode.appendChild( extraPadding(1));
            else
                rblServersNode.appendChild( extraPadding(2));
        } // for, building rbl servers
        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( rblServersNode );
        ////////////////////////////// END : Building the <rblServers> //////////////////////////








        //////////////////////////////// BEGIN : Building the <bodyFilters> ////////////////////////////
        Node bodyFiltersNode = document.createElement("bodyFilters");

        Node bodyFilterNode;
        BodyFilter bodyFilter;
        List bodyFilterList = dh.getBodyFilters();
        // Expired entries are dropped at save time, meaning an expirationDate above 0 and earlier
        // than now. Example with now = 5000: expirationDate 0 is kept (never expires), 9000 is
        // kept, and 4000 is left out of the file and so is gone after the next load.
        for ( int i = 0; i < bodyFilterList.size(); i++ ) {
            // Expired rules are not saved
            if ((((ContentFilter)bodyFilterList.get(i)).getExpirationDate() > 0 && 
            		((ContentFilter)bodyFilterList.get(i)).getExpirationDate() < System.currentTimeMillis()) == false) {

            	bodyFilterNode = document.createElement("bodyFilter");
            	// When bCanContinue is false, the bodyFilter element is still appended but without
            	// any fields. With the writers shown, it stays true.
            	if ( bCanContinue == true ) {
            		bodyFilter = (BodyFilter) bodyFilterList.get(i);

            		// preProcessor goes first, ahead of the shared fields that saveContentFilter
            		// appends.
            		element = document.createElement("preProcessor");
            		element.appendChild( document.createTextNode(bodyFilter.isPreProcessor() + "") );
            		bodyFilterNode.appendChild( extraPadding(3));
            		bodyFilterNode.appendChild(element);

            		if ( !saveContentFilter( bodyFilter, bodyFilterNode ) ) {
            			bCanContinue = false;
            		} else {
            			bCanContinue = true;
            		}
            	}

            	// Finally, add it to <bodyFilters>
            	bodyFiltersNode.appendChild( extraPadding(2));
            	bodyFiltersNode.appendChild( bodyFilterNode );
            	// The last-index check uses the full list size, so when the final entry is expired
            	// the container ends with the level-2 padding from the entry before it.
            	if ( i == bodyFilterList.size() - 1 )
            		bodyFiltersNode.appendChild( extraPadding(1));
            	else
            		bodyFiltersNode.appendChild( extraPadding(2));
            }
        } // for, build body filters

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( bodyFiltersNode );
        //////////////////////////////// END : Building the <bodyFilters> ////////////////////////////









        //////////////////////////////// BEGIN : Building the <attachmentFilters> ////////////////////////////
        Node attachFiltersNode = document.createElement("attachmentFilters");

        Node attachFilterNode;
        AttachmentFilter attachmentFilter;
        List attachFilterList = dh.getAttachmentFilters();
        // Same expiry rule and layout as body filters, with no subtype field before the shared
        // ones.
        for ( int i = 0; i < attachFilterList.size(); i++ ) {
            // Expired rules are not saved
            if ((((ContentFilter)attachFilterList.get(i)).getExpirationDate() > 0 && 
            		((ContentFilter)attachFilterList.get(i)).getExpirationDate() < System.currentTimeMillis()) == false) {

            	attachFilterNode = document.createElement("attachmentFilter");
            	if ( bCanContinue == true ) {
            		attachmentFilter = (AttachmentFilter) attachFilterList.get(i);
            		if ( !saveContentFilter(attachmentFilter, attachFilterNode) ) {
            			bCanContinue = false;
            		} else {
            			bCanContinue = true;
            		}

            	}

            	// Finally, add it to <attachmentFilters>
            	attachFiltersNode.appendChild( extraPadding(2));
            	attachFiltersNode.appendChild( attachFilterNode );
            	if ( i == attachFilterList.size() - 1 )
            		attachFiltersNode.appendChild( extraPadding(1));
            	else
            		attachFiltersNode.appendChild( extraPadding(2));


            }
        } // for, build attach filters

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( attachFiltersNode );
        //////////////////////////////// END : Building the <attachmentFilters> ////////////////////////////






        //////////////////////////////// BEGIN : Building <subjectFilters> ////////////////////////////
        Node subjectFiltersNode = document.createElement("subjectFilters");

        Node subjectFilterNode;
        SubjectFilter subjectFilter;
        List subjectFilterList = dh.getSubjectFilters();
        // Same shape again; subject filters add no fields of their own.
        for ( int i = 0; i < subjectFilterList.size(); i++ ) {
            // Expired rules are not saved
            if ((((ContentFilter)subjectFilterList.get(i)).getExpirationDate() > 0 && 
            		((ContentFilter)subjectFilterList.get(i)).getExpirationDate() < System.currentTimeMillis()) == false) {

            	subjectFilterNode = document.createElement("subjectFilter");
            	if ( bCanContinue == true ) {
            		subjectFilter = (SubjectFilter) subjectFilterList.get(i);
            		if ( !saveContentFilter( subjectFilter, subjectFilterNode ) ) {
            			bCanContinue = false;
            		} else {
            			bCanContinue = true;
            		}
            	}

            	// Finally, add it to <subjectFilters>
            	subjectFiltersNode.appendChild( extraPadding(2));
            	subjectFiltersNode.appendChild( subjectFilterNode );
            	if ( i == subjectFilterList.size() - 1 )
            		subjectFiltersNode.appendChild( extraPadding(1));
            	else
            		subjectFiltersNode.appendChild( extraPadding(2));
            }
        } // for, build subject filters

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( subjectFiltersNode );
        //////////////////////////////// END : Building <subjectFilters> ////////////////////////////





        //////////////////////////////// BEGIN : Building <senderFilters> ////////////////////////////
        Node senderFiltersBaseNode = document.createElement("senderFilters");

        Node senderFilterNode;
        SenderFilter senderFilter;
        List senderFilterList = dh.getSenderFilters();
        // domainPart is written before the shared fields, matching readSenderFilter, which parses
        // it first.
        for ( int i = 0; i < senderFilterList.size(); i++ ) {
            // Expired rules are not saved
            if ((((ContentFilter)senderFilterList.get(i)).getExpirationDate() > 0 && 
            		((ContentFilter)senderFilterList.get(i)).getExpirationDate() < System.currentTimeMillis()) == false) {

            	senderFilterNode = document.createElement("senderFilter");
            	if ( bCanContinue == true ) {
            		senderFilter = (SenderFilter) senderFilterList.get(i);

            		element = document.createElement("domainPart");
            		element.appendChild( document.createTextNode(senderFilter.getDomainPart() + "") );
            		senderFilterNode.appendChild( extraPadding(3));
            		senderFilterNode.appendChild(element);
            		if ( !saveContentFilter( senderFilter, senderFilterNode ) ) {
            			bCanContinue = false;
            		} else {
            			bCanContinue = true;
            		}
            	}

            	// Finally, add it to <senderFilters>
            	senderFiltersBaseNode.appendChild( extraPadding(2));
            	senderFiltersBaseNode.appendChild( senderFilterNode );
            	if ( i == senderFilterList.size() - 1 )
            		senderFiltersBaseNode.appendChild( extraPadding(1));
            	else
            		senderFiltersBaseNode.appendChild( extraPadding(2));
            }
        } // for, building sender filters

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( senderFiltersBaseNode );
        //////////////////////////////// END : Building <senderFilters> ////////////////////////////





        //////////////////////////////// BEGIN : Building <headerFilters> ////////////////////////////
        Node headerFiltersNode = document.createElement("headerFilters");
        Node headerFilterNode;
        HeaderFilter headerFilter;
        List headerFilterList = dh.getHeaderFilters();
        // headerPart is written before the shared fields, and readHeaderFilter requires it to be
        // numeric.
        for ( int i = 0; i < headerFilterList.size(); i++ ) {
            // Expired rules are not saved
            if ((((ContentFilter)headerFilterList.get(i)).getExpirationDate() > 0 && 
            		((ContentFilter)headerFilterList.get(i)).getExpirationDate() < System.currentTimeMillis()) == false) {

            	headerFilterNode = document.createElement("headerFilter");
            	if ( bCanContinue == true ) {
            		headerFilter = (HeaderFilter) headerFilterList.get(i);

            		element = document.createElement("headerPart");
            		element.appendChild( document.createTextNode(headerFilter.getHeaderPart() + "") );
            		headerFilterNode.appendChild( extraPadding(3));
            		headerFilterNode.appendChild(element);

            		if ( !saveContentFilter( headerFilter, headerFilterNode ) ) {
            			bCanContinue = false;
            		} else {
            			bCanContinue = true;
            		}
            	}

            	// Finally, add it to <headerFilters>
            	headerFiltersNode.appendChild( extraPadding(2));
            	headerFiltersNode.appendChild( headerFilterNode );
            	if ( i == headerFilterList.size() - 1 )
            		headerFiltersNode.appendChild( extraPadding(1));
            	else
            		headerFiltersNode.appendChild( extraPadding(2));
            }
        } // for, building header filters

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( headerFiltersNode );
        //////////////////////////////// END : Building <headerFilters> ////////////////////////////








        //////////////////////////////// BEGIN : Building <blackListedDomains> ////////////////////////////
        Node blackListedDomainsBaseNode = document.createElement("blackListedDomains");

        Node blackListedDomainNode;
        // HashSet iteration order is unspecified, so the order of these entries in the file can
        // change from one save to the next.
        for ( String blackDomain : (HashSet<String>) dh.getBlackListedDomains() ) {
            blackListedDomainNode = document.createElement("blackListedDomain");
            blackListedDomainNode.appendChild( document.createTextNode(blackDomain) );

            // Finally, add it to <blackListedDomains>
            blackListedDomainsBaseNode.appendChild( extraPadding(2));
            blackListedDomainsBaseNode.appendChild( blackListedDomainNode );
            blackListedDomainsBaseNode.appendChild( extraPadding(2));
        }

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( blackListedDomainsBaseNode );

        //////////////////////////////// END : Building <blackListedDomains> ////////////////////////////






        //////////////////////////////// BEGIN : Building <blackListedIPs> ////////////////////////////
        Node blackListedIpsBaseNode = document.createElement("blackListedIPs");

        Node blackListedIpNode;
        // Same as domains: one blackListedIP element per address, in set iteration order.
        for ( String blackListedIP : (HashSet<String>) dh.getBlackListedIP() ) {
            blackListedIpNode = document.createElement("blackListedIP");
            blackListedIpNode.appendChild( document.createTextNode(blackListedIP) );

            // Finally, add it to <blackListedIPs>
            blackListedIpsBaseNode.appendChild( extraPadding(2));
            blackListedIpsBaseNode.appendChild( blackListedIpNode );
            blackListedIpsBaseNode.appendChild( extraPadding(1));
        }

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( blackListedIpsBaseNode );

        //////////////////////////////// END : Building <blackListedIPs> ////////////////////////////





        //////////////////////////////// BEGIN : Building <whiteListedIPs> ////////////////////////////
        Node whiteListedIpsBaseNode = document.createElement("whiteListedIPs");

        Node whiteListedIpNode;
        // Whitelisted IPs likewise, as whiteListedIP entries in set iteration order.
        for ( String whiteListedIP : (HashSet<String>) dh.getWhiteListedIP() ) {
            whiteListedIpNode = document.createElement("whiteListedIP");
            whiteListedIpNode.appendChild( document.createTextNode(whiteListedIP) );

            // Finally, add it to <whiteListedIPs>
            whiteListedIpsBaseNode.appendChild( extraPadding(2));
            whiteListedIpsBaseNode.appendChild( whiteListedIpNode );
            whiteListedIpsBaseNode.appendChild( extraPadding(1));
        }

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( whiteListedIpsBaseNode );

        //////////////////////////////// END : Building <whiteListedIPs> ////////////////////////////




        //////////////////////////////// BEGIN : Building <trustedIPs> ////////////////////////////
        Node trustedIPsBaseNode = document.createElement("trustedIPs");

        Node trustedIpNode;
        // Trusted IPs come from a List and are written in its order, which inflateDataHolder reads
        // back entry by entry.
        for ( String trustedIP : (List<String>) dh.getTrustedIPs() ) {
            trustedIpNode = document.createElement("trustedIP");
            trustedIpNode.appendChild( document.createTextNode(trustedIP) );

        	// Finally, add it to <trustedIPs>
        	trustedIPsBaseNode.appendChild( extraPadding(2));
        	trustedIPsBaseNode.appendChild( trustedIpNode );
        	trustedIPsBaseNode.appendChild( extraPadding(1));
        }

        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( trustedIPsBaseNode );

        //////////////////////////////// END : Building <trustedIPs> ////////////////////////////






        //////////////////////////////// BEGIN : Building <countryFilters> ////////////////////////////
        Node countryFiltersNode = document.createElement("countryFilters");
        Node countryFilterNode;
        List countryList = dh.getCountryFilters();
        // Country filters are written without an expiry check. Unlike the content sections, the
        // writer's result is assigned straight to bCanContinue.
        for ( int i = 0; i < countryList.size(); i++ ) {
            countryFilterNode = document.createElement("countryFilter");
            if ( bCanContinue == true ) {
                CountryFilter holder = (CountryFilter)countryList.get(i);
                bCanContinue = writeCountryFilter(holder, countryFilterNode);
            }

            // Finally, add it to <countryFilters> - even if an error occurred
            countryFiltersNode.appendChild( extraPadding(2));
            countryFiltersNode.appendChild( countryFilterNode );
            if ( i == countryList.size() - 1 )
                countryFiltersNode.appendChild( extraPadding(1));
            else
                countryFiltersNode.appendChild( extraPadding(2));
        } // for, building country filters


        profileNode.appendChild( extraPadding(1));
        profileNode.appendChild( countryFiltersNode );

        //////////////////////////////// END : Building <countryFilters> ////////////////////////////




        //////////////////////////////// BEGIN : Building <forwarders> ////////////////////////////

        Node forwardersNode = document.createElement("forwarders");
        Node forwarderNode;
        List forwarders = dh.getForwarders();
        // Forwarders follow the same pattern, each entry holding the three fields from
        // writeForwarder.
        for ( int i = 0; i < forwarders.size(); i++ ) {
            forwarderNode = document.createElement("forwarder");
            if ( bCanContinue == true ) {
                ForwarderHolder forwarder = (ForwarderHolder)forwarders.get(i);
                bCanContinue = writeForwarder(forwarder, forwarderNode);
            }

            // Finally, add it to <forwarders> - even if an error occurred
            forwardersNode.appendChild(extraPadding(2));
            forwardersNode.appendChild(forwarderNode);
            if ( i == forwarders.size() - 1 )
                forwardersNode.appendChild(extraPadding(1));
            else
                forwardersNode.appendChild(extraPadding(2));
        } // for, building forwarders


        profileNode.appendChild(extraPadding(1));
        profileNode.appendChild(forwardersNode);

        //////////////////////////////// END : Building <forwarders> ////////////////////////////

        //////////////////////////////// BEGIN : Building <customFilters> ////////////////////////////
        Node customFiltersNode = document.createElement("customFilters");
        Node customFilterNode;
        List customFilters = dh.getCustomFilters();
        // Custom filters are written in list order, each recording its runtime class name so it
        // can be re-created on load.
        for ( int i = 0; i < customFilters.size(); i++ ) {
            customFilterNode = document.createElement("customFilter");
            if ( bCanContinue == true ) {
                CustomFilter filter = (CustomFilter)customFilters.get(i);
                bCanContinue = writeCustomFilter(filter, customFilterNode);
            }
            customFiltersNode.appendChild(extraPadding(2));
            customFiltersNode.appendChild(customFilterNode);
            if(i == (customFilters.size() - 1))
                customFiltersNode.appendChild(extraPadding(1));
            else
                customFiltersNode.appendChild(extraPadding(2));
        }
        profileNode.appendChild(extraPadding(1));
        profileNode.appendChild(customFiltersNode);
        //////////////////////////////// END : Building <customFilters> ////////////////////////////

        // <actions>
        writeMailActions(dh, profileNode);

        // Mail actions are appended just before this, after the custom filters, and this final
        // level-0 padding precedes the root's closing tag.
        profileNode.appendChild( extraPadding(0));

        // True unless a writer returned false, which none shown here does. saveProfile returns
        // this value, and saveProfileToString ignores it.
        return bCanContinue;

    } // buildProfileDocument()

} // class RulesProfileAdapter
