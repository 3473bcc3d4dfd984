package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.listener.DownloadListener;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.rulesengine.ProfileMerger;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Version Manager maintains the version information of the resources such as
 * Xeams, ControlPanel jar files, XML rules, etc. It downloads newer resources
 * from the update server into the patches directory.
 */
public class VersionManager 
{
	
	private static final String licenseFilePath = AppConfig.getConfigPath() + "license.dat";
	
	public static final String PATCHES_DIR = "patches"; 
	
	/**
	 * Entity type defines the type of the file. Can be either a jar, XML rule
	 * file, and so on
	 */
	public final int ET_JARFILE = 1, ET_XML_RULES = 2;

	/**
	 * Entity names for individual files
	 */
	public final String EN_XEAMS_JAR = "Xeams.jar", EN_CONTROLPANEL_JAR = "ControlPanel.jar",
			EN_SYNAMETRICSCOMMONS_JAR = "VelroniaCommon.jar", EN_POPXEAMS_JAR = "PopXeams.jar",
			EN_WEBFRONT_ZIP = "webfront.zip", EN_PROFILE_99_XML = "Profile_99.xml";

	/**
	 * Build numbers for the master files. These are used for comparison with
	 * the build numbers on the update server.
	 */
	public static final int CURRENT_BUILD_NUMBER = ForcedVersionSetter.getInstance().getVersion( 5776 );
	
	public static final String MAJOR_VERSION_NUMBER = "4.7";
	
	public final int BN_XEAMS_JAR = CURRENT_BUILD_NUMBER, BN_CONTROLPANEL_JAR = CURRENT_BUILD_NUMBER,
			BN_SYNAMETRICSCOMMONS_JAR = CURRENT_BUILD_NUMBER, BN_POPXEAMS_JAR = CURRENT_BUILD_NUMBER,
			BN_WEBFRONT_ZIP = CURRENT_BUILD_NUMBER;
	/**
	 * Holds a list of resources to be patched or created
	 */
	private Hashtable resourcesTable;
	private VersionManager latestManager;
	private String updateUrl = null, majorVersion = null, configPath = null;
	private int webServerPort = 0;

	/**
	 * A list of latest features
	 */
	private String latestFeatureList;

	/**
	 * Constructor
	 */
	public VersionManager( String updateUrl, int webServerPort, String majorVersion, String configPath )
	{
		this.updateUrl = updateUrl;
		this.webServerPort = webServerPort;
		this.configPath = configPath;
		this.majorVersion = majorVersion;
		initResources();
	}

	/**
	 * Constructor
	 */
	public VersionManager() {
		initResources();
	}

	/**
	 * Populate entity list
	 */
	private void initResources() {
		long time = System.currentTimeMillis();
		resourcesTable = new Hashtable( 11 );
		resourcesTable.put( EN_XEAMS_JAR, new ResourceEntry( ET_JARFILE, BN_XEAMS_JAR, MAJOR_VERSION_NUMBER, EN_XEAMS_JAR, "lib/" ));
		resourcesTable.put( EN_CONTROLPANEL_JAR, new ResourceEntry( ET_JARFILE, BN_CONTROLPANEL_JAR, MAJOR_VERSION_NUMBER, EN_CONTROLPANEL_JAR, "lib/" ));
		resourcesTable.put( EN_POPXEAMS_JAR, new ResourceEntry( ET_JARFILE, BN_POPXEAMS_JAR, MAJOR_VERSION_NUMBER, EN_POPXEAMS_JAR, "lib/" ));
		resourcesTable.put( EN_SYNAMETRICSCOMMONS_JAR, new ResourceEntry( ET_JARFILE, BN_SYNAMETRICSCOMMONS_JAR, MAJOR_VERSION_NUMBER,
				EN_SYNAMETRICSCOMMONS_JAR, "lib/" ));
		resourcesTable.put( EN_WEBFRONT_ZIP, new ResourceEntry( ET_JARFILE, BN_WEBFRONT_ZIP, MAJOR_VERSION_NUMBER, EN_WEBFRONT_ZIP, "" ));

		RulesProfile rp = REProfileManager.getInstance().getProfile( 0 );
		int rrpVersion = rp.getProfileVersion();
		resourcesTable.put(EN_PROFILE_99_XML, new ResourceEntry( ET_XML_RULES, rrpVersion, MAJOR_VERSION_NUMBER, EN_PROFILE_99_XML, AppConfig.getConfigPath() ));

		// Create resources directory if not already created
		File f;
		if(!( f= new File(PATCHES_DIR)).exists())
			f.mkdir();

		// For program type 5, fetch the latest feature list 
		if ( AppConfig.CURRENT_PROG == AppConfig.PROG_WEB_SITE)
			readLatestFeatures();
	}

