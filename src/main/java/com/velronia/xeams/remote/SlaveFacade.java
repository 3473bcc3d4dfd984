/*
 * Slave side of the RMI cluster link: a lazily created singleton that registers with the master,
 * answers the master's callbacks and forwards local data to it. Creating the instance starts a
 * SlaveMasterConnector thread through watchForMaster when clustering is on and this node is not
 * the master. That thread calls connectToMasterIfEnabled, which probes the master's web port and
 * then calls registerWithMaster to export this object, look up the master, obtain a slave ID and
 * request Bayesian data per profile. The masterAlive, masterFacade and slaveId fields are shared
 * with that thread. The outbound send methods return false without calling the master while
 * masterAlive is false.
 */
package com.velronia.xeams.remote;

import com.velronia.commons.exception.NotYetImplementedException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.Queue;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.connector.ProfileSelector;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.MessageFileCacheManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

/**
 * Contacts master periodically with ping.
 * 
 */
public class SlaveFacade implements RemoteSlaveFacade {
  /**
   * Upper bound on how many queued file holders one flushQueues call sends; the rest wait for a
   * later ping cycle.
   */
  protected static final int CACHE_FLUSH_BUFFER = 100;
  
  protected int slaveId;

  /**
   * masterAlive is set by registration and cleared by the connector thread on a failed or rejected
   * ping; outbound methods check it before any remote call.
   */
  protected boolean masterAlive, initialMessageCacheSent;
  protected long serverRunningSince, lastContactTime;

  /**
   * Incremented by the connector on each failed ping and reset to zero on a successful one.
   */
  protected int totalFailureCount;
  protected boolean terminated;

  /**
   * Created on the first getInstance call; the constructor itself starts the watcher thread.
   */
  protected static SlaveFacade singleton = null;
  protected RemoteMasterFacade masterFacade = null;

  /**
   * Holds MessageFileHolder objects pushed by sendSavedFileName until flushQueues sends them to
   * the master.
   */
  protected Queue cachedFiles;

  private SlaveFacade() {
    cachedFiles = new Queue();
    terminated = false;
    serverRunningSince = System.currentTimeMillis();
    masterAlive = false;
    totalFailureCount = 0;
    // Runs last, so the fields above are set before the connector thread starts and reads them.
    watchForMaster();
  }

  public void alterProfile(ProfileSelectorHolder profileSelectorHolder) {
    ProfileSelector.getInstance().add(profileSelectorHolder);
  }

  /**
   * Tries to register itself as a slave with master server. If an error occurs,
   * check logs for details.
   * 
   * @return true if registered successfully, false otherwise.
   */
  private boolean registerWithMaster() {
    try {
      // Exports a Slave facade on this slave to serve as a call back for master.
      try {
        // An export failure is only logged, so lookup and registration still proceed.
        UnicastRemoteObject.exportObject(this, AppConfig.getInstance().getRmiSlavePort());
      } catch (RemoteException e1) {
        LoggingFW.log(Level.WARN_INT, this, e1.getMessage());
      }

      new StringBuilder("//").append(AppConfig.getInstance().getRmiBindingHost()).append(":").append(
              AppConfig.getInstance().getRmiLookupPort()).toString();
      // The master is found through the RMI bind string that MasterFacade supplies; the stub
      // returned here is used for every later remote call.
      masterFacade = (RemoteMasterFacade) Naming.lookup(MasterFacade.getRMIBindString());

      // The master returns the ID that this slave passes with later calls such as ping,
      // addCachedFileHolder and updateBayesian.
      this.slaveId = masterFacade.registerSlave(this);

      LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Successfully registered as slave in the cluster. IP of Master = ").append(
              AppConfig.getInstance().getRmiBindingHost()).append(". Slave ID = ").append(this.slaveId).toString());

      // Ask for the profiles and update
      int allProfileIDs[];
      if ((allProfileIDs = ProfileSelector.getInstance().getAllProfileId()) != null) {
        LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Total profiles = ").append(allProfileIDs.length).toString());
        for (int i = 0; i < allProfileIDs.length; i++) {
          // Each profile ID other than 99 and 0 triggers one full Bayesian download request; for
          // IDs {0, 1, 5, 99}, only 1 and 5 are requested.
          if (allProfileIDs[i] != 99 && allProfileIDs[i] != 0) { // Exclude profile id 99 and 0
            LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Requesting master for profile id ").append(allProfileIDs[i]).toString());
            masterFacade.requestFullBayesianDownload(slaveId, allProfileIDs[i]);
          }
        }
      } else {
        // When the profile selector returns null, only profile 1 is requested.
        LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Requesting master for profile id ").append(1).toString());
        masterFacade.requestFullBayesianDownload(slaveId, 1);
      }

