package com.velronia.xeams.bean;

import app.common.CommonUtils;
import profile.AdminAlerter;
import app.profile.ContentFetcher;

import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.util.net.DnsLookup;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.rulesengine.RepositoryLocator;

import java.io.File;
import java.util.List;

import scheduler.ScheduledTask;
import scheduler.TaskScheduler;

/**
 * This class keeps track of DNS and HTTP health and of the free disk space.
 *
 */
public class SpeedWatcher implements ScheduledTask
{
  /**
   * Created on the first getInstance call, and creating it registers it with the task scheduler.
   */
  private static SpeedWatcher instance = null;

  // Time taken by the last DNS lookup test, in milliseconds
  private volatile long dnsLookupSpeed;

  // Time taken by the last HTTP fetch test, in milliseconds
  private volatile long httpFetchSpeed;

  // DNS & HTTP
  private volatile boolean dnsFine, httpClientFine;

  /**
   * This member variable controls how often the scheduler checks for disk space
   */
  private volatile long lastCheckTime;


  /**
   * @return SpeedWatcher
   */
  public static synchronized SpeedWatcher getInstance()
  {
    if ( instance == null )
      instance = new SpeedWatcher();

    return instance;
  }

  private SpeedWatcher()
  {
    TaskScheduler.getInstance().register( this );
    dnsLookupSpeed = 0;
    httpFetchSpeed = 0;
  }

  /**
   * If there is too little disk space, send out alerts
   * @param path
   * @param pathDescription
   */
  private boolean checkDiskSpace( File path, String pathDescription )
  {
    // getFreeSpace returns 0 when the path names no partition, and the 1000-byte floor below then
    // skips the alert.
    long spaceLeft = path.getFreeSpace();

    // Values of 1000 bytes or less are not treated as low disk space
    long freeDiskThreshold = AppConfig.getInstance().getFreeDiskThreshold() * 1024L * 1024;
    // The configured threshold is in megabytes: a setting of 500 gives 524,288,000 bytes.
    if ( spaceLeft > 1000 && spaceLeft < freeDiskThreshold )
    {
      // Time to send alerts
      AdminAlerter adminAlerter = new AdminAlerter();
      String nLine = "\r\n";
      String subject = "You are running out of disk space on " + path;
      String body = AdminAlerter.getAlertHeader() + "You are running out of disk space. Details:" + nLine + nLine +
      "Machine name: " + HostNameResolver.getMachineName( false ) + nLine + "Path: " + path.getAbsolutePath() +
      nLine + "Space left: " + CommonUtils.formatFileSize( spaceLeft );
      AdminAlerter.sendAlert( subject, body, false );
      // Returning true tells the caller an alert went out, so the remaining paths are skipped this
      // round.
      return true;
    }
    return false;
  }

  public long getDnsLookupSpeed()
  {
    return dnsLookupSpeed;
  }

  public String getDnsServer()
  {
    return DnsLookup.getDnsServer();
  }

  public long getHttpFetchSpeed()
  {
    return httpFetchSpeed;
  }

  @Override
  public String getScheduledTaskName()
  {
    return "Ensures that all processes are running at optimal speed";
  }

  public boolean isDnsFastEnough()
  {
    // Limits are in milliseconds: a DNS test counts as fast up to 14,999 ms, and HTTP below 20,000
    // ms.
    if ( dnsLookupSpeed < 15000 )
      return true;
    return false;
  }

  public boolean isDnsFine()
  {
    return dnsFine;
  }

  public boolean isEveryThingOk()
  {
    // Both tests must have succeeded and both timings must be under their limits. The flags start
    // false, so this is false before the first run.
    if ( !dnsFine || !httpClientFine )
      return false;

    if (! isDnsFastEnough() ) return false;
    if (! isHttpFastEnough() ) return false;
    return true;
  }

  public boolean isHttpClientFine()
  {
    return httpClientFine;
  }

  public boolean isHttpFastEnough()
  {
    if ( httpFetchSpeed < 20000 )
      return true;
    return false;
  }

  /**
   * Spawns a new thread, tests HTTP and DNS speed then updates member variables
   *
   *
   * @param forceRun if true, do nothing
   */
  @Override
  public void runScheduledTask( boolean forceRun )
  {
    // A forced run is ignored; only regular scheduler calls start the tests.
    if ( forceRun ) return;

    // The tests run on a new thread for each call, so slow DNS or HTTP does not hold up the
    // scheduler's caller.
    Runnable r = new Runnable(){
      @Override
      public final void run()
      {
        /**
         ** Test for DNS. This sets: dnsLookupSpeed, dnsFine
         **/
        long lookupStartTime = System.currentTimeMillis();

        String domainThatHasLotOfARecords = "google.com";
        String[] domainThatHasLotOfMXRecords = {"A"};
        List<String> lookupResultWithAllIPs = DnsLookup.getInstance().lookup( "", domainThatHasLotOfARecords, domainThatHasLotOfMXRecords, false );

        // Analyze the result
        for ( int i =0; i < lookupResultWithAllIPs.size(); i++ )
        {
          // The first valid IP sets dnsFine and stops the loop. An empty result, or one with no
          // markers and no valid IP, leaves dnsFine at its previous value.
          if ( lookupResultWithAllIPs.get( i ).equals("ERROR") || lookupResultWithAllIPs.get( i ).equals("NOTFOUND"))
          {
            dnsFine = false;
          }
          else
          {
            if ( CommonUtils.isValidIP( lookupResultWithAllIPs.get( i ) ) )
            {
              dnsFine = true;
              break;
            }
          }
        }
        // The timing covers the whole lookup call, failures included.
        dnsLookupSpeed = System.currentTimeMillis() - lookupStartTime;


        /**
         ** Test for HTTP, see if we are able to get a response
         */
        String url = "http://www.google.com";

        lookupStartTime = System.currentTimeMillis();
        String content = ContentFetcher.fetchUrl( url );
        // Missing or blank content counts as failure, however fast it came back.
        if ( content == null || content.trim().length() == 0 )
          httpClientFine = false;
        else
          httpClientFine = true;
        httpFetchSpeed = System.currentTimeMillis() - lookupStartTime;


        /*
         * Check for disk shortage - This check is performed at most once every hour
         */
        synchronized ( SpeedWatcher.this ) {
        if ( lastCheckTime <= System.currentTimeMillis()- ( 1000*60*60)) // Once every hour
        {
          // lastCheckTime starts at 0, so the first run checks at once; after that the interval is
          // 3,600,000 ms.
          lastCheckTime = System.currentTimeMillis();

          // Check repository
          File repositoryPath = new File( RepositoryLocator.getRepositoryPath( 1 ) );
          // Paths are checked in order, stopping at the first low one, so each hourly check sends
          // at most one alert.
          if ( ! checkDiskSpace( repositoryPath, "message repository" ))
          {
            // If that is OK, check installation directory
            File installationPath = new File( AppConfig.getConfigPath() );
            if ( ! checkDiskSpace( installationPath, "Installation directory" ))
            {
              // If that is OK, check the temp directory
              File tempPath = new File( System.getProperty( "java.io.tmpdir" ));
              checkDiskSpace( tempPath, "Temporary directory" );
            }
          }
        }
        }
      }
    };

    // Spawn thread and execute actions in the new thread
    Thread thread = new Thread( r );
    thread.start();
  }
}
