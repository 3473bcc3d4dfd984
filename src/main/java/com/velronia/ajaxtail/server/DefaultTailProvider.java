package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;
import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.regex.RegexMatch;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * This is the default file tail implementation. Not recommended for actual use, but,
 * it is provided so the developer can get started with this tool quickly and 
 * before deciding to build their own on any of the features such as security or
 * different file providers.
 *
 */
public class DefaultTailProvider implements TailProvider {

	protected static final File INVALID_FILE = new File("Some.Invalid.File.txtX12345");

	/**
	 * The sub-string matching the pattern passed in will be highlighted 
	 * in the original input string and returned as a new string
	 * @param input The text to search for the patterns
	 * @param pattern The pattern to search for
	 * @return Either the original string passed in as the argument if no matches 
	 * are found or a new string with HTML highlighing applied to the matches.
	 * In order to prevent broken HTML, caller code may wish to HTML encode/replace
	 * HTML entities before calling this method.
	 */
	private static String highlightMatches(String input, String pattern) {
		
		try {
			List<RegexMatch> list = new ArrayList<RegexMatch>(10);
	
			int iCount = PatternUtil.findMatches(input, pattern, list);
	
			if (iCount == 0){
				return input;
			}
	
			StringBuffer sb = new StringBuffer(input.length() + 500);
	
			int iLastEnding = 0;
			for (int i = 0; i < list.size(); i++){
				RegexMatch m = list.get(i);
				int iStart = m.getStart();
				int iEnd = m.getEnd();
	
				sb.append(input.substring(iLastEnding, iStart));
				sb.append("<span class='highlighted'>");
				sb.append(m.getMatchedString());
				sb.append("</span>");
				iLastEnding = iEnd;
			}
			sb.append(input.substring(iLastEnding));
			return sb.toString();
		} catch (Exception e){
			//Return original
			return input;
		}

	}

	/*
	 * This method can read the user id from the HTTP session
	 */
	protected String extractUserIdFromSession(HttpServletRequest req) {
		return "NO_USER";
	}

	/**
	 * Lists all the files from the default location
	 * @param req {@link HttpServletRequest}
	 * @return List of <code>n</code> {@link LogFileHolder} objects.
	 */
	@Override
	public LogFileHolder[] fetchFileList(HttpServletRequest req) {
		
		String filePath = "C:\\logs\\";
		File[] files = new File(filePath).listFiles();
		if (files == null){
			files = new File[0];
		}
		List<LogFileHolder> list = new ArrayList<LogFileHolder>();
		for (int i = 0; i < files.length ; i++){
			LogFileHolder f = new LogFileHolder ();
			f.setFileDisplayName(files[i].getName());
			f.setFileKey("DefaultFB" + getKeyDelimiter() + files[i].getName());
			list.add(f);
		}
		
		return list.toArray(new LogFileHolder[0]);
	}

	/**
	 * This method returns an instance of <code>InitialParamHolder</code> with its 
	 * default values. Nothing else is done here. The instance of this object is sent
	 * back to the client so the user can change them if needed. The client can also
	 * ignore these and use its own.
	 * @return An instance of {@link InitialParamHolder}.
	 */
	@Override
	public InitialParamHolder fetchInitialParameters(HttpServletRequest req) {
		return new InitialParamHolder();
	}

	/**
	 * This method returns a File object from the given key. In this implementation,
	 * the key is concatenation of the prefix, the key delimiter and the 
	 * file name in the default location. This method will parse the value and return an instance
	 * of File object. If the method was unable to parse the key, it will return
	 * the static File instance named INVALID_FILE. The caller of this method
	 * must ensure to look out for this File instance when sending watching error
	 * messages.
	 * @param fileKeyValue The key identifying the file
	 * @return The file to watch or INVALID_FILE
	 */
	protected File getFileFromKeyValue(String fileKeyValue) {
		if (fileKeyValue == null){
			return INVALID_FILE;
		}
		String tokenDelim = getKeyDelimiter();
		TokenHolder tokenizer = new TokenHolder(fileKeyValue, tokenDelim);
		
		if (tokenizer.getTokenCount() != 2){
			return INVALID_FILE;
		}
		
		String fileName = tokenizer.getTokenAt(1);
		File file = new File("C:\\logs\\", fileName);
		//Only plain file names inside the default location are accepted
		if (!file.getName().equals(fileName) || fileName.equals("..")){
			return INVALID_FILE;
		}
		return file;
	}
	
