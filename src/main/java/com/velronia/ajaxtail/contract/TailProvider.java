package com.velronia.ajaxtail.contract;

import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;

import javax.servlet.http.HttpServletRequest;

/**
 * The API that must be implemented by any provider of the files tail.
 *
 */
public interface TailProvider {

	/**
	 * Returns array of {@link LogFileHolder} object for each file that the user
	 * should be able to watch
	 * @param req {@link HttpServletRequest}
	 * @return array of {@link LogFileHolder} object
	 */
	public LogFileHolder[] fetchFileList(HttpServletRequest req);

	/**
	 * Returns instance of {@link InitialParamHolder}. This object contains some
	 * of the parameters the user will be able to change, e.g. number of lines to
	 * tail, the tail pause interval, etc. The returned {@link InitialParamHolder}
	 * object should contain these values as they are set on the server.
	 * @param req {@link HttpServletRequest}
	 * @return An instane of {@link InitialParamHolder} object
	 */
	public InitialParamHolder fetchInitialParameters(HttpServletRequest req);

	/**
	 * The caller code must cache the data returned by this method for the given
	 * fileKey (the caller will know this by the key assigned to
	 * {@link LogFileHolder} when user requested the file list). All subsequent
	 * polls will try to match the search criteria against the cached data. This
	 * method will simply decide whether to return to the client the data cached
	 * or just stop watching.
	 * @param req The {@link HttpServletRequest} sent by the client.
	 * @param tailId The key assigned to the tail
	 * @param fileKey The String representing key assigned to the file watch.
	 *        Can trace back the originating file from this key
	 * @param tailFilter the filter to apply against the file watched
	 * @param highlightPattern The pattern whose matches are highlighted in the output
	 * @param linesToDisplay number of lines to display
	 * @return Instance of {@link TailDataHolder} object with file data
	 */
	TailDataHolder watchFile(HttpServletRequest req, String tailId, 
	String fileKey, String tailFilter, String highlightPattern, 
	int linesToDisplay);

}
