package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.TokenHolder;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.xml.XmlConfigAdapter;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This module reads and extracts news from the vendor's news feed
 */
public class NewsReader extends XmlConfigAdapter{

	private static NewsReader instance = null;

	/**
	 * A value of 0 means nothing has been fetched yet, so the next fetch always goes ahead.
	 */
	long lastFetchTime = 0; // In milliseconds since Jan 1, 1970
	boolean loaded = false;
	
  	String serialNumber;

	int applicationId;
	int buildNumber;
	
	volatile List newsList = new ArrayList();
	
	public static NewsReader getInstance(){
		if ( instance == null ){
			instance = new NewsReader();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private NewsReader(){
		// Starts a background fetch, so the list is empty until the download finishes.
		this.setApplicationId( 3 );
		this.setBuildNumber( VersionManager.CURRENT_BUILD_NUMBER );
		this.setSerialNumber( AppConfig.getInstance().getSerialNumber() );
		
		NewsFetchTask nft = new NewsFetchTask( this );
		Thread t = new Thread( nft );
		t.start();

	}

	/**
	 * @return the applicationId
	 */
	public int getApplicationId() {
		return applicationId;
	}

	/**
	 * This method returns the list of new news, that is, the news that has not been read by the user
	 * 
	 * @return the unread news
	 */
	public List getAvailableNews() {
		if ( !loaded ){
			NewsLoadTask nlt = new NewsLoadTask( this );
			Thread t = new Thread( nlt );
			t.start();
		} // end-if
		
		List newsList = this.newsList;
		int i;
		String readIds = AppConfig.getInstance().getReadNewsId();
		// A new list is returned, so callers can change it without touching newsList.
		List availableNews = new ArrayList( newsList.size() );
		
		// With no read ids stored, every news item counts as unread.
		if ( readIds == null || readIds.trim().length() == 0 ){
			availableNews.addAll( newsList );
			return availableNews;
		}

		TokenHolder th = new TokenHolder( readIds, "," );
		List tokens = new ArrayList( th.getTokenCount() );
		
		for ( i=0; i < th.getTokenCount(); ++i ){
			try{
				// Tokens that are not numbers are skipped, and they hide no news item.
				int k = Integer.parseInt( th.getTokenAt( i ));
				tokens.add( new Integer( k ));
			} catch( NumberFormatException nfe ){
				continue;
			}
		}
		
		for ( i = 0; i < newsList.size(); ++i ) {
			if ( tokens.contains( new Integer( ((NewsHolder) newsList.get(i)).getNewId()) ) ) {
				// Already marked as read
				continue;
			}
			// It is a new news
			availableNews.add(newsList.get(i));			
		}
		
		return availableNews;
	}

	/**
	 * @return the buildNumber
	 */
	public int getBuildNumber() {
		return buildNumber;
	}

	/**
	 * @return the newCount
	 */
	public int getNewCount() {
		return getAvailableNews().size();
	}

	/**
	 * @return the serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}
	
	/**
	 * Marks all of the news as read
	 *
	 */
	public void markAllRead(){
		// Ids are appended to the stored list and never deduplicated, so ids already marked read
		// are added again.
		String readIds = AppConfig.getInstance().getReadNewsId();

		StringBuffer sb = new StringBuffer();
		
		for ( int i = 0; i < newsList.size(); ++i ) {
			if ( i > 0 ){
				sb.append(",");
			}
			sb.append( ((NewsHolder) newsList.get(i)).getNewId() );			
		}

		// At this point sb has the list of all the new ids
		if ( readIds == null || readIds.trim().length() == 0 ){
			// With nothing stored yet, the new list is stored without a leading comma.
			readIds = sb.toString();
		} else {
			readIds = readIds + "," + sb.toString();
		}
		
		AppConfig.getInstance().setReadNewsId( readIds );
		AppConfig.getInstance().saveConfig();

	}
	
	
	
	/**
	 * @param applicationId the applicationId to set
	 */
	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}
	
	/**
	 * @param buildNumber the buildNumber to set
	 */
	public void setBuildNumber(int buildNumber) {
		this.buildNumber = buildNumber;
	}
	
	/**
	 * @param serialNumber the serialNumber to set
	 */
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	
	/**
	 * Downloads the news from the web server and replaces the current news list.
	 * Nothing is fetched if the last fetch happened less than ten days ago.
	 */
	private void fetchNews( boolean onStartup ){
		boolean refreshNow = false;
		// 864000000 ms is 10 × 24 × 3600 × 1000, i.e. ten days. Within that window a call does
		// nothing.
		if ( lastFetchTime != 0 && lastFetchTime > System.currentTimeMillis() - 864000000L && !refreshNow ){
			return;
		}
		
		String url = "http://news.example/app/News.do" + "?ai=" + applicationId + "&c1=" + serialNumber
				+ "&c2=" + buildNumber + "&c3=" + HostInfo.getLocalHostName().hashCode();
		try {
			String response = TGlob.fetchUrl( url, 5000 );
			// Here, and on an exception, lastFetchTime is left as it was, so the next call tries
			// again.
			if ( !readConfig( TGlob.strToInputStream( response ))){
				LoggingFW.log( Level.ERROR_INT, this, "Unable to interpret news" );
				return;
			}
			
			// A response without a status node reads as "oops" and ends up in the unexpected-data
			// branch.
			String status = getEmbeddedNodeValue( "status", "oops" );
			if ( status.equalsIgnoreCase( "error" )){
				LoggingFW.log( Level.ERROR_INT, this, "Unable to fetch news. " + response );
				// An error status still starts the ten-day wait, so it is not retried sooner.
				lastFetchTime = System.currentTimeMillis();
				return;
			}
			if ( status.equalsIgnoreCase( "clp" )){
				LoggingFW.log( Level.INFO_INT, this, "CLP invoked successfully" );
				lastFetchTime = System.currentTimeMillis();
				return;
			}
			if ( !status.equalsIgnoreCase( "ok" ) && !status.equalsIgnoreCase( "success" )){
				LoggingFW.log( Level.ERROR_INT, this, "Unexpected data received from main web site. " + response );
				lastFetchTime = System.currentTimeMillis();
				return;
			}
			
			// A new list is built while parsing and replaces the old one only once parsing
			// finishes.
			List newsList = new ArrayList();
			Node dataRecords = goDeepAndGetElementNode( "dataRecords", 2 );
			NodeList childNodes = dataRecords.getChildNodes();
			for ( int i = 0; i < childNodes.getLength(); ++i ){
				Node child = childNodes.item( i );
				if ( child.getNodeType() == Node.ELEMENT_NODE ){
					Element element = ( Element ) child;
					String newsId = element.getAttribute( "newsId" );
					String body = getEmbeddedNodeValue( child );
					try {
						body = URLDecoder.decode( body, "UTF-8" );
						NewsHolder holder = new NewsHolder();
						holder.setNewId( Integer.parseInt( newsId ));
						holder.setNewsBody( body );
						// Entries whose id is not a number, or is 0 or below, are left out.
						if ( holder.getNewId() > 0 ){
							newsList.add( holder );
						}
					} catch( UnsupportedEncodingException e ){
						LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
					} catch( NumberFormatException e ){
						LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e );
					}
					
					if ( LoggingFW.isDebugEnabled( this )){
						LoggingFW.log( Level.DEBUG_INT, this, "News id: " + newsId + ", body: " + body );
					}
				}
			}
			
			if ( LoggingFW.isDebugEnabled( this )){
				LoggingFW.log( Level.DEBUG_INT, this, "Raw data: " + response );
			}
			this.newsList = newsList;
			lastFetchTime = System.currentTimeMillis();
			loaded = true;
		} catch( VelroniaException e ){
			LoggingFW.log( Level.ERROR_INT, this, "Unable to fetch news from web server. " );
			LoggingFW.log( Level.DEBUG_INT, this, "Unable to fetch news from " + url + ", Error: " + e.getMessage() );
		}
	}
	
	
	/**
	 * Fetches the news in the background when the reader is created
	 */
	private static class NewsFetchTask implements Runnable {
		private final NewsReader reader;
		
		NewsFetchTask( NewsReader reader ){
			this.reader = reader;
		}
		
		public void run(){
			reader.fetchNews( true );
		}
	}
	
	/**
	 * Fetches the news in the background when the news are requested before being loaded
	 */
	private static class NewsLoadTask implements Runnable {
		private final NewsReader reader;
		
		NewsLoadTask( NewsReader reader ){
			this.reader = reader;
		}
		
		public void run(){
			reader.fetchNews( false );
		}
	}
	
	
}
