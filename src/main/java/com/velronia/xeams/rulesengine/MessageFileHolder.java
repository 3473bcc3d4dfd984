package com.velronia.xeams.rulesengine;

import javax.mail.internet.MimeUtility;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.stagingserver.StagingServerConfig;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.StringTokenizer;

import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MailDateFormat;

/**
 * Holds the parts of a message file name (profileId_score_date_serial.eml) and header fields read
 * on demand. Sorting is newest first by fileTimeStamp.
 */
public class MessageFileHolder implements Serializable, Comparable
{
    static final long serialVersionUID		= -5466366623377539868L;    
    
    /**
	Keeps information about a message file. No real message is loaded in
	memory until needed explicitly.
*/
    protected int fileType;				// INBOX, QUARANTINE, or SENT, etc

    protected byte [] fileName;
    protected int score;
    protected byte [] searchString = null;

    protected byte [] fileDate;
    protected int profileId;
    protected int serialNumber;

    protected boolean valid, exists;
	protected boolean deleted;
	protected String subjectStr, toStr, fromStr;
	protected String envelopeRecipient;
    protected String fileDateStr;
    protected long sentDate;
    protected long fileTimeStamp;
    protected boolean inflated;
    protected long machineIp;
    
    protected static final String LOG_STR = "com.velronia.xeams.rulesengine.MessageFileHolder";
    
    