	/**
	 * Computes completion percentage
	 * 
	 * @param maxVal
	 *          the range of numbers we have to step through completely
	 * @param currentVal
	 *          the number we are at the moment
	 * @return An integer value between 0 and 100 to indicate how much work is
	 *          done
	 */
	private static int computePercent( int maxVal, int currentVal ) {
		if (maxVal == 0) return 100;
		if (maxVal < 0) return 0;
		return ((currentVal * 100) / maxVal);
	}

	/**
	 * Constructs the URL to check for the existence of new version
	 */
	private static String buildCheckVersionUrl() {
		try {
			String serverAddress = InetAddress.getLocalHost().getHostAddress();
			String versionFileName = "CheckVersion.jsp";
			return "http://" +serverAddress + ":" + AppConfig.getInstance().getWebServerPort() +  "/" + versionFileName;
		} catch (UnknownHostException e) {
		}
		return "";
		
	}

	/**
	 * Download latest profile from the server
	 */
	public void downloadLatestProfile(){
		String rulesProfileFileName = EN_PROFILE_99_XML;

		VersionManager vm = this;

		// Read the license file
		String licFile = null;
		try
		{
			licFile = TGlob.getFileContents( licenseFilePath );
			String key = licFile;
			
			String encodedKey = null;
			encodedKey = URLEncoder.encode( key, "UTF-8" );
			// Prepare the extra paramters to attach at the end of URL
			String EXTRA = "";
			if ( encodedKey != null && encodedKey.length() > 0 && encodedKey.length() > 255 )
				EXTRA = encodedKey.substring( 0, 255 );
			
			// Fetch the version file from the update server
			XeamsHttpAgent.fetchUrlThroughProxy( SMFrontResourceHandler.getUpdateURL() + "XeamsVersion.xml" );
		}
		catch( Exception e ) {
			LoggingFW.log( Level.DEBUG_INT, vm, e.getMessage() );
		}

		downloadResource( rulesProfileFileName, SMFrontResourceHandler.getUpdateURL() + rulesProfileFileName, null, 1, 1 );

		return;
	}

	/**
	 * Downloads the required resources in a separate thread
	 * */
	public void downloadRequiredResources( DownloadListener listener ) 
	{
		ResourceDownloader dl = new ResourceDownloader( this, listener );
		LoggingFW.log( Level.INFO_INT, this, "Downloading new updates from " + SMFrontResourceHandler.getProductName() + " server" );
		Thread t = new Thread( dl );
		t.start();
		return;
	} 


