package com.velronia.ajaxtail.server;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.ajaxtail.contract.TailProvider;

import javax.servlet.http.HttpServletRequest;

/**
 * Singleton class to manage watch requests.
 */
public class TailManager {

	private static TailManager instance = null;
	
	public static synchronized TailManager getInstance(){
		if (instance == null){
			instance = new TailManager();
		}
		return instance;
	}
	
	private TailProvider tailProvider = new DefaultTailProvider();

	/* Hide constructor */
	private TailManager(){
	}
	
	/**
	 * Fetches the list of files
	 * @param req The request sent by the client
	 * @return List of <code>n</code> {@link LogFileHolder} objects.
	 */
	public LogFileHolder[] fetchFileList(HttpServletRequest req){
		return tailProvider.fetchFileList(req);
	}

	/**
	 * Fetches the initial parameters in the form of an instance of {@link InitialParamHolder}.
	 * @param req Instance of {@link HttpServletRequest}.
	 * @return Instance of {@link InitialParamHolder}.
	 */
	public InitialParamHolder fetchInitialParameters(HttpServletRequest req){
		return tailProvider.fetchInitialParameters(req);
	}

	public void setTailProvider(TailProvider tailProvider) {
		this.tailProvider = tailProvider;
	}
	
	/**
	 * Returns, in an instance of {@link TailDataHolder}, the data to display on the html screen
	 * @param req The request object sent by the client
	 * @param tailId This is the main tail ID. It is used to keep track of the target watch.
	 * @param fileKey The key that represents the file to watch
	 * @param tailFilter The tail filter to apply during watch
	 * @param linesToDisplay Integer representation of number of lines to display
	 * @param highlightPattern The String representation of a regular expression to match.
	 * This pattern will be used to look for matches in the final constracted output. The 
	 * highlighting will be the responsibility of the implementing class.
	 * @return Return the data to display on the screen
	 */
	public TailDataHolder watchFile(HttpServletRequest req, String tailId, String fileKey, 
	String tailFilter, int linesToDisplay, String highlightPattern){
		return tailProvider.watchFile(req, tailId, fileKey, tailFilter, 
			highlightPattern, linesToDisplay);
	}
}
