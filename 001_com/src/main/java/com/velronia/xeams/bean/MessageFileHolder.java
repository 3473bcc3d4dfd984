package com.velronia.xeams.bean;

import app.domain.DomainRegistry;

import app.profile.ProductInfo;

import com.sun.xml.internal.messaging.saaj.packaging.mime.internet.MimeUtility;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.net.mail.MailMessage;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.DirectoryResolver;

import app.common.Tokenizer;
import app.common.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.StringTokenizer;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;

/**
 * This class encapsulates information for a single e-mail message. This class provides methods
 * to fetch the file contents and extract Subject, To and From from the message headers.
 * <code>DirectoryResolver</code> is consulted to find where the file exists on the disk.
 * <p>
 * Subject, To, From etc are loaded lazily from the file (or from a cluster slave) the first
 * time they are accessed, unless they have been set explicitly.
 * <p>
 * Some facts about this class:
 * <li>FileName does not include directory - only the file name</li>
 * <li>Date is always in format yyyyMMdd</li>
 *
 */
public class MessageFileHolder implements Serializable, Comparable<MessageFileHolder>{


    /**
     * Explicit serialVersionUID; changing it makes previously serialized holders unreadable.
     */
    static final long serialVersionUID = -5466366623377539868L;
    protected static final String LOG_STR = "com.velronia.xeams.rulesengine.MessageFileHolder";