	/**
	 * Downloads required resources using a single thread
	 * */
	public void downloadRequiredResourcesST ( DownloadListener listener, boolean downloadBetaBuild ) 
	{
		// Create a list of resources that needs to be downloaded 
		ArrayList resourceList = new ArrayList( 10 );
		String baseUrl = null;
		
		if ( downloadBetaBuild ) {
			
			// Determined how many resources needs to be downloaded?
			if ( AppConfig.CURRENT_PROG == AppConfig.PROG_CONTROL_PANEL || AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS ) {

				resourceList.add( EN_CONTROLPANEL_JAR );
				resourceList.add( EN_XEAMS_JAR );
				resourceList.add( EN_WEBFRONT_ZIP );
				resourceList.add( EN_SYNAMETRICSCOMMONS_JAR );
			}
			
			baseUrl = SMFrontResourceHandler.getUpdateURL() + "beta/";
		}
		else {
			
			// Determined how many resources needs to be downloaded?
			if ( AppConfig.CURRENT_PROG == AppConfig.PROG_CONTROL_PANEL || AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS ) {

				if ( latestManager.getBuildNumber( EN_XEAMS_JAR ) > this.getBuildNumber( EN_XEAMS_JAR ) ) {
					resourceList.add( EN_XEAMS_JAR );
				}

				if ( latestManager.getBuildNumber( EN_WEBFRONT_ZIP ) > this.getBuildNumber( EN_WEBFRONT_ZIP ) ) {
					resourceList.add( EN_WEBFRONT_ZIP );
				}
			}
			else {
				if ( AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS ) {
					if ( latestManager.getBuildNumber( EN_POPXEAMS_JAR ) > this.getBuildNumber( EN_POPXEAMS_JAR ) ) {
						resourceList.add( EN_POPXEAMS_JAR );
					}
				}
			}

			if ( latestManager.getBuildNumber( EN_SYNAMETRICSCOMMONS_JAR ) > this.getBuildNumber( EN_SYNAMETRICSCOMMONS_JAR ) ) {
				resourceList.add( EN_SYNAMETRICSCOMMONS_JAR );
			}

			baseUrl = SMFrontResourceHandler.getUpdateURL();
		}
		
		
		// Inform the listener of how many files to download
		if ( listener != null )
			listener.downloadCount( resourceList.size() );

		
		LoggingFW.log( Level.INFO_INT, this, resourceList.size() + " files needs to be updated. Download in progress ..." ); 
		
		// Download all files sequentially
		for ( int i = 0; i < resourceList.size(); i ++ ) {
			String resourceName = ( String ) resourceList.get( i );
			downloadResource( resourceName, baseUrl + resourceName, listener, resourceList.size(), i + 1 );
		}
		
		// Inform the listener that the downloads have ended
		if ( resourceList.size() > 0 && listener != null )
			listener.downloadEnded();
	}  

	/**
	 * Download resource from the given URL into the patches directory
	 * 
	 * @param resource
	 *          Resource / file to be downloaded
	 * @param url
	 *          URL where the file resides
	 * @param listener
	 *          listener informed of the progress, may be null
	 * @param outOf
	 *          total number of resources being downloaded
	 * @param atThisResource
	 *          1-based position of this resource
	 */
	public void downloadResource( String resource, String url, DownloadListener listener, int outOf, int atThisResource ) {

		BufferedInputStream in = null;
		BufferedOutputStream bout = null;
		try {
			XeamsHttpAgent http = new XeamsHttpAgent( 60000 );
			http.openConnection( url );
			int result = http.getResponseCode();

			// Anything other than a 2xx response is reported as an error
			if ( result < 200 || result >= 300 ) {
				if ( listener != null )
					listener.downloadError( "Server responded with an error code " + http.getResponseCode() );
				http.disconnect();
				return;
			}

			int responseLength = http.getContentLength();

			// Tell the listener that download has started. This kicks the
			// progress bar
			if ( listener != null )
				listener.downloadStarted( resource, responseLength );

			// let's download the file
			in = new BufferedInputStream( http.getInputStream() );

			File patchFile = new File( PATCHES_DIR + TGlob.FILE_SEP + resource );
			File tFile = new File( PATCHES_DIR + TGlob.FILE_SEP + resource + "_temp" );
			FileOutputStream fos = new FileOutputStream( tFile );
			bout = new BufferedOutputStream( fos );

			int len, total = 0;
			byte[] b = new byte[1024];

			while ( ( len = in.read( b ) ) != -1 ) {
				total += len;

				// If there is someone listening to our progress, inform them
				if ( listener != null ) {
					// Overall progress across all resources being downloaded
					int overallPercent;
					if ( outOf == 0 )
						overallPercent = 100;
					else
						overallPercent = ( ( atThisResource - 1 ) * 100 ) / outOf + computePercent( responseLength, total ) / outOf;
					listener.downloadStatus( total, overallPercent, computePercent( responseLength, total ) );
				}

				bout.write( b, 0, len );
			}
			LoggingFW.log( Level.DEBUG_INT, this, "Total bytes download: " + total );
			bout.flush();
			bout.close();
			http.disconnect();

			if ( total < responseLength ) {
				if ( listener != null )
					listener.downloadError( "Download ended prematurely. Please try again" );
				return; // Only the partial temp file remains in the patch directory
			}
			// We come here only if we have successfully downloaded the file.
			if ( patchFile.exists() ) {
				if ( !patchFile.delete() ) {
					LoggingFW.log( Level.WARN_INT, this, "Failed to delete " + PATCHES_DIR + TGlob.FILE_SEP + resource + " file in the patches directory" );
				}
			}
			tFile.renameTo( patchFile );
		}
		catch ( VelroniaException e ) {
			LoggingFW.log( Level.WARN_INT, this, "Could not download resource: " + resource + ". Error detail: " + e.getMessage() );
			if ( listener != null )
				listener.downloadError( e.getMessage() );
		}
		catch ( IOException e ) {
			LoggingFW.log( Level.WARN_INT, this, "Could not download resource: " + resource + ". Error detail: " + e.getMessage() );
			if ( listener != null )
				listener.downloadError( e.getMessage() );
		}
		finally {
			try { if ( in != null ) in.close(); } catch ( IOException ex ) {}
			try { if ( bout != null ) bout.close(); } catch ( IOException ex ) {}
		}
	}