      // masterAlive is set only after every request above succeeds; a RemoteException from any of
      // them leaves it false, so the connector retries registration on its next cycle.
      initialMessageCacheSent = false;
      masterAlive = true;

      return true;
    } catch (RemoteException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage());
    } catch (MalformedURLException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    } catch (NotBoundException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }

    return false;
  }

  /**
   * Returns the decompressed profile text from the master, or an empty string when not yet
   * connected, when the master returns null, or when the call or decompression fails.
   */
  public String fetchProfileFromMaster(int profileID) {
    if (masterFacade == null) {
      return "";
    }

    try {
      byte[] compressedProfile;
      if ((compressedProfile = masterFacade.pullProfile(profileID)) != null) {
        try {
          return (String) TGlob.decompress(compressedProfile);
        } catch (ClassNotFoundException e1) {
          LoggingFW.log(Level.ERROR_INT, this, e1.getMessage(), e1);
        } catch (IOException e1) {
          LoggingFW.log(Level.ERROR_INT, this, e1.getMessage(), e1);
        }
      }
    } catch (RemoteException e) {
      LoggingFW.log(Level.ERROR_INT, this, new StringBuilder("Unable to fetch profile from master server. ").append(e.getMessage()).toString(), e);
    }

    return "";
  }

  /**
   * Flushes queues including CachedMessageFile name to the master Server.
   */
  protected void flushQueues() {
    // Does nothing when the queue is empty or the master is not known to be alive, so items stay
    // queued across outages.
    if (!cachedFiles.isEmpty() && masterAlive) {
      int flushCount;
      // Sends up to CACHE_FLUSH_BUFFER holders; with 30 queued, the loop sends all 30 and breaks
      // on the empty check with flushCount at 29.
      for (flushCount = 0; flushCount < CACHE_FLUSH_BUFFER; flushCount++) {
        MessageFileHolder fileHolder = (MessageFileHolder) cachedFiles.pop();

        try {
          masterFacade.addCachedFileHolder(slaveId, fileHolder);
        } catch (RemoteException e) {
          LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
          // A holder whose send failed is put back on the queue and the batch stops, so it is
          // retried on a later flush.
          cachedFiles.push(fileHolder);
          break;
        }

        if (cachedFiles.isEmpty())
          break;
      }

      // flushCount reaches the limit only when all 100 iterations ran without a break, meaning
      // items remained after the hundredth send; exactly 100 queued breaks at 99 and logs nothing.
      if (flushCount >= CACHE_FLUSH_BUFFER) {
        LoggingFW.log(Level.WARN_INT, this,
                new StringBuilder("Outbound queue for CachedMessageFile name is bigger than buffer size, which is set to ").append(CACHE_FLUSH_BUFFER).append(
                        ". Messages in queue are ").append(cachedFiles.size()).toString());
      }
    }
  }

  /**
   * Gets called from Master server does not need to look into ProfileSelector
   * 
   * @param fileName name of the message file
   * @param folderType type of the message folder the file is in
   * @return contents of the file, or null if it cannot be read
   */
  public byte[] getFileContent(String fileName, int folderType) {
    LoggingFW.log(Level.DEBUG_INT, this, new StringBuilder("Getting contents for ").append(fileName).toString());

    // The folder is chosen from the folder type plus a date parsed from the file name, then the
    // name is appended to it.
    String date = MessageFileHolder.parseFileDate(fileName);
    try {
      String folder = new StringBuilder(String.valueOf(RulesProfile.getFolderName(folderType, date))).append(TGlob.FILE_SEP).toString();
      String fullPath = new StringBuilder(folder).append(fileName).toString();
      // Names whose canonical path falls outside the folder are refused with null; a name such as
      // ../other.msg resolves into the parent folder and is refused.
      if (!isInsideFolder(folder, fullPath)) {
        LoggingFW.log(Level.WARN_INT, this, new StringBuilder("Requested file is outside the message folder: ").append(fileName).toString());
        return null;
      }
      return TGlob.readFileToBytes(fullPath);
    } catch (FileNotFoundException e) {

    } catch (IOException e) {
    }

    // Missing files and read errors, including failures while building canonical paths, all end
    // here as null.
    return null;
  }

  /**
   * Appending the separator to the base keeps a sibling such as /data/inbox2 from matching
   * /data/inbox, and the length check requires the target to be longer than the base.
   */
  private static boolean isInsideFolder(String folder, String fullPath) throws IOException {
    String base = new File(folder).getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    String target = new File(fullPath).getCanonicalPath();
    return target.startsWith(base) && target.length() > base.length();
  }

  /**
   * Returns slave ID.
   * 
   * @return Returns slave ID.
   */
  public int getId() {
    return this.slaveId;
  }

  /**
   * Creates and returns a singleton instance of SlaveFacade.
   */
  public static SlaveFacade getInstance() {
    if (singleton == null)
      singleton = new SlaveFacade();

    return singleton;
  }

  /**
   * Returns timestamp for last contact time in milliseconds, the one used in
   * System.currentTimeMillis()..
   * 
   * @return milliseconds, as used in System.currentTimeMillis()
   */
  public long getLastContactTime() {
    return this.lastContactTime;
  }

  public java.lang.String getName() {
    return HostInfo.getFirstLocalIP();
  }

  public boolean isMasterAlive() {
    return masterAlive;
  }

  static public void main(String[] args) {
    SlaveFacade.getInstance();

    // Keeps the process running until x is entered at the prompt, which exits the JVM.
    while (true) {
      if (TGlob.prompt("Print x to exit:", "").equals("x"))
        System.exit(0);
    }
  }

  public boolean moveFile(int ruleID, String fileName, int fromFolderType, int toFolderType) {
    throw new NotYetImplementedException("Method is not implemented yet");
  }

  public void removeProfile(int profileID) {
    if (ProfileSelector.getInstance().removeProfile(profileID)) {
      LoggingFW.log(Level.INFO_INT, this, new StringBuilder("A profile with profile id = ").append(profileID).append(" was successfully removed").toString());
    } else {
      LoggingFW.log(Level.WARN_INT, this,
              new StringBuilder("Master server asked to remove profile ID ").append(profileID).append(
                      " but this profile was not found locally and hence could not remove it.").toString());
    }
  }

  /**
   * Asks the local message file cache manager to send its file cache to master.
   */
  public boolean requestFileCache() {
    return MessageFileCacheManager.getInstance().sendFileCacheToMaster();
  }

  public boolean sendBayesianUpdate(int ruleID, boolean isSpam, String fileNameOfBayesianData) {
    if (!masterAlive)
      return false;

    try {
      LoggingFW.log(Level.DEBUG_INT, this, "Sending a request to master to update its bayesian");

      masterFacade.updateBayesian(slaveId, ruleID, isSpam, fileNameOfBayesianData);
      return true;
    } catch (RemoteException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }

    return false;
  }

  /**
   * All three lists are serialized before the remote call; a serialization failure or a
   * RemoteException, which is an IOException, returns false.
   */
  public boolean sendInitialMessageCacheToServer(List spamMessages, List hamMessages, List messageFileHolders, int ruleID) {
    if (!masterAlive)
      return false;

    try {
      masterFacade.sendInitialMessageCache(slaveId, TGlob.serializeObjectToBytes(true, spamMessages), TGlob.serializeObjectToBytes(true, hamMessages),
              TGlob.serializeObjectToBytes(true, messageFileHolders), ruleID);
      return true;
    } catch (IOException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }

    return false;
  }

  public boolean sendReportCollector(int ruleID, ReportCollector collector) {
    if (!masterAlive)
      return false;

    try {
      masterFacade.mergeReportCollector(slaveId, ruleID, collector);
      return true;
    } catch (RemoteException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }

    return false;
  }

  /**
   * Queues the given MessageFileHolder; it is sent to master when the queues
   * are flushed.
   * 
   * @param fileHolder holder to queue
   */
  public void sendSavedFileName(MessageFileHolder fileHolder) {
    // Only queues the holder; nothing is sent until the connector's next successful ping triggers
    // flushQueues.
    cachedFiles.push(fileHolder);
  }

  public void terminateSlave() {
    // terminated is set first so the connector loop stops even when the master is not alive or the
    // notification fails.
    terminated = true;

    if (masterAlive) {
      try {
        LoggingFW.log(Level.INFO_INT, this, "Notifying master server about termination.");
        masterFacade.terminateSlave(slaveId);
      } catch (RemoteException e) {
        LoggingFW.log(Level.WARN_INT, this, new StringBuilder("Unable to send message to master to terminate. ").append(e.getMessage()).toString());
      }
    }
  }

  /**
   * Checks whether master is alive and, if so, registers with it.
   * 
   * @return true if registered with master or if this is not a slave, false otherwise
   */
  final boolean connectToMasterIfEnabled() {
    // Return a dummy true if clustering is not enabled
    if (!AppConfig.getInstance().isClusteringEnabled() || AppConfig.getInstance().isClusterMaster())
      return true;

    String url = new StringBuilder("http://").append(AppConfig.getInstance().getRmiBindingHost()).append(":").append(
            AppConfig.getInstance().getWebServerPort()).append("/IsAlive.jsp").toString();
    try {
      String reply;
      if ((reply = TGlob.fetchUrl(url)) != null) {
        // Registration happens only when the fetched page contains the marker text past its first
        // character; a null reply or a VelroniaException returns false.
        if (reply.indexOf("Server is alive") > 0) {
          return registerWithMaster();
        }
      }
    } catch (VelroniaException e) {

    }

    return false;
  }

  public void updateBayesianDatabase(byte[] matrixBytes, int ruleID, boolean isSpam, int totalWords, int totalUniqueWords, boolean forceUpdate) {
    try {
      // The pattern passed with the bytes is in ObjectInputFilter syntax: it names WordList,
      // HashMap, Map entries and java.lang classes, and ends with !* for any other class.
      WordList incomingWordList = (WordList) TGlob.deserializeObjectFromBytes(true, matrixBytes,
          "com.velronia.xeams.rulesengine.bayesian.WordList;java.util.HashMap;java.util.Map$Entry;java.lang.*;!*");

      // The incoming list is merged into the local spam or ham list chosen by isSpam, with the
      // counts and the forceUpdate flag passed through to merge.
      if (isSpam) {
        LoggingFW.log(Level.DEBUG_INT, this, new StringBuilder("Received message from master to update spamList for profile ").append(ruleID).toString());
        REProfileManager.getInstance().getProfile(ruleID).getBayesianManager().getSpamList().merge(incomingWordList, totalWords, totalUniqueWords, forceUpdate);
      } else {
        LoggingFW.log(Level.DEBUG_INT, this, new StringBuilder("Received message from master to update hamList for profile ").append(ruleID).toString());
        REProfileManager.getInstance().getProfile(ruleID).getBayesianManager().getHamList().merge(incomingWordList, totalWords, totalUniqueWords, forceUpdate);
      }

    } catch (ClassNotFoundException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    } catch (IOException e) {
      LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
    }
  }

  public void updateProfile(byte[] data, int ruleID) {
    LoggingFW.log(Level.DEBUG_INT, this, new StringBuilder("Message received from server. Lenght = ").append(data.length).toString());

    String profileXml;
    try {
      profileXml = (String) TGlob.decompress(data);
      RulesDataHolder profileDataHolder = new RulesDataHolder(ruleID);
      // Profile text that the holder cannot parse is dropped without logging.
      if (!profileDataHolder.readFromString(profileXml))
        return;

      // Only a positive profile ID replaces the data holder on the local profile; zero or a
      // negative ID is logged as an error.
      if (profileDataHolder.getProfileId() > 0) {
        RulesProfile profile = REProfileManager.getInstance().getProfile(profileDataHolder.getProfileId());
        profile.setDataHolder(profileDataHolder);

        LoggingFW.log(Level.DEBUG_INT, this, new StringBuilder("Received a message from master to update profile. Id = ").append(profileDataHolder.getProfileId()).toString());
      } else {
        LoggingFW.log(Level.ERROR_INT, this, new StringBuilder("Unable to read data from Master. The profile ID is ").append(profileDataHolder.getProfileId()).toString());
      }
    } catch (ClassNotFoundException e1) {
      LoggingFW.log(Level.ERROR_INT, this, e1.getMessage(), e1);
    } catch (IOException e1) {
      LoggingFW.log(Level.ERROR_INT, this, e1.getMessage(), e1);
    }
  }

  /**
   * Starts a thread which will attempt to connect with master server. This
   * should be started only once. It will contact master server at every 10
   * seconds and ping it. In case it is down, it will keep on trying until it
   * comes back up.
   */
  public void watchForMaster() {
    // On a master or a non-clustered node, no watcher thread is started, so masterAlive stays
    // false and every send method returns false.
    if (!AppConfig.getInstance().isClusteringEnabled() || AppConfig.getInstance().isClusterMaster()) {
      LoggingFW.log(Level.DEBUG_INT, this, "No need to look for master server as clustering is not enabled or this is not a slave.");
      return;
    }

    SlaveMasterConnector connector = new SlaveMasterConnector(this);
    Thread t = new Thread(connector);
    t.start();
  }
}