    /**
     * Creates an inflated message holder from a string produced by {@link #stringify(String)}
     */
    public static MessageFileHolder createHolder( String data, String nullStr){
        // A null record yields null rather than an exception, so callers must check the result.
        if ( data == null) return null;
        // Fields are split on the same "`_`_`" separator that stringify joins them with.
        Tokenizer t = new Tokenizer(data, "`_`_`", (byte) 0);
        if ( t.countTokens() < 7){
            LoggingFW.log(30000, LOG_STR, "Total tokens: " + t.countTokens() +  ". Invalid record, skipping. " + data);
            return null;
        }

        MessageFileHolder m ;
        String fileName = t.getToken(1);
        int fileType = Integer.parseInt( t.getToken(3));
        try {
            m = new MessageFileHolder(fileName, fileType, false);
            // Token positions 0..8 must stay in the order stringify writes them. A token equal to
            // nullStr is restored as null.
            m.envelopeRecipient = t.getToken(0).equals(nullStr )? null : t.getToken(0);
            m.fileTimeStamp = Long.parseLong(t.getToken(2));
            m.fromStr = t.getToken(4).equals(nullStr )? null : t.getToken(4);
            m.sentDate = Long.parseLong(t.getToken(5));
            m.toStr = t.getToken(6).equals(nullStr )? null : t.getToken(6);
            m.fileDateStr = t.getToken(7).equals(nullStr )? null : t.getToken(7);
            m.subjectStr = t.getToken(8).equals(nullStr )? null : t.getToken(8);
            // The holder counts as inflated and existing without touching the disk, because
            // checkDisk is false above.
            m.inflated = true;
            m.exists = true;
            return m;
        } catch (Exception e) {
            LoggingFW.log(30000, LOG_STR, "Unable to parse " + data + ". " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Letters, digits, whitespace and quotes are kept as they are, all other characters
     * are encoded as html entities
     * @return the html encoded string
     */
    public static String encodeForHtml(String str){
        return encodeForHtml(str, false);
    }

    /**
     * str must not be null. Outside the kept set each char becomes a decimal entity, e.g. '<' (60)
     * becomes "&#60;".
     */
    public static String encodeForHtml(String str, boolean isRtl){
        StringBuffer buff = new StringBuffer( str.length());
        for ( int i=0; i<str.length(); i++){
            char c = str.charAt(i);

            if (( c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                    ( c >= '0' && c <= '9') ||
                    ( c == ' ') || (c == ' ') ||
                    (c == 9) || (c == 0x0A) || (c == 0x0D) ||
                    (c == '\'') || (c == '"')
                    || (isRtl && c >= 0x80))
                buff.append( c);
            else {
                buff.append("&#").append((int)c).append(";");
            }
        }
        return buff.toString();
    }

    /**
     * Converts text encoded such as =?US-ASCII? and then ensures that all non us-ascii chars
     * are encoded as html entities
     */
    public static String encodeForHtmlAndDecodeCharsets( String str){
        // If the charset named in the encoded word is unknown, the raw text is used as is and
        // still HTML-encoded.
        String subject;
        try {
            //this will decode from iso-8859-1 etc to unicode
            subject =  MimeUtility.decodeText(str);
        } catch (UnsupportedEncodingException e) {
            subject = new String(str);
        }

        // now encode to US-ASCII
        subject = encodeForHtml(subject);
        return subject;
    }

    /**
     * Gets the contents of the file as a byte array. Looks for the file in the
     * intended file type first and, if not found, in the other file types
     * @param intendedFileType
     * @param fileName
     * @param checkAll if a file with the given name does not exist in the intended file
     * type then the other file types are checked. If one of them is found then
     * that file contents are returned.
     * @throws IOException
     */
    public static byte[] getFileContents( int intendedFileType, String fileName, boolean checkAll) throws IOException{
        return getFileContents( intendedFileType, fileName, -1, checkAll);
    }

    /**
     * Returns -1 if fileName does not contain a slave index followed by '@'
     * @param fileName
     * @param buff receives the part of the file name after '@'
     */
    public static int getSlaveIndex( String fileName, StringBuffer buff){
        int i = fileName.indexOf('@');
        if ( i == -1) return -1;

        // this is for clustering
        try {
            // buff is filled before the index is parsed, so a non-numeric prefix returns -1 with
            // buff already appended.
            buff.append(fileName.substring( i+1));
            return Integer.parseInt( fileName.substring(0, i));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @param fileName
     * @return contents if this file is from clustering else returns null. Here to
     * avoid clutter in main piece of code
     */
    private static byte [] fetchSlaveContents( String fileName, int intendedFileType){
        // Returns null for any name without a slave prefix so the caller falls through to the
        // local disk. Fetch errors also return null.
        if ( fileName == null) return null;

        try {
            StringBuffer fn = new StringBuffer();
            int index = getSlaveIndex( fileName, fn);
            if ( index == -1) return null;
            return ClusterManager.getInstance().fetchFromSlave(index, fn.toString(), intendedFileType);
        } catch (Exception e) {
            LoggingFW.log(40000, LOG_STR, "Unable to fetch contents from a slave. File name: " + fileName);
            return null;
        }
    }

    /**
     * Gets the contents of the file as a byte array. Looks for the file in the
     * intended file type first and, if not found, in the other file types
     * @param intendedFileType
     * @param fileName
     * @param fileDate passed on when the contents are fetched from a slave
     * @param checkAll if a file with the given name does not exist in the intended file
     * type then the other file types are checked. If one of them is found then
     * that file contents are returned.
     * @throws IOException
     */
    public static byte[] getFileContents( int intendedFileType, String fileName, long fileDate, boolean checkAll) throws IOException{
        byte [] content;

        // check for clustering
        if (( content = fetchSlaveContents( fileName, intendedFileType)) != null) return content;


        // first get for the intended file type
        File f = resolveFile( intendedFileType, fileName);
        if ( f.exists()) return CommonUtils.readFileToBytes( f);

        // Fallback order is type 1, then 0, then 2. The intended type may be probed twice.
        if ( checkAll){
            // if not found in intended file types then check all other
            f = resolveFile(1, fileName);
            if ( f.exists()) return CommonUtils.readFileToBytes( f);

            f = resolveFile(0, fileName);
            if ( f.exists()) return CommonUtils.readFileToBytes( f);

            f = resolveFile(2, fileName);
            if ( f.exists()) return CommonUtils.readFileToBytes( f);
        }


        AppConfig conf = AppConfig.getInstance();
        // Only after every local lookup misses is the master facade asked. Its result is returned
        // even if it is null.
        if(conf.isClusterMasterEnabledOld()) {
			return MasterFacade.getInstance().getFileContentFromSlave(fileDate, fileName, intendedFileType);
		}

        // not found anywhere
        throw new IOException(fileName + " not found");
    }


    /**
     * For file type 6 the types 0, 1 and 2 are tried in this order.
     * @return resolved file  name
     * @exception IOException  if the file name could not be parsed
     */
    private static File resolveFile( int fileType, String fileName) throws IOException{
        MessageFileHolder holder;
        try {
            // Type 6 has no directory of its own. The first of 0, 1, 2 whose file exists is used,
            // and type 2 is used when none do.
            if ( fileType == 6){
                holder = new MessageFileHolder( fileName, 0);
                if (! holder.exists){
                    holder = new MessageFileHolder( fileName, 1);
                    if ( ! holder.exists){
                        holder = new MessageFileHolder( fileName, 2);
                        fileType = 2;
                    } else fileType = 1;
                } else fileType = 0;
            } else {
                holder = new MessageFileHolder( fileName, fileType);
            }
        } catch (VelroniaException e) {
            throw new IOException(fileName + " not found. " + e.getMessage());
        }
        // The directory depends on the date parsed from the file name, not on the file's
        // timestamp.
        return fileInDirectory( DirectoryResolver.getDirectory( fileType, new String( holder.fileDate)), fileName);
    }

    /**
     * Returns the file with the given name in the given directory
     * @exception IOException if the name points outside of the directory
     */
    private static File fileInDirectory( String dir, String fileName) throws IOException{
        // Both paths are normalized before comparison, so a name such as "../x.eml" resolves
        // outside base and is rejected.
        Path base = new File( dir + CommonUtils.FILE_SEP).toPath().toAbsolutePath().normalize();
        File f = new File( dir + CommonUtils.FILE_SEP + fileName);
        if ( !f.toPath().toAbsolutePath().normalize().startsWith( base))
            throw new IOException(fileName + " not found");
        return f;
    }

	public static void main(String[] args) {
		System.out.println("File date: " + parseFileDate("00001_308_20070823_3.eml"));
	}


    /**
     * @param fileName eg 00001_308_20070823_3.eml
     * @return file date or an empty string if it could not be parsed
     */
    public static String parseFileDate( String fileName){
        try {
            MessageFileHolder holder = new MessageFileHolder( fileName, 0);
            return holder.getFileDate();
        } catch (VelroniaException e) {
            LoggingFW.log(40000, LOG_STR, "Invalid file name specified to fetch date. " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Name without directory and without any "n@" cluster prefix; getFileName adds the prefix
     * back.
     */
    protected byte[] fileName;
    /**
     * -1 means the message is local; 0 or more is the slave index.
     */
    protected int clusterIndex = -1;

    protected int profileId;
    protected int score;
    protected int fileType;
    protected boolean exists;
    protected boolean deleted;
    protected boolean valid;
    protected boolean inflated;

    /**
     * Values of 1000 or more mark a message held by a slave; see fileExists and fillSubjectToFrom.
     */
    protected long machineIp;
    protected long fileTimeStamp;
    protected long sentDate;

    protected String subjectStr;
    protected String toStr;
    protected String fromStr;
    protected String fileDateStr;
    protected String envelopeRecipient;
    protected byte[] fileDate;
    protected byte[] reasonBytes;
    protected byte[] searchString = null;
    protected int serialNumber;

    /**
     * When checkDisk is false the file is assumed to exist and the disk is not checked.
     * @param fileName
     * @param fileType
     * @param checkDisk
     * @throws VelroniaException
     */
    public MessageFileHolder( String fileName, int fileType, boolean checkDisk) throws VelroniaException{
        // parseFileName throws for names shorter than 10 chars. Other malformed names only leave
        // valid false.
        this.fileName = fileName.getBytes();
        parseFileName( fileName);


        this.fileType = fileType;
        inflated = false;

        // Without a disk check the timestamp is "now", not the file's modification time.
        if ( checkDisk == false) {
            this.fileTimeStamp = System.currentTimeMillis();
            exists = true;
            return;
        }

        if ( fileDate == null)
            throw new VelroniaException( fileName + " is not a valid e-mail file for " + ProductInfo.getProductName() + ".");
        File f = new File( DirectoryResolver.getDirectory( fileType, new String( fileDate)) + CommonUtils.FILE_SEP + new String( this.fileName));
        if ( f.exists()){
            this.fileTimeStamp = f.lastModified();
            exists = true;
        } else
            exists = false;
    }


    /**
     * Checks the disk for the file
     * @param fileName
     * @param fileType
     * @throws VelroniaException
     */
    public MessageFileHolder( String fileName, int fileType) throws VelroniaException{
        this( fileName, fileType, true);
    }

    /**
     * Also stores the given search string
     */
    public MessageFileHolder( String fileName, String searchString, int fileType) throws VelroniaException{
        this( fileName, fileType);
        this.searchString = searchString.getBytes();
    }


    @Override
    public int compareTo(MessageFileHolder o) {
		// Arguments are swapped so newest timestamps sort first. Long.compare avoids the overflow
		// of subtracting.
		return Long.compare(o.fileTimeStamp, this.fileTimeStamp); // descend
	}


    public boolean fileExists(){
        return exists;
    }


    /**
     * Holders with a machine ip of 1000 or more always report that the file exists
     */
    public boolean fileExists( boolean reFetch){
        // Slave-held messages are not on this disk, so they are reported as existing without a
        // check.
        if ( this.machineIp >= 1000) return true;
        if ( reFetch == false) return fileExists();

        // so the file may have been moved on to another folder such as
        // archive etc or deleted
        this.exists = new File( DirectoryResolver.getDirectory( fileType, new String( fileDate)) + CommonUtils.FILE_SEP + new String(fileName)).exists();
        return exists;
    }


    /**
     * Synchronized so that concurrent lazy getters load the headers only once at a time.
     */
    public synchronized void fillSubjectToFrom(){
        if ( ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_MASTER && this.getMachineIp() >= 1000){
            // get these values from the slave
            if (! ClusterManager.getInstance().loadFromSlave( this)){
                // unable to fetch so set such values
                subjectStr = "Clustering error - Unable to fetch data from slave";
                toStr = "";
                fromStr = "";
                fileDateStr = "";
                this.envelopeRecipient = "";
            }
        } else {
            try {
                MailMessage msg = new MailMessage( resolveFile( fileType, new String(fileName)));

                // Read the header to extract From, To and Subject
                String headerStr = msg.getContent();
                // Only the headers are parsed. An absent header leaves the field null.
                InternetHeaders hdrs = new InternetHeaders( CommonUtils.strToInputStream( headerStr));
                subjectStr = hdrs.getHeader("Subject", " ");
                // Multiple To headers are joined with commas. The other headers use a space.
                toStr = hdrs.getHeader("To", ",");
                fromStr = hdrs.getHeader("From", " ");
                fileDateStr = hdrs.getHeader("Date", " ");
                this.envelopeRecipient = hdrs.getHeader("X-SMRecipient", " ");

                // Without a Date header, sentDate keeps its previous value.
                if ( fileDateStr == null || fileDateStr.isEmpty()) return;
                try {
                    sentDate =  (new MailDateFormat()).parse(fileDateStr).getTime();
                } catch (java.text.ParseException pe) {
                    // an unparseable Date header leaves sentDate as it is
                }
            } catch (Exception e) {
                subjectStr = "Error reading mail message";
                toStr = "Error reading mail message";
                fromStr = "Error reading mail message";
            }

        }
    }


    /**
     * Only '<' and '>' are escaped. Null or blank input gives "".
     */
    public String format( String str){
        if ( str== null || str.trim().length() == 0) return "";
        str = CommonUtils.replaceStr(str, "<", "&lt;", true);
        str = CommonUtils.replaceStr(str, ">", "&gt;", true);
        return str;
    }

    public String getEnvelopeRecipient() {
        if ( this.envelopeRecipient == null) fillSubjectToFrom();
        // Set to "" so a missing header does not trigger a reload on every call.
        if ( this.envelopeRecipient == null) this.envelopeRecipient = "";
        return this.envelopeRecipient;
    }



    public String getFileDate() {
        return new String(fileDate);
    }

    public String getFileName() {
        String fileNameTmp = new String(fileName);
		return clusterIndex  == -1 ? fileNameTmp : clusterIndex + "@" + fileNameTmp;
	}

    public String getFileNameWithoutClustering() {
        return new String(fileName);
    }

    public long getFileTimeStamp(){
        return fileTimeStamp;
    }

    public String getFileTimeStampStr(){
        if ( fileTimeStamp == 0) return "Not available";
        return CommonUtils.formatDate(fileTimeStamp);
    }

    public int getFileType() {
        return fileType;
    }

    public String getFrom(){
        if ( fromStr == null) fillSubjectToFrom();
        try {
            // A missing header becomes "" before decoding, which also stops repeated reloads.
            if ( fromStr == null) fromStr="";
            // Try to decode using JavaMail's MIME utility. It can translate from
            // iso-8859-1, us-ascii etc to unicode
            fromStr = MimeUtility.decodeText(fromStr);

        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }

        return fromStr;
    }

    public String getHtmlFriendlySubject(){
        String subject = getSubject();
        if ( subject == null) return "";

        subject = encodeForHtml( subject);
        return subject;
    }

    public long getMachineIp() {
        return machineIp;
    }

    public int getProfileId(){
        return profileId;
    }

    public void setReason( byte[] reason){
        this.reasonBytes = reason;
    }

    /**
     * Returns the reason set earlier or else the contents of the file with extension <code>.rsn</code>
     */
    public byte[] getReason(){
        // Headers are loaded on every call, before the stored reason is checked.
        fillSubjectToFrom();
        if ( this.reasonBytes != null) return this.reasonBytes;

        String tmp = new String( fileName);
        // The last four chars are replaced, e.g. "00001_80_20160921_5.eml" becomes
        // "00001_80_20160921_5.rsn".
        tmp = tmp.substring( 0, tmp.length()-4) + ".rsn";
        try {
            return getFileContents(fileType, tmp, true);
        } catch (IOException e) {
            // nothing to do other than return nothing
        }
        // A missing reason file yields an empty array, never null.
        return "".getBytes();
    }

    public int getScore() {
        return score;
    }


    public String getSearchString(){
        return new String( searchString);
    }

    public String getSentDateStr(){
        return CommonUtils.formatDate( sentDate);
    }

    public int getSerialNumber(){
        return serialNumber;
    }

    public String getSubject(){
        if ( subjectStr == null) fillSubjectToFrom();
        try {
            if ( subjectStr == null) subjectStr="";
            subjectStr = MimeUtility.decodeText(subjectStr);
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }
        if ( subjectStr == null) return "";
        return subjectStr;
    }

    public String getTo(){
        if ( toStr == null) fillSubjectToFrom();
        try {
            if ( toStr == null) toStr="";
            toStr = MimeUtility.decodeText(toStr);
        } catch (UnsupportedEncodingException e) {
            // nothing to do
        }

        if (toStr == null) return "";
        return toStr;
    }

    public String getTrimmedSubject( int length){
        String subject = getSubject();
        // Blank subjects show "NO SUBJECT". With length 10, a longer subject becomes its first 10
        // chars plus " ..." before encoding.
        if ( subject == null || subject.trim().length() == 0) return "NO SUBJECT";
        if ( subject.length() <= length){
            return encodeForHtml(subject);
        }
        return encodeForHtml(subject.substring( 0, length) + " ...");
    }

    public boolean isDeleted(){
        return this.deleted;
    }

    /**
     * Returns true if this file is from a slave or false otherwise.
     */
    public boolean isFromSlave(){
        return this.clusterIndex >= 0;
    }


    public boolean isInflated(){
        return inflated;
    }


    public boolean isOutbound(){
        // Only an already loaded From value is examined; a null From counts as outbound without
        // loading.
        if (fromStr == null) return true;
		String domain = CommonUtils.extractDomainFromEmail(fromStr);
        return DomainRegistry.getInstance().isLocalDomain( domain);
    }


    public boolean isValid(){
        return valid;
    }


    /**
     * Parses the filename. Separates profile id, score, date, serial number and
     * fills out values for quick lookups later on.
     * <p>
     * The file name must have a pattern
     * <pre>
     * 80_90_20050202_00001.eml
     * </pre>
     * representing profile id, score, date and serial number in order.
     * @throws VelroniaException if the given fileName is too short
     */
    private void parseFileName( String fileName) throws VelroniaException{
        // trim the leading directory separator
        if (fileName.startsWith(File.separator + "archive_tmp")){
            // eg \archive_tmp\00001_80_20080123_310457580.eml.gz
            fileName = fileName.substring("archive_tmp".length() + 2, fileName.length());
        }
        
        // This is for clustering
        int index = fileName.indexOf('@');
        if ( index >= 0) {
            try {
                clusterIndex = CommonUtils.extractInt( fileName.substring( 0, index));
            } catch (Exception e) {
                clusterIndex = -1;
            }
            fileName = fileName.substring( index+1);
            this.fileName = fileName.getBytes();
        }

        // Checked after the prefixes are removed, so the length refers to the bare name.
        if ( fileName.length() < 10)
            throw new VelroniaException( fileName + " is not a valid e-mail file for " + ProductInfo.getProductName() + ".");

        // Remove .eml if it is there
        fileName = fileName.substring( 0, fileName.length() - 4 );

        StringTokenizer tknzr = new StringTokenizer( fileName, "_");
        int count = 0;
        valid = false;
        try {
            while ( tknzr.hasMoreTokens()){
                String token = tknzr.nextToken();
                if ( count == 0)
                    // must be a number - this tokens represents the profile id
                    profileId = Integer.parseInt( token);
                else if ( count == 1)
                    score = Integer.parseInt( token);
                else if ( count == 2)
                    fileDate = token.getBytes();
                else if ( count == 3)
                    serialNumber	= Integer.parseInt( token);
                count ++;
            }
            // Exactly four '_' tokens are required for validity. Fields from tokens parsed before
            // a failure keep their values.
            if ( count == 4)
                valid = true;
        } catch (NumberFormatException e) {
            LoggingFW.log( 30000, this, fileName + ".eml is an invalid file name Message Holder");
        } catch (Exception e) {
            LoggingFW.log( 30000, this, fileName + ".eml is an invalid file name Message Holder. Message is: " + e.getMessage());
        }
    }   // END parseFileName

    /**
     * Searches current file for the given text.
     * @return true if there was a match and false otherwise
     */
    public boolean searchForText(String text, boolean caseSensitive){
        try {
            // The path check rejects a name resolving outside the directory. That IOException is
            // logged below and counts as no match.
            String fileToSearch = fileInDirectory( DirectoryResolver.getDirectory( fileType, new String( fileDate)), new String(fileName)).getPath();
            String contents = CommonUtils.getFileContents(fileToSearch);
            
            if ( caseSensitive){
                return HostNameResolver.containsText(contents, text, false);
            } else{
                // Both sides are lower-cased, so the case-insensitive match uses the default
                // locale.
                if (contents.toLowerCase().indexOf(text.toLowerCase()) >= 0) {
					return true;
				} else {
					return false;
				}
            }
        } catch (IOException e) {
            LoggingFW.log( 30000, this, "Try to search for " + text + " in file " + new String(fileName) + " but encounter an error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            LoggingFW.log( 30000, this, "Try to search for " + text + " in file " + new String(fileName) + " but encounter an error: " + e.getMessage());
            return false;
        }
    }

    public void setClusterIndex(int clusterIndex) {
        this.clusterIndex = clusterIndex;
    }


    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    public void setEnvelopeRecipient(String envelopeRecipient) {
        this.envelopeRecipient = envelopeRecipient;
    }


    public void setFileDateStr(String fileDateStr) {
        this.fileDateStr = fileDateStr;
    }


    public void setFileTimestamp( long timeStamp){
        this.fileTimeStamp = timeStamp;
    }


    public void setFrom(String from) {
        this.fromStr = from;
    }


    public void setInflated() {
        this.inflated = true;
    }


    public void setMachineIp(long machineIp) {
        this.machineIp = machineIp;
    }


    public void setScore(int score) {
        this.score = score;
    }


    public void setSubject(String subject) {
        this.subjectStr = subject;
    }


    public void setTo(String to) {
        this.toStr = to;
    }


    /**
     * Joins the fields with "`_`_`"; null values are written as nullStr.
     * The result can be read back by {@link #createHolder(String, String)}
     */
    public String stringify( String nullStr){
        return ((envelopeRecipient== null) ? nullStr: envelopeRecipient) + "`_`_`" +
                new String(fileName) + "`_`_`" +
                fileTimeStamp + "`_`_`" +
                fileType + "`_`_`" +
                ((fromStr== null) ? nullStr: fromStr) + "`_`_`" +
                sentDate + "`_`_`" +
                ((toStr== null) ? nullStr: toStr) + "`_`_`" +
                ((fileDateStr== null) ? nullStr: fileDateStr) + "`_`_`" +
                ((subjectStr== null) ? nullStr: subjectStr);
    }


	@Override
	public String toString(){
        // Fields parsed from the name are only shown when all four tokens were read.
        if ( valid)
            return "Profile = " + profileId + ", Score = " + score + ", date = " + new String(fileDate) + ", serial number = " + serialNumber ;
        else
            return "Holder is invalid";
    }


    /**
     * Clears subjectStr, toStr and fromStr values
     */
    public void trim(){
        // Once cleared, these values are fetched from the file again
        // the next time they are accessed.
        this.toStr = null;
        this.fromStr = null;
        this.subjectStr = null;
    }

}