	/**
	 * Fetches resource version information from the server
	 */
	private void fetchVersionInfo( VersionManager vm, boolean checkVersionURL ){
		XeamsHttpAgent http = new XeamsHttpAgent( 60000 );
		InputStream is = null;
		try {
			String url = null;
			if ( checkVersionURL ) // If we checking version on local host
				url = buildCheckVersionUrl();
			else  // If we checking remote version
				url = SMFrontResourceHandler.getUpdateURL() + "XeamsVersion.xml";
			is = http.getInputStream( url );
			VersionManagerAdapter vma = new VersionManagerAdapter();
			vma.readVersionManagerString( is, vm );
		}
		catch ( VelroniaException e ) {
			LoggingFW.log( Level.WARN_INT, this, e.getMessage() );
		}
		finally {
			try { if ( is != null ) is.close(); } catch ( IOException ex ) {}
			try { http.disconnect(); } catch ( Exception ex ) {}
		}
	}

	/**
	 * Download resources if forced synchronuously
	 */
	public void forceDownloadResourcesST( DownloadListener listener ) {
		if ( AppConfig.CURRENT_PROG != AppConfig.PROG_XEAMS ) {
			LoggingFW.log( Level.WARN_INT, this, "Asked for forced update but program is not " + SMFrontResourceHandler.getProductName() );
			return;
		}

		if ( listener != null )
			listener.downloadCount( 4 );
		
		// Download the control panel
		LoggingFW.log( Level.INFO_INT, this, "Downloading " + EN_CONTROLPANEL_JAR );
		downloadResource( EN_CONTROLPANEL_JAR, SMFrontResourceHandler.getUpdateURL() + EN_CONTROLPANEL_JAR, listener, 4, 1 );
		
		LoggingFW.log( Level.INFO_INT, this, "Downloading " + EN_XEAMS_JAR );
		downloadResource( EN_XEAMS_JAR, SMFrontResourceHandler.getUpdateURL() + EN_XEAMS_JAR, listener, 4, 2 );
		
		LoggingFW.log( Level.INFO_INT, this, "Downloading " + EN_WEBFRONT_ZIP );
		downloadResource( EN_WEBFRONT_ZIP, SMFrontResourceHandler.getUpdateURL() + EN_WEBFRONT_ZIP, listener, 4, 3 );
		
		LoggingFW.log( Level.INFO_INT, this, "Downloading " + EN_SYNAMETRICSCOMMONS_JAR );
		downloadResource( EN_SYNAMETRICSCOMMONS_JAR, SMFrontResourceHandler.getUpdateURL() + EN_SYNAMETRICSCOMMONS_JAR, listener, 4, 4 );
		
		// Inform the listener that the downloads have ended
		if ( listener != null )
			listener.downloadEnded();
	}

