package com.velronia.ajaxtail.server;

import com.velronia.commons.contract.TailViewer;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.CircularArray;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Tail;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;

/**
 * Provides a mechanism to store/hold a tail object in session memory.
 *
 */
public class TailHolderInSession implements TailViewer {

	public static int instanceCounter = 0;
	
	private String clientIP;
	private long creationTime;
	private CircularArray lines = null;
	private boolean dataReady = false;
	private volatile String tailFilter;
	private long lastAccessTime;
	private volatile int linesToDisplay;
	private boolean manuallyAborted = false;
	private long maxFileSize;
	private int maxWatchingTime;
	private boolean stale = false;
	private volatile Thread tailer = null;
	private int sessionMinutes = 1;
	private String userLoginId = null;
	private volatile File watchFile;
	private String sessionId;  //This is the session ID that was used when creating this object
	
	public TailHolderInSession(File watchFile, String sessionId, String clientIP, String tailFilter, int linesToDisplay){
		super();
		this.creationTime = System.currentTimeMillis();
		this.lastAccessTime = this.creationTime;
		this.clientIP = clientIP;
		this.watchFile = watchFile;
		this.linesToDisplay = linesToDisplay;
		this.tailFilter = tailFilter; //Could be null
		this.sessionId = sessionId;
		startTailing();
		instanceCounter++;
	}
	
	/** 
	 * Aborts the tail process by stopping the current tail thread, if any.
	 */
	public void abortWatching() {
		if (tailer != null){
			tailer.interrupt();
		}
	}

	public void checkForSessionExpiration() {
		
		if(this.lastAccessTime < System.currentTimeMillis() - (sessionMinutes * 60000L << 1)) {
			this.stale = true;
		}
	}