    public static String encodeForHtml(String val){
    	return encodeForHtml(val, false);
    }
    /**
     * Encodes the content of given string so that it can be safely printed in a browser
     * @param val - The string that should be encoded for HTML output 
     * @param keepNonASCII - if true, characters from 128 up are kept as-is
     * @return - safe for HTML output
     */
    public static String encodeForHtml(String val, boolean keepNonASCII){
    	// Keeps letters, digits, space, tab, CR, LF and both quote marks as they are. Everything
    	// else becomes a numeric entity, e.g. '<' becomes "&#60;". A null val throws
    	// NullPointerException.
    	StringBuffer sb = new StringBuffer(val.length());
    	char ch;
    	for (int i=0; i<val.length(); i++){
    		ch = val.charAt(i);
    		// With keepNonASCII, every char from 128 up is kept. Chars below 128 such as '<' and
    		// '&' are still encoded.
    		if (
    			(ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') ||
    			ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\'' || ch== '"'
    				|| (keepNonASCII && ch >= 128)
    			){
    			sb.append(ch);
    		}else{
    			sb.append( "&#" ).append( (int)ch).append(";");
    		}
    	}
    	return sb.toString();    	
    }    
    
    public static String encodeForHtmlAndDecodeCharsets(String s){  	
    	String out; 
    	 try{
			// Decodes MIME encoded-words such as "=?UTF-8?B?...?=" before encoding. If the charset
			// is not supported, the raw text is encoded instead.
			out = MimeUtility.decodeText(s);
		} catch (UnsupportedEncodingException e) {
		    out = new String(s);
		}    	
		return encodeForHtml(out);
    }
    
    public static byte[] getFileContents(int type, String fileName)throws IOException{
    	return getFileContents(type, fileName, -1);
    }

    /**
	 * Fetch the contents of a file, if it is not found locally, it is fetched 
	 * from one of the slave NODES.
     * @param type The type of file we are talking about
     * @param fileName Name of the file we are talking about
     * @param timeStamp time stamp of the file; if greater than zero, the file is fetched
     * from the slave nodes instead of being read locally
	 * @throws IOException
	 */
	public static byte[] getFileContents(int type, String fileName, long timeStamp)throws IOException{
    	File f = getFileForFolder(type, fileName);
    	// A positive timeStamp skips the local file even when it exists. Without a cluster master,
    	// that case and a missing file both end in IOException.
    	if (timeStamp > 0 || ! f.exists()){
        	// File not found.
	    	if (AppConfig.getInstance().isClusterMasterEnabled()){
	    		byte [] ba = MasterFacade.getInstance().getFileContentFromSlave(timeStamp, fileName, type);
	    		return ba;
	    	}else{
	    		throw new IOException(fileName + " not found");
	    	}    		
    	}else{	
        	return TGlob.readFileToBytes(f);
    	}
    }
    /**
     * Returns the File object for read for a given file name and folder type
     * @param type e.g. a mailbox (INBOX), QUARANTINE, etc.
     * @param fileName name of the message file
     * @return File for read for the given file name and folder type
     * @throws IOException
     */
    private static File getFileForFolder(int type, String fileName)throws IOException{
    	String fn = fileName;
    	File f;
    	MessageFileHolder mfh=null;
    	try{
	        // Type 6 probes folder types 0, then 1, then 2. It settles on 2 without checking it,
	        // so the returned File may not exist.
	        if (type == 6){
	        	// File could be any one of the three, so we check them one by one
	        	mfh = new MessageFileHolder(fn, 0);
	        	if (!mfh.exists){
	        		mfh = new MessageFileHolder(fn, 1);
	        		if (!mfh.exists){
	        			mfh = new MessageFileHolder(fn, 2);
	        			type = 2;
	        		}else{
	        			type = 1;
	        		}
	        	}else{
	        		type = 0;
	        	}
	        }else{
	        	mfh = new MessageFileHolder(fn, type);
	        }
      	}catch(VelroniaException e){
    		// Reports a bad file name as IOException, so callers catch only one exception type.
    		throw new IOException( fileName + " not found. " + e.getMessage());
    	}    	
        f = resolveInFolder(RulesProfile.getFolderName(type, new String(mfh.fileDate)), fn);
        return f;
    }

    /**
     * Builds the File for the given name inside the given folder and makes sure
     * that it does not resolve to a location outside of that folder.
     * @param folder the folder holding the message file
     * @param fn name of the message file, relative to the folder
     * @return File for the given name inside the folder
     * @throws IOException if the name resolves to a location outside of the folder
     */
    private static File resolveInFolder(String folder, String fn)throws IOException{
    	File f = new File(folder + TGlob.FILE_SEP + fn);
    	// A null or empty folder is checked against the filesystem root.
    	String basePath = new File((folder == null || folder.length() == 0) ? File.separator : folder).getCanonicalPath();
    	// The trailing separator stops a folder "/x/inbox" from accepting "/x/inbox2/m.eml" as
    	// inside it.
    	if (!basePath.endsWith(File.separator)){
    		basePath = basePath + File.separator;
    	}
    	// getCanonicalPath resolves ".." and links. A name like "../m.eml" that leaves the folder
    	// is reported as not found.
    	if (!f.getCanonicalPath().startsWith(basePath)){
    		throw new IOException(fn + " not found");
    	}
    	return f;
    }

    public static void main( String [] args){
    	String f = "00001_308_20070823_3.eml";
    	System.out.println("File date: " + parseFileDate(f));
    }

    public static String parseFileDate(String fileName){
        try{
        	MessageFileHolder mfh = new MessageFileHolder(fileName, 0);
        	return mfh.getFileDate();
        }catch(VelroniaException e){
        	LoggingFW.log(Level.ERROR_INT, MessageFileHolder.LOG_STR, "Invalid file name specified to fetch date. " + e.getMessage(), e);
        	// An unparseable name gives "" rather than an exception.
        	return "";
        }
    }
    
	public MessageFileHolder( String fn, int fileType )throws VelroniaException{
		this(fn, fileType, true);
	}

	/**
	 * Constructs a MessageFileHolder object
	 * @param fn the file name to stuff inside the holder
	 * @param fileType type of the file (INBOX, QUARANTINE, etc)
	 * @param checkFile if set to true, this method checks the existance of the file, and stores a 
	 * boolean indicating its presence for future reference (fileExists()). By doing this and saving
	 * the boolean inside the holder, we avoid future costly access to the disk. If the file is known 
	 * to be in memory, then this check is not needed, so checkFile should be set to false and 
	 * setInflated() should be executed.
	 * @throws VelroniaException if the file name is not valid
	 */
	public MessageFileHolder( String fn, int fileType, boolean checkFile )throws VelroniaException{
		this.fileName = fn.getBytes();
		// Must run before the folder lookup below, which needs fileDate from the name.
		parseFileName( fn );
		this.fileType = fileType;
		inflated = false;

		// The caller vouches that the file is present. The timestamp is taken as now instead of
		// reading the disk.
		if( !checkFile ){
			this.fileTimeStamp = System.currentTimeMillis();
			exists = true;
			return;
		}

		if (fileDate == null){
			throw new VelroniaException( fn + " is not a valid e-mail file for "+ SMFrontResourceHandler.getProductName() + ".");
		}
		File fTemp = new File( RulesProfile.getFolderName(fileType, new String(fileDate)) + TGlob.FILE_SEP + fn);

		// A missing file leaves fileTimeStamp at 0, which getFileTimeStampStr shows as "Not
		// available".
		if (fTemp.exists()){
			fileTimeStamp = fTemp.lastModified();
			exists = true;
		}else{
			exists = false;
		}
	}
    /**
     * Load a holder object along-with a search string.
     * @param fileName name of the file to load
     * @param searchString the string used for search
     * @param fileType type of the file (INBOX , QUARANTINE etc)
     * @throws VelroniaException if fileName cannot be parsed properly
     */
    public MessageFileHolder(String fileName, String searchString, int fileType)
                    throws VelroniaException{
            this(fileName, fileType);
            this.searchString = searchString.getBytes();
    	}

    public int compareTo( MessageFileHolder mfh){
    	// Arguments are reversed, so a larger (newer) timestamp sorts first.
    	return Long.compare(mfh.fileTimeStamp, fileTimeStamp);
    }

    public boolean fileExists(){
    	return exists;
    }

    /**
	 * If refresh is specified, then we perform a real time check to determine existance of the file.
	 * Otherwise, we do the return result optimistically
     * @param refresh Perform real time check on whether the file exists on not
	 * @return true if file is found
	 */
	public boolean fileExists(boolean refresh){
		if (refresh){
			File fTemp = new File( RulesProfile.getFolderName(fileType, new String(fileDate)) + TGlob.FILE_SEP + new String(fileName));
			// Refresh also overwrites the cached flag that fileExists() returns.
			exists = fTemp.exists();
			return exists;
		}else{
			return fileExists();
		}
	}

	/**
	 * Reads the headers of the file to get subject, to, from, date and
	 * envelope recipient information
	 */
	public void fillSubjectToFrom(){
		FileInputStream fis = null;

		try{
	        // Goes through getFileForFolder, so the path is confined to the folder and type 6 is
	        // resolved.
	        fis = new FileInputStream(getFileForFolder(fileType, new String(fileName)));
		    InternetHeaders ih = new InternetHeaders(fis);
		    subjectStr = ih.getHeader("Subject", " ");
		    toStr = ih.getHeader("To", ",");
		    fromStr = ih.getHeader("From", " ");
        	fileDateStr = ih.getHeader("Date", " ");
        	envelopeRecipient = ih.getHeader("X-SMRecipient", " ");
        	// sentDate stays 0 when the Date header is absent or cannot be parsed.
        	if (fileDateStr != null && !fileDateStr.isEmpty()){
        		try{
        			sentDate = new MailDateFormat().parse(fileDateStr).getTime();
        		}catch(ParseException e){
        		}
        	}
		}catch(Exception e){
			subjectStr = "Error reading mail message";
			toStr = "Error reading mail message";
			fromStr = "Error reading mail message";
		}finally{
			try{
				if (fis != null){ fis.close();}
			}catch(IOException e){}
		}
	}


	/**
	 * Formats and returns the given string so that it can be safely HTML-ed.
	 * Currently only angle brackets are encoded
	 */
	public String format( String s){
		// Null or blank input yields "". Only angle brackets are replaced.
		if (s == null || s.trim().length() == 0){
			return "";
		}
		s = TGlob.replaceStr( s, "<", "&lt;", true);
		s = TGlob.replaceStr( s, ">", "&gt;", true);
		return s;
	}

	public String getEnvelopeRecipient(){
		// Loads the headers lazily. If loading fails, envelopeRecipient stays null and falls back
		// to "" below.
		if (envelopeRecipient == null){
			fillSubjectToFrom();
		}
		if (envelopeRecipient == null){
			envelopeRecipient = "";
		}
		return envelopeRecipient;
	}

	/**
	 * Returns the date part of the file name (yyyyMMdd)
	 */
	public String getFileDate(){
		return new String(this.fileDate);
    }

    public String getFileName(){
        return new String(this.fileName);
    }

    public long getFileTimeStamp(){
        return this.fileTimeStamp;
    }

   /**
	* Returns the timestamp of the file as a formatted string
	* @return formatted file timestamp, or "Not available" if it is not known
	*/
   public String getFileTimeStampStr(){
	   // 0 means the file was not found when the holder was built.
	   if (fileTimeStamp == 0){
		   return "Not available";
	   }else{
		   return TGlob.formatDate(fileTimeStamp);
	   }
   }

    /**
     * Returns the type of file (INBOX, QUARANTINE, etc).
     * @return the type of file (INBOX, QUARANTINE, etc)
     */
    public int getFileType(){
        return fileType;
    }

    public String getFrom(){
        if (fromStr == null){
            fillSubjectToFrom();
        }
        try{
        	if(fromStr == null){
        		fromStr = "";
        	}
        	// Replaces the stored value with its decoded form. An undecodable value is kept as is.
        	fromStr = MimeUtility.decodeText(fromStr);
        }catch(UnsupportedEncodingException e){
        }
        return fromStr;
    }
          
    /**
     * @return subject of the message in a form that is safe for HTML
     */
    public String getHtmlFriendlySubject(){
    	String subj = getSubject();
    	if (subj == null){ return "";}
    	return encodeForHtml(subj);
    }

    public long getMachineIp(){ return machineIp;}

    public int getProfileId(){
        return profileId;
    }

    public int getScore(){
        return score;
    }

    public String getSearchString(){
        return new String(searchString);
    }

    /**
     * Formats 0 when no Date header was read.
     */
    public String getSentDateStr(){
    	return TGlob.formatDate(sentDate);
    }
    
    public int getSerialNumber(){
        return serialNumber;
    }

	/**
	 * Returns the subject of the file, if it is not already parsed and
	 * recorded, we read it off the file system.
	 */
	public String getSubject(){
		if( subjectStr == null ){
			fillSubjectToFrom();
		}
		try{
			if(subjectStr == null){
				subjectStr = "";
			}
			subjectStr = MimeUtility.decodeText(subjectStr);
      	}catch(UnsupportedEncodingException e){
      	}
      	if (subjectStr == null){
      		return "";
      	}
		return subjectStr;
	}

    public String getTo(){
        if (toStr == null){
            fillSubjectToFrom();
        }
        try{
        	if(toStr == null){
        		toStr = "";
        	}
        	toStr = MimeUtility.decodeText(toStr);
      	}catch(UnsupportedEncodingException e){
      	}
      	if (toStr == null){
      		return "";
      	}
        return toStr;
    }

	/**
	 * Returns a subject that is trimmed and appended by 3 dots ' ...'
	 * NOTE: This is not the actual short subject, but it is just for display
	 * @param subjectLength maximum number of characters kept from the subject
	 */
	public String getTrimmedSubject( int subjectLength ){
		// Cuts before encoding, so an entity is never split. Example: length 10 on "Quarterly
		// report draft" gives "Quarterly  ...".
		String subj = getSubject();
		String shortened;
		if( subj == null || subj.trim().length() == 0){
			return "NO SUBJECT";
		}
		// trim it and return it.
		if( subj.length() <= subjectLength ){
			return encodeForHtml(subj);
		}else{
			shortened= subj.substring( 0, subjectLength ) + " ...";
			return encodeForHtml(shortened);
		}
	}

    public boolean isDeleted(){
    	return deleted;
    }

    public boolean isInflated(){
    	return inflated;
    }

    public boolean isOutbound(){
    	String domain;
    	// Uses only the cached sender and never reads the file. An unknown sender counts as
    	// outbound.
    	if (fromStr == null){
    		return true;
    	}

    	domain = TGlob.extractDomainFromEmail( fromStr);
    	return StagingServerConfig.getInstance().isLocalDomain( domain );
    }

	public boolean isValid(){
		return valid;
	}

	/**
	 * Parses the file name specified to extract profileId, score, date, and serialNumber
	 * The file name format is:<br>
	 * profileId_score_date_serialNumber.eml
	 * @param fileName the name of the file in the form of ppppp_sss_yyyyMMdd_nnnn.eml
	 * @throws VelroniaException if fileName is shorter than 10 characters
	 */
	private void parseFileName(String fileName)throws VelroniaException{

    	// Drops 13 characters: "archive_tmp" plus a separator on each side. For example,
    	// "/archive_tmp/00001_308_20070823_3.eml" becomes "00001_308_20070823_3.eml". This assumes
    	// a one-character separator.
    	if (fileName.startsWith(File.separator + "archive_tmp")){
    		// strip the leading separator, "archive_tmp" and the following separator
    		fileName = fileName.substring(11 + 2, fileName.length());
    	}
		String baseName = fileName;
		// Only names under 10 characters throw. Other malformed names just leave valid false.
		if( fileName.length() < 10 ){
			throw new VelroniaException( fileName + " is not a valid e-mail file for "+ SMFrontResourceHandler.getProductName() + ".");
		}
		// Unconditionally drops the last four characters, taken to be ".eml".
		baseName = baseName.substring(0, fileName.length() -4);
		StringTokenizer st = new StringTokenizer( baseName, "_");
		valid = false;
		int index = 0;
		try{
			// "00001_308_20070823_3" gives profileId 1, score 308, date "20070823", serial 3.
			// Extra tokens still count, so valid needs exactly four.
			while( st.hasMoreTokens() ){
				String token = st.nextToken();
				if( index == 0 ){ profileId = Integer.parseInt( token );
				}else if( index == 1 ){ score = Integer.parseInt( token );
				}else if( index == 2 ){ this.fileDate = token.getBytes();
				}else if( index == 3 ){ serialNumber = Integer.parseInt( token );}
				index++;
			}
			if( index == 4 ){
				valid = true;
			}
		}catch( NumberFormatException e ){
			LoggingFW.log( Level.WARN_INT, this, baseName + ".eml is an invalid file name Message Holder" );
		}catch( Exception e ){
			LoggingFW.log( Level.WARN_INT, this, baseName + ".eml is an invalid file name Message Holder. Message is: " + e.getMessage() );
		}
	}

	/**
	 * Reads the actual text file and looks for the specified search text. If the text is found, 
	 * this method returns true, false otherwise.
	 * @param text text to search for
     * @param usePattern indicates whether the pattern should be treated as a simple string or regex
	 * @return true if string is found, false otherwise
	 */
	public boolean searchForText(String text, boolean usePattern){
		String fileContents;

		try{
			// Reads the whole file, headers included, through the same folder confinement as
			// getFileContents.
			fileContents = TGlob.getFileContents(resolveInFolder(RulesProfile.getFolderName(fileType, new String(fileDate)), new String(fileName)).getPath());
			if (usePattern){
					return PatternUtil.matchesPattern(fileContents, text);
			}else{
				// The plain search ignores case. Pattern matching is left to PatternUtil.
				if( fileContents.toLowerCase().indexOf( text.toLowerCase()) >= 0){
					return true;
				}else{
					return false;
				}
			}
		}catch(IOException e){
			 LoggingFW.log( Level.WARN_INT, this, "Try to search for " + text + " in file " + new String(fileName) + " but encounter an error: " + e.getMessage() );
			 return false;
		}catch(Exception e){
			 LoggingFW.log( Level.WARN_INT, this, "Try to search for " + text + " in file " + new String(fileName) + " but encounter an error: " + e.getMessage());
			 return false;
		}
	}
    
	public void setDeleted( boolean deleted){
    	this.deleted = deleted;
    }

    public void setFileTimestamp(long timeStamp){
        this.fileTimeStamp = timeStamp;
    }
    
    public void setFrom(String fromStr){
    	this.fromStr = fromStr;
    }
    
    public void setInflated(){
    	inflated = true;
    }
    
    public void setMachineIp(long ip){
    	this.machineIp = ip;
    }

    public void setScore( int score ){
        this.score = score;
    }
    
    public void setSubject(String subject){
    	this.subjectStr = subject;
    }
    
    public void setTo(String to){
    	this.toStr = to;
    }

    @Override
    public String toString(){
		if( valid == true ){
			return "Profile = " + profileId + ", Score = " + score + ", date = " + new String(fileDate) + ", serial number = " + serialNumber;
		}else{
			return "Holder is invalid";
		}
	}

	/**
	 * Reset all the string that might have otherwise been defined. Call this
	 * if you want to clean up after you are done.
	 */
	public void trim(){
		// Clearing these makes the next getter reread the headers from disk.
		toStr = null;
		fromStr = null;
		subjectStr = null;
	}
	
	public int compareTo(Object o){
		// Throws ClassCastException for anything that is not a MessageFileHolder.
		return compareTo((MessageFileHolder)o);
	}


}