	/**
	 * Returns the build number
	 */
	public int getBuildNumber( String entity ) {
		ResourceEntry e = (ResourceEntry) resourcesTable.get( entity );
		if ( e == null ) {
			return ( -1 );
		}
		return ( e.buildNumber );
	}

	/**
	 * @return Returns the destination
	 */
	public String getDestination( String entity ) {
		ResourceEntry e = (ResourceEntry) resourcesTable.get( entity );
		if ( e == null ) {
			return ( "-1" );
		}
		return ( e.destination );
	}

	/**
	 * Returns the entity type
	 */
	public int getEntityType( String entity ) {
		ResourceEntry e = (ResourceEntry) resourcesTable.get( entity );
		if ( e == null ) {
			return ( -1 );
		}
		return ( e.entityType );
	}

	/**
	 * Get the latest feature list
	 */
	public String getLatestFeatureList(){
		if ( latestFeatureList == null ) return ""; // Return an empty string
		return latestFeatureList;
	}

	/**
	 * @return Returns the resourceName
	 */
	public String getResourceName( String entity ) {
		ResourceEntry e = (ResourceEntry) resourcesTable.get( entity );
		if ( e == null ) {
			return ( "-1" );
		}
		return ( e.resourceName );
	}

	/**
	 * @return Returns the version
	 */
	public String getVersion( String entity ) {

		ResourceEntry e = (ResourceEntry) resourcesTable.get( entity );
		if ( e == null ) {
			return ( "-1" );
		}
		return ( e.version );
	}

	public static void main( String[ ] args ){
		VersionManager vm = new VersionManager();

		System.out.println( vm.print() );
	}

	/**
	 * Determines whether an update is required
	 */
	public boolean isUpdateRequired( DownloadListener listener ) {
		// Fetch the latest version information
		latestManager = new VersionManager( updateUrl, webServerPort, majorVersion, configPath );
		fetchVersionInfo( latestManager, false );

		// Now fetch the local version information, but this time hit as per
		// local version
		if ( AppConfig.CURRENT_PROG == AppConfig.PROG_CONTROL_PANEL )
			fetchVersionInfo( this, true );

		// Update Profile_99
		downloadLatestProfile();

		
		DownloadListener pl = listener;
		VersionManager vm = this;

		/**
		 * If words.dic is not present, download the file from the server
		 */
		String wordFileName = AppConfig.getConfigPath() + "words.dic";
		File wf = new File( wordFileName );
		String zipFileName = PATCHES_DIR + TGlob.FILE_SEP + "words.zip";
		File zf = new File( zipFileName );

		if ( wf.exists() == false ) {
			if ( pl != null )
				pl.downloadStatusMessage( SMFrontResourceHandler.getProductName() + " needs to download a required file, which is approximately 350 KB. This may take a minute or two", 1 );
			vm.downloadResource( "words.zip", SMFrontResourceHandler.getUpdateURL() + "words.zip", null, 1, 1 );
			if ( zf.exists() ) {
				// Extract the files
				try {
					Zipper.extractZipFile( zf.getAbsolutePath(), AppConfig.getConfigPath() );
					zf.delete(); // Delete the zip file now
				}
				catch ( VelroniaException e ) {
					if ( pl != null )
						pl.downloadStatusMessage( "Unable to extract words.zip file in the config directory. " + e.getMessage(), 2 );
				}
			}
		}
		
		/**
		 * Compare the build numbers relevant to the current program
		 */
		if ( AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS || AppConfig.CURRENT_PROG == AppConfig.PROG_CONTROL_PANEL ) {
			if ( latestManager.getBuildNumber( EN_XEAMS_JAR ) > this.getBuildNumber( EN_XEAMS_JAR ) )
				return ( true );

			if ( latestManager.getBuildNumber( EN_WEBFRONT_ZIP ) > this.getBuildNumber( EN_WEBFRONT_ZIP ) ) 
				return ( true );
		} else
		if ( AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS )
			if ( latestManager.getBuildNumber( EN_POPXEAMS_JAR ) > this.getBuildNumber( EN_POPXEAMS_JAR ) ) return ( true );
		if ( latestManager.getBuildNumber( EN_SYNAMETRICSCOMMONS_JAR ) > this.getBuildNumber( EN_SYNAMETRICSCOMMONS_JAR ) )
			return ( true );
		return ( false );
	}

