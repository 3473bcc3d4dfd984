/*
 * Gathers static helpers for the web pages into one class: each method forwards to a singleton, a
 * utility class or product info, and mostly returns that result unchanged. No state is kept here.
 * The few methods with their own logic turn a bad date or an uninitialised country lookup into
 * fixed fallbacks, copy scheduler and search queue figures into beans, or flip the scheduler's
 * suspended flag. Country and speed results depend on whether those services have been initialised
 * or have run.
 */
package com.velronia.xeams.bean;

import search.SearchQueueManager;

import profile.BuildInfo;
import profile.MessageCleaner;
import app.profile.ProductInfo;

import com.velronia.commons.contract.CacheContract;
import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.util.net.LocalDnsResolver;
import com.velronia.commons.util.net.imap.server.ImapServer;
import com.velronia.xeams.mailinglist.MailingListManager;
import com.velronia.xeams.rulesengine.RblServer;
import com.velronia.xeams.spf.SpfManager;
import com.velronia.xeams.users.User;

import app.common.CacheManager;
import app.common.CommonUtils;
import common.FileTailer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import formatter.TableRowFormatter;

import geo.IpCountryLookup;

import pop3.Pop3Server;

import staging.StagingConfig;
import staging.StagingServer;

import scheduler.TaskScheduler;

import com.velronia.xeams.connector.ConnectorRegistry;
import com.velronia.xeams.connector.SmtpProxyManager;

public class ResourceBean
{
  /**
   * Access levels, ascending from not logged in (-1) to super user (50); nothing inside this class
   * refers to them.
   */
  public static final int AL_NOT_LOGGED_IN = -1;
  public static final int AL_REGULAR_USER = 10;
  public static final int AL_ADMIN_USER=20;
  public static final int AL_SUPER_USER=50;

  /**
   * Factory method for creating RBLServerBean.
   * @return RBLServerBean
   */
  public static RBLServerBean createDummyRBLServerBean()
  {
    // RblServer serves as the RBLServerBean implementation, and a new instance is returned on
    // every call.
    return new RblServer();
  }

  public static Date dateStrToDate( String pollTime )
  {
    // A date string that CommonUtils rejects yields null instead of an exception, so callers must
    // check for null.
    try {
      return CommonUtils.dateStrToDate(pollTime);
    } catch (InvalidInputException e) {
      return null;
    }
  }

  /**
   * Returns the tail of the given file
   * @param f
   * @param tailLength
   * @param hilightText
   * @return String
   */
  public static String displayFileTail( String f, int tailLength, String hilightText )
  {
    FileTailer ft = new FileTailer(f);

    return ft.getTail( tailLength, hilightText, true, null);
  }

  public static String fixHtmlString( String str )
  {
    return CommonUtils.fixHtmlString( str );
  }

  public static void flushSearchQueue()
  {
    // Runs the search queue manager's scheduled task right away, outside the scheduler's timing,
    // passing false as its flag.
    SearchQueueManager.getInstance().runScheduledTask( false );
  }

  public static String formatDate( long dt )
  {
    return CommonUtils.formatDate( dt );
  }

  public static String formatDateOnly( long dt )
  {
    return CommonUtils.formatDateOnly( dt );
  }

  public static String formatLineToTableRow4ID( String str )
  {
    return TableRowFormatter.getInstance().formatLine( str );
  }

  public static String generateHTMLSelectOptionsForReportTimes(String selectedTime)
  {
    // A new User is created on every call only to reach its option-building method.
    User user = new User();
    return user.generateHTMLSelectOptionsForReportTimes( selectedTime );
  }

  public static List<CacheContract> getAllCacheContracts()
  {
    return CacheManager.getInstance().getCacheContracts();
  }

  public static String getCompany()
  {
    return ProductInfo.getCompany();
  }

  public static String getCompanyWebAddress()
  {
    return ProductInfo.getCompanyWebAddress();
  }

  public static String getCountryNameFromIP(String ipAddress)
  {
    // Without an initialised country lookup, the result is the fixed text Unknown and
    // IpCountryLookup is not called.
    if ( IpCountryLookup.isInitialized() )
      return IpCountryLookup.getInstance().getCountryName( ipAddress );

    return "Unknown";
  }

  public static String getCountryNamesForIPLookup()
  {
    // Unlike getCountryNameFromIP, this calls IpCountryLookup without first checking
    // isInitialized, and passes an empty string as its argument.
    return IpCountryLookup.getInstance().getCountryNames( "" );
  }

  public static int getCurrentBuildNumber()
  {
    return BuildInfo.BUILD_NUMBER;
  }

  public static String getDomain()
  {
    return ProductInfo.getDomain();
  }

  public static String getFirstIP()
  {
    return HostNameResolver.getFirstIP();
  }

  public static String getImagePath()
  {
    return ProductInfo.getImagePath();
  }

  public static String getImageURL()
  {
    return ProductInfo.getImageURL();
  }

  public static int getImapServerStatus()
  {
    return ImapServer.getInstance().getStatus();
  }