	/**
	 * Returns the delimiter used to separate file name from other parts of the key that 
	 * identifies the file uniquely.
	 * @return The default value is <code>$</code>
	 */
	protected String getKeyDelimiter() {
		return "$";
	}

	/**
	 * Allowing overriding this method to read client IP from a different location in the request 
	 * header, 
	 * @param httpReq The {@link HttpServletRequest} that was sent by the client to the server
	 * @return The client IP address
	 */
	protected String getRemoteClientIP(HttpServletRequest httpReq){
		String clientIP;
		if ((clientIP = httpReq.getHeader("x-forwarded-for")) == null || 
		clientIP.trim().length() == 0 || System.getProperty("ignore.clientip.via.proxy", "false").equals("true")){
			clientIP = httpReq.getRemoteAddr();
		} else {
			if (TGlob.isValidIP(clientIP.trim())){
				clientIP = clientIP.trim();
			} else {
				clientIP = httpReq.getRemoteAddr();
			}
		}
		return clientIP;
	}

	/**
	 * A convenience method to allow initialization at the point where a new Tail object is
	 * created
	 * @param tail An instance of {@link TailHolderInSession} object
	 * @param httpSessionAttributeName The String containing the HttpSession attribute name
	 * that host application will need to use when it needs to remove the object from the
	 * session
	 */
	protected void tailObjectIsCreated(TailHolderInSession tail, String httpSessionAttributeName){
		//Do nothing in this implementation
	}
	
	/**
	 * A convenience method for removing the browser session and the artifacts from that
	 * session. For now, this method will remove the <code>TailHolderInSession</code> from 
	 * its corresponding {@link HttpSession}.
	 * @param httpReq The {@link HttpServletRequest} code will use to fetch the {@link HttpSession}
	 * object
	 * @param tail An instance of {@link TailHolderInSession} object
	 * @param httpSessionAttributeName The String containing the HttpSession attribute name
	 * that host application will need to use when it needs to remove the object from the
	 * session
	 */
	protected void tailObjectShouldBeDestroyed(HttpServletRequest httpReq, TailHolderInSession tail, String httpSessionAttributeName){
		httpReq.getSession().removeAttribute(httpSessionAttributeName);
	}

	/**
	 * Override this method if need to override the default configuration.
	 * @param tailSession The tail object to configure
	 * @param watchFileKey The key of the file being watched
	 */
	protected void updateThresholds(TailHolderInSession tailSession,
	String watchFileKey){
		/* Do nothing in this class */
	}

	/**
	 * This method should be used for the purpose of verifying the session integrity and find
	 * out whether session was hijacked. In the case of Malformed session, this method must return
	 * HTML to print to the screen stating the problem.
	 * @param httpReq The request sent by the client
	 * @return If link is valid, this method must return <code>null</code>. If link is malformed, 
	 * this method must return HTML containing the details of error.
	 */
	protected String validateSession(HttpServletRequest httpReq) {
		/* Do nothing in this class */
		return null;
	}