	/**
	 * Silently merges the profile
	 */
	public static void mergeProfile( boolean loadAllProfile )
	{

		/**
		 * Check whether new file exists in the patches directory
		 */
		File newProfile = new File( "patches/Profile_99.xml" );

		if ( newProfile.exists() == false ) {
			LoggingFW.log( Level.INFO_INT, VersionManager.class.getName(), "No new file available." );
			return;
		}

		/**
		 * Move the file from the patches directory to config directory
		 */
		File ruleProfileFile = new File( RulesProfileAdapter.RULES_FILE_NAME + "99.xml" );
		if ( ruleProfileFile.exists() && !ruleProfileFile.delete() ) {
			LoggingFW.log( Level.WARN_INT, VersionManager.class.getName(), "Could not delete Profile_99.xml file" );
			return;
		}

		if ( newProfile.renameTo( ruleProfileFile ) == false ) { // Move the file to the config directory
			LoggingFW.log( Level.WARN_INT, VersionManager.class.getName(), "Unable to copy Profile_99.xml from patches to config directory" );
			return;
		}

		/**
		 * Load the new file into a rules profile. This is the Profile-99 object
		 * - new default rules with the latest ones
		 */
		RulesProfile newRulesProfile99 = new RulesProfile( 99 );
		if ( newRulesProfile99.isValid() == false ) {
			LoggingFW.log( Level.WARN_INT, VersionManager.class.getName(), "Unable to merge new rules with " + SMFrontResourceHandler.getProductName() + ". Downloaded profile seems to be invalid" );
			return;
		}

		/**
		 * Load all profiles from disk to memory so that we can merge
		 */

		REProfileManager.getInstance().getProfile( 1 );

		// Load all existing profiles to memory
		int profileIds[ ] = ProfileSelector.getInstance().getAllProfileId();

		if ( profileIds != null ){
			for ( int i = 0; i < profileIds.length; i++ ) {
				REProfileManager.getInstance().getProfile( profileIds[ i ] );
			}
		}

		// Merge using the cumulative merger which uses a Merge Map
		ProfileMerger merger = new ProfileMerger();

		RulesProfile rp;

		// Iterate through all the remaining rules profiles
		for ( Enumeration en = REProfileManager.getInstance().getAllProfiles(); en.hasMoreElements(); ) {
			rp = (RulesProfile) en.nextElement();

			if ( rp.getProfileId() == 99 )
				continue;

			LoggingFW.log( Level.INFO_INT, VersionManager.class.getName(), "Merging profile " + rp.getProfileId() + " with new updates" );

			merger.mergeProfile( rp, newRulesProfile99 );
		}

		/**
		 * Having merged with all the profiles, optionally reset the profiles
		 * so that they are read again into memory
		 */

		if ( loadAllProfile ) REProfileManager.getInstance().resetAllProfiles();
		ruleProfileFile.delete(); // Delete the Profile_99.xml in the config directory
		if ( AppConfig.getInstance().isDbUsedForPersistence() ) new RulesProfileAdapterForDb().deleteProfile( 99 ); // and profile 99 from the tables
	}

	/**
	 * Prints the object in the XML format
	 */
	public String print()
	{
		VersionManagerAdapter vma = new VersionManagerAdapter();
		return ( vma.createVersionManagerString( this ) );
	}

	/**
	 * Reads the latest features from the site
	 */
	public void readLatestFeatures(){
		this.latestFeatureList = XeamsHttpAgent.fetchUrlThroughProxy( SMFrontResourceHandler.getUpdateURL() + "LatestFeatureList.html" );
	}

	public void setEntity( int entityType, int buildNumber, String version, String resourceName, String destination ) {
		resourcesTable.put( resourceName, new ResourceEntry( entityType, buildNumber, version, resourceName, destination ));
	}

	/**
	 * Set the latest feature list
	 */
	public void setLatestFeatureList( String s ){
		latestFeatureList = s;
	}
}