  public static String getMajorVersionNumber()
  {
    return "5.3";
  }

  public static String getMemoryAllocated()
  {
    return CommonUtils.getMemoryAllocated();
  }

  public static String getMemoryMax()
  {
    return CommonUtils.getMemoryMax();
  }

  public static List<? extends MailingListBean> getMailList()
  {
    // The manager's list is returned under the bean element type without copying, so callers get
    // the same list object.
    List beanList = MailingListManager.getInstance().getMailingLists();
    return beanList;
  }

  public static int getPop3ServerStatus()
  {
    return Pop3Server.getInstance().getStatus();
  }

  public static String getProductName()
  {
    return ProductInfo.getProductName();
  }

  public static int getProfileId( String userName )
  {
    return ConnectorRegistry.getInstance().getProfileId(userName);
  }

  public static String getResourceURL()
  {
    return ProductInfo.getResourceURL();
  }

  public static ScheduledTaskInfoBean getSchedulerInfoBean()
  {
    // Copies the scheduler's figures into a new bean. Timestamps are formatted with
    // CommonUtils.formatDate, while the maximum run time and the last run's total become plain
    // number strings through concatenation. Each value comes from its own TaskScheduler call, so
    // the bean is filled field by field rather than from one snapshot.
    ScheduledTaskInfoBean bean = new ScheduledTaskInfoBean();
    bean.setLastRanAt( CommonUtils.formatDate( TaskScheduler.getInstance().getLastRunTime()) );
    bean.setMaxRunOccurredAt( CommonUtils.formatDate( TaskScheduler.getInstance().getMaxRunOccurredAt() ));
    bean.setMaxRunTime( TaskScheduler.getInstance().getMaxRunTime()+ "" );
    bean.setNextRunTime( CommonUtils.formatDate( TaskScheduler.getInstance().getNextRunTime() ));
    bean.setStatusStr( TaskScheduler.getInstance().getStatusStr() );
    bean.setTaskNames( TaskScheduler.getInstance().getTaskNames() );
    bean.setTotalTimeForLastRun( TaskScheduler.getInstance().getTotalTimeForLastRun() + "" );
    return bean;
  }

  public static List<NameValuePair> getSearchQueue()
  {
    // Builds one pair per queued user, with the user as the name and that user's pending count as
    // a string value. Each count is asked for separately. An empty queue gives an empty list.
    List<String> l = SearchQueueManager.getInstance().getQueuedUsers();
    List<NameValuePair> beanList = new ArrayList<NameValuePair>();
    for ( String str : l ) {
      beanList.add( new NameValuePair( str, SearchQueueManager.getInstance().getPendingCount( str ) + "" ));
    }
    return beanList;
  }

  public static int getSmtpProxyStatus()
  {
    return SmtpProxyManager.getInstance().getStatus();
  }

  public static String getStagingServerBindingIP()
  {
    return StagingConfig.getInstance().getBindingIP();
  }

  public static String[] getSpfTrustedDomains()
  {
    return SpfManager.getInstance().getTrustedDomains();
  }


  public static int getStagingServerPort()
  {
    return StagingConfig.getInstance().getPort();
  }

  public static int getStagingServerPort2()
  {
    return StagingConfig.getInstance().getPort2();
  }

  public static int getStagingServerStatus()
  {
    return StagingServer.getInstance().getStatus();
  }

  public static String getSupportEmail()
  {
    return ProductInfo.getSupportEmail();
  }


  public static boolean isIP2CountryInitialized()
  {
    return IpCountryLookup.isInitialized();
  }

  public static boolean isScheduledTaskSuspended()
  {
    return TaskScheduler.getInstance().isSuspended();
  }

  public static boolean isSpeedOk()
  {
    // True only when SpeedWatcher's last test found both DNS and HTTP working, DNS took under
    // 15000 ms and HTTP took under 20000 ms. Before any test has run, both flags are false, so
    // this returns false.
    return SpeedWatcher.getInstance().isEveryThingOk();
  }

  public static String printAvailableIPOptions(String selectedIP)
  {
    return HostNameResolver.printAvailableIPOptions( selectedIP );
  }

  /**
   * Resolves a host name for the given IP address using the local DNS resolver.
   *
   * @param ip IP address to resolve in xxx.xxx.xxx.xxx format
   * @return the resolved name
   */
  public static String resolveNameFromLocalDNS( String ip )
  {
    return LocalDnsResolver.getInstance().resolveName(ip);
  }

  public static void runMessageCleanup(int deletedDaysToKeep, int possibleDaysToKeep)
  {
    MessageCleaner.getInstance().runCleanup(deletedDaysToKeep, possibleDaysToKeep);
  }

  public static void runScheduledTasks()
  {
    TaskScheduler.getInstance().runTasks();
  }

  public static void toggleScheduledTaskSuspension()
  {
    // Reads the current suspended flag and stores its negation, so each call switches between
    // suspended and running.
    TaskScheduler.getInstance().setSuspended( ! TaskScheduler.getInstance().isSuspended() );
  }
}