	/**
	 * This method will be called by the server side portal code that wants to fetch the file 
	 * data. The tail object for the given <code>tailKey</code> is cached in the HTTP session, 
	 * so all subsequent polls work against the cached data. This method will simply decide 
	 * whether to return to the client the data cached or just stop watching. The watch stops 
	 * when a threshold has been reached or the session was manually aborted.
	 * 
	 * @param httpReq The <code>HttpServletRequest</code> sent by the client.
	 * @param tailKey The key assigned to the tail. The host code must assume the same key value 
	 * the next an object is needed for the same tail
	 * @param fileKey The String representing key assigned to the file watch. Can trace back the 
	 * originating file from this key
	 * @param matchString The Sting to match against the file being watched. A <code>null</code> 
	 * value means match all data
	 * @param highlightPattern The pattern whose matches are highlighted in the returned data
	 * @param linesToDisplay The number of lines to display
	 * @return An instance of {@link TailDataHolder} object.
	 */
	@Override
	public TailDataHolder watchFile(HttpServletRequest httpReq, String tailKey, String fileKey, 
	String matchString, String highlightPattern, int linesToDisplay){
		File watchFile = getFileFromKeyValue(fileKey);
		TailDataHolder dataHldr = new TailDataHolder();
		dataHldr.setStopWatching(false, 0);
		dataHldr.setLastModifiedDate(TGlob.formatDate(watchFile.lastModified()));
		NumberFormat nf = new DecimalFormat("###,###,###,###,###,###");
		dataHldr.setFileSize(nf.format(watchFile.length()) + " bytes");
		dataHldr.setValid(true);
		if (watchFile.equals(INVALID_FILE)){
			dataHldr.setHtmlData("Requested file is invalid");
			dataHldr.setValid(false); //If its invalid the client must stop
			return dataHldr;
		} else if (!watchFile.exists()){
			dataHldr.setHtmlData("Requested file is not found on the remote host");
			dataHldr.setValid(false);
			return dataHldr;
		}
		
		//Make sure the session is not hijacked or tampered with. In the case of malformed session
		//we return error message to the client and terminate watch.
		String errorMessage;
		if ((errorMessage = validateSession(httpReq)) != null){
			dataHldr.setHtmlData(errorMessage);
			dataHldr.setValid(false);
			return dataHldr;
		}
		
		TailHolderInSession tailSession;
		String objectName = "TailObject" + tailKey;
		if ((tailSession = (TailHolderInSession)httpReq.getSession().getAttribute(objectName)) == null){
			//This is new, so create one, if it wasn't already created by the host app
			tailSession = new TailHolderInSession(watchFile, httpReq.getSession().getId(), 
			getRemoteClientIP(httpReq), matchString, linesToDisplay);
			httpReq.getSession().setAttribute(objectName, tailSession);
			this.tailObjectIsCreated(tailSession, objectName);
		} else {
			//Host app has updated watch file info
			tailSession.updateWatch(watchFile, matchString, linesToDisplay);
		}
		
		//Set user login ID
		if (tailSession.getUserLoginId() == null){
			tailSession.setUserLoginId(extractUserIdFromSession(httpReq));
		}
		
		//Set max size & max time thresholds
		this.updateThresholds(tailSession, fileKey);
		
		//Check thresholds
		boolean stopWatching = tailSession.shouldClientStopWatching();
		int iCode = 0;
		if (tailSession.isManuallyAborted()){
			iCode = 2;
		} else if (stopWatching){
			iCode = 1;
		}                                                                                               
		dataHldr.setStopWatching(stopWatching || tailSession.isManuallyAborted(), iCode);
		long lStart = System.currentTimeMillis();
		
		//Wait up to 100 seconds for data
		for (int i = 0 ; i < 100 ; i++) {
			try {
				if (tailSession.isDataReady() || stopWatching){
					break;
				}
				Thread.sleep(1000);				
			} catch (InterruptedException e){
				Thread.currentThread().interrupt();
				break;
			}
		}

		long lEnd = System.currentTimeMillis();
		long lDuration = lEnd - lStart;
		if (lDuration > 90000){
			LoggingFW.log(Level.WARN_INT, this, 
			"Data was not ready for 90 seconds. Watching: " + tailSession.getWatchFile().getAbsolutePath());
		}
			
		//Format the data before sending it.
		String htmlData =  tailSession.getData(true);
		
		//If highlighting was requested, do it here
		if (highlightPattern != null && highlightPattern.trim().length() != 0){
			htmlData = highlightMatches(htmlData, highlightPattern);
		}

		dataHldr.setHtmlData(htmlData);
		if (stopWatching){
			tailSession.abortWatching();
			
			//It is removed because client is done
			tailObjectShouldBeDestroyed(httpReq, tailSession, objectName);
		}
		
		if (tailSession.isManuallyAborted()){
			httpReq.getSession().invalidate();
		}
		 
		return dataHldr;
	}
}