	/**
	 * Starts tailing the file in a new thread. If an existing tail process is going on, that 
	 * process is aborted first and the data ready flag is reset.
	 */
	private void startTailing(){
		abortWatching();
		dataReady = false;
		
		//Start the tailer in a separate thread. Each time the file or the filter changes, it reads 
		//the last lines again and calls processTail(), which returns false if the tailing should stop.
		Runnable r = new Runnable(){
			@Override
			public final void run(){
				String seen = null;
				while (!Thread.currentThread().isInterrupted()) {
					String state = watchFile.lastModified() + " " + watchFile.length() + " " + tailFilter;
					if (!state.equals(seen)) {
						seen = state;
						String data = new Tail(watchFile).displayLines(linesToDisplay, tailFilter, false);
						//The data is the whole tail, so it replaces the lines held
						synchronized (TailHolderInSession.this) {
							if (tailer != Thread.currentThread()) {
								return;
							}
							lines = null;
							if (!processTail(data, watchFile.lastModified())) {
								return;
							}
						}
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		tailer = new Thread(r);
		tailer.start();
	}
	
	/**
	 * Appends the String passed-in to the lines.
	 * @param data The text whose lines are appended
	 */
	private synchronized void appendLines(String data){
		try {
			if (lines == null){
				lines = new CircularArray(linesToDisplay);
			}
		} catch (InvalidInputException e){
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}

		LineNumberReader lr = new LineNumberReader(new StringReader(data));
		try {
			String sLine; 
			while ((sLine = lr.readLine()) != null){
				lines.push(sLine);
			}
		} catch (IOException e){
			//Do nothing. This can never happen on a StringReader
		}
	}
	
	@Override
	public void finalize(){
		instanceCounter--;
		LoggingFW.log(Level.DEBUG_INT, "TailHolderInSession", 
			"Removing tail from session: User ID: " + userLoginId + ", client IP: " + 
			clientIP + ". Instance count: " + instanceCounter);
	}
	
	public String getClientIP() {
		return clientIP;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public String getData(boolean resetLastAccessTime) {
		if (resetLastAccessTime){
			this.lastAccessTime = System.currentTimeMillis();
		}
		return formatData();
	}
	
	public long getLastAccessTime() {
		return lastAccessTime;
	}
	public int getLinesToDisplay() {
		return linesToDisplay;
	}
	public long getMaxFileSize() {
		return maxFileSize;
	}
	public int getMaxWatchingTime() {
		return maxWatchingTime;
	}
	public String getSessionId() {
		return sessionId;
	}
	public String getUserLoginId() {
		return userLoginId;
	}
	
	public File getWatchFile() {
		return watchFile;
	}
	
	public boolean isDataReady() {
		return dataReady;
	}
	public boolean isManuallyAborted() {
		return manuallyAborted;
	}
	public boolean isStale() {
		return stale;
	}
	
	/**
	 * Stops the tail and marks this object as manually aborted and stale. This will result 
	 * in a complete clean-up.
	 */
	public void manuallyAbortSession(){
		if (tailer != null){
			tailer.interrupt();
		}
		manuallyAborted = true;
		stale = true;
	}
	
	/**
	 * Puts the tail lines into an HTML formatted string, escaping HTML and replacing spaces 
	 * with non-breaking spaces.
	 * @return Returns a <code>String</code> value containing the tail contents
	 */
	private synchronized String formatData(){
		if (lines == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(4096);
		
		for (int i = 0 ; i < lines.getArraySize() ; i++) {
			String lineContent = lines.get(i).toString();

			lineContent = TGlob.fixHtmlString(lineContent);
			lineContent = TGlob.replaceStr(lineContent, " ", "&nbsp;", true);
			sb.append(lineContent).append("<br>");
		}
		
		return sb.toString();
	}
	
    @Override
	public boolean processTail(String data, long lastAccessTime){
		if (stale){
			//We can skip writing data to the client
			return false;
		}
		
		if (this.lastAccessTime < System.currentTimeMillis() - sessionMinutes * 60000L){
			stale = true; //This way we can skip writing data to the client
			return false;
		}
		
		//Otherwise process the data
		dataReady = true;
		appendLines(data);
		return true;
	}
	
	/**
	 * Re-formats/re-sizes the lines array to ensure the number of lines requested (if user changed them)
	 * are reflected in the lines array contents.
	 */
	private synchronized void resizeLines(){
		if (lines == null){
			return;
		}
		try {
			CircularArray newBuff = new CircularArray(linesToDisplay);
			for (int i = 0; i < lines.getArraySize() ; i++){
				newBuff.push((lines.get(i)));
			}
			lines = newBuff;
		} catch (InvalidInputException e){
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
	}

	/**
	 * Sets the value of the <code>maxFileSize</code>. When this value is greater than 0,
	 * every time the watch is checked, if the size of the file being watched is greater 
	 * than this value, the process should stop.
	 * 
	 * @param maxFileSize Maximum file size in number of bytes
	 */
	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	/**
	 * Sets the max time in minutes to allow tail
	 * @param maxWatchingTime The max allowed time in minutes
	 */
	public void setMaxWatchingTime(int maxWatchingTime) {
		this.maxWatchingTime = maxWatchingTime;
	}
	
	/**
	 * Mark the session as stale or not. A stale session typically causes the clean up methods 
	 * to be called and any resources used are re-claimed for re-use. Method <code>checkForSessionExpiration()</code>
	 * already sets this flag based on 2 minutes of no activity (no fetch request for the tail data).
	 * However, it is advised that the host code sets the stale flag based on its overall tail 
	 * configuration. 
	 * <p>Note that this method has been made public; so host application can programmatically 
	 * abort any of the tail processes.
	 * 
	 * @param stale The value to set
	 */
	public void setStale(boolean stale) {
		this.stale = stale;
	}

	public void setTailFilter(String tailFilter) {
		this.tailFilter = tailFilter;
	}
	
	/**
	 * Sets the user login ID.
	 * @param userLoginId The user login ID to use
	 */
	public void setUserLoginId(String userLoginId) {
		this.userLoginId = userLoginId;
	}

	/**
	 * Sets the watch file. Note that changing the watch file does not cancel the watching process.
	 * @param f The <code>File</code> object to watch for changes.
	 */
	public void setWatchFile(File f){
		this.watchFile = f;
	}

	/**
	 * Checks the watching thresholds set and determines if any of them have been violated.
	 * If so, this object is marked as stale.
	 * 
	 * @return <code>true</code> if the max size or max time threshold has been reached
	 */
	public boolean shouldClientStopWatching(){
		
		if (watchFile != null && maxFileSize > 0 && watchFile.length() > maxFileSize){
				LoggingFW.log(Level.INFO_INT, this, 
				"Terminating watch for " + watchFile.getAbsolutePath() + " from "+ this.clientIP + 
				". Max size threshold reached.");
				stale = true; // This will cause all stream processing code to terminate
				return true;
		} else if (watchFile != null && maxWatchingTime > 0 && 
		this.creationTime + (maxWatchingTime * 60000L) < System.currentTimeMillis()) {
			LoggingFW.log(Level.INFO_INT, this, 
			"Terminating watch for " + watchFile.getAbsolutePath() + " from " + this.clientIP + 
			". Max time threshold reached.");
			
			stale = true;
			return true;
		}
		return false;
	}
	
	/**
	 * Updates the watch by terminating this current watch and re-starting the actual tail
	 * process on the passed-in or old file if the file or lines to display changed. If only 
	 * the lines to display changed, {@link #resizeLines()} is called in order to resize the 
	 * already allocated lines array. The filter is applied to the tail in every case.
	 * @param watchFile The file to watch
	 * @param tailFilter The filter to apply
	 * @param linesToDisplay The number of lines to display
	 */
	public synchronized void updateWatch(File watchFile, String tailFilter, int linesToDisplay){

		boolean bNumbersChanged = (this.linesToDisplay != linesToDisplay) ? true : false;
		boolean bFileChanged = (this.watchFile.equals(watchFile)) ? false : true;

		this.tailFilter = tailFilter;
		
		if (bNumbersChanged || bFileChanged){
			this.linesToDisplay = linesToDisplay;
			this.watchFile = watchFile;
			
			if (bFileChanged){
				lines = null;
				dataReady = false;
				this.creationTime = System.currentTimeMillis();
				this.lastAccessTime = this.creationTime;
				this.manuallyAborted = false;
				this.stale = false;
			} else {
				// Because the number of lines to display has changed, the
				// existing data is kept and the lines array is resized.
				// If the file was changed, the old data is discarded instead.
				resizeLines();
			}
			
			startTailing(); // Restarts the tail with the current file and number of lines
		}
		
	}

}
