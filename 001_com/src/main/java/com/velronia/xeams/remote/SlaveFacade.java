package com.velronia.xeams.remote;

import core.FileCacheManager;
import app.profile.ProductInfo;

import com.velronia.commons.exception.NotYetImplementedException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.connector.ConnectorRegistry;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.Profile;
import com.velronia.xeams.rulesengine.ProfileEngine;
import com.velronia.xeams.webfront.EngineStatusHolder;

import common.SyncQueue;
import app.common.CommonUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

/**
 * SlaveFacade implements the remote facade interface that is implemented by
 * the Slave Server.
 */
public class SlaveFacade implements RemoteSlaveFacade {
	protected static final int CACHE_FLUSH_BUFFER = 100;
	protected int slaveId;
	protected boolean masterAlive;
	protected RemoteMasterFacade masterFacade = null;
	protected static SlaveFacade singleton = null;
	protected int totalFailureCount;
	protected SyncQueue cachedFiles = new SyncQueue<>();
	@SuppressWarnings("unused")
	protected boolean initialMessageCacheSent;
	@SuppressWarnings("unused")
	protected long serverRunningSince = System.currentTimeMillis();
	protected volatile boolean terminated = false;
	protected long lastContactTime;

	/**
     * Constructor
     */
    private SlaveFacade(){
    	masterAlive  	= false;
    	totalFailureCount  = 0;
    	watchForMaster();
    }
    /**
     * This method applies a profile selector change received from the master
     */
    public void alterProfile (ProfileSelectorHolder psh){
    	ConnectorRegistry.getInstance().applyProfileSelector(psh);
    }
    /**
     * This method attempts to connect to the server
     */
    private boolean registerWithMaster(){
        try {
			try {
				UnicastRemoteObject.exportObject(this, AppConfig.getInstance().getRmiSlavePort());
			} catch (RemoteException e){
				LoggingFW.log(30000, this, e.getMessage());
			}

			new StringBuilder("//").append(AppConfig.getInstance().getRmiBindingHost()).append(":").append(AppConfig.getInstance().getRmiLookupPort()).toString();
        	masterFacade = (RemoteMasterFacade) Naming.lookup(MasterFacade.getRMIBindString());
        	slaveId		 = masterFacade.registerSlave(this);
    		LoggingFW.log(20000, this, new StringBuilder("Successfully registered as slave in the cluster. IP of Master = ").append(AppConfig.getInstance().getRmiBindingHost()).append(". Slave ID = ").append(slaveId).toString() );
    		// Request for bayesian list
    		int[] ids;
    		if ((ids = ConnectorRegistry.getInstance().getProfileIds()) == null){
    			LoggingFW.log(20000, this, "Requesting master for profile id 1");
    			masterFacade.requestFullBayesianDownload(slaveId, 1);
    		} else {
    			LoggingFW.log(20000, this, new StringBuilder("Total profiles = ").append(ids.length).toString());
    			for (int i=0; i<ids.length; i++){
    				if (ids[i] == 99 || ids[i] == 0){
    					continue;
    				}
            		LoggingFW.log(20000, this, new StringBuilder("Requesting master for profile id ").append(ids[i]).toString());
    				masterFacade.requestFullBayesianDownload(slaveId, ids[i]);
    			}
    		}
    		initialMessageCacheSent = false;
    		masterAlive				= true;
        	return true;
		} catch (RemoteException e) {
            LoggingFW.log(40000, this, e.getMessage());
		} catch (MalformedURLException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (NotBoundException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
		}

		return false;
    }
    /**
     * This method fetches the given profile from the master server
     */
    public String fetchProfileFromMaster(int profileId){
    	if (masterFacade == null){
    		return "";
    	}
    	try {
			byte [] data = masterFacade.pullProfile(profileId);
			if (data == null){
				return "";
			}
			try {
				return (String) CommonUtils.decompress(data);
			} catch (ClassNotFoundException e) {
	            LoggingFW.log(40000, this, e.getMessage(), e );
	            return "";
			} catch (IOException e) {
	            LoggingFW.log(40000, this, e.getMessage(), e );
	            return "";
			}
		} catch (RemoteException e) {
            LoggingFW.log(40000, this, new StringBuilder("Unable to fetch profile from master server. ").append(e.getMessage()).toString(), e );
		}
    	return "";
    }
    /**
     * Sends up to CACHE_FLUSH_BUFFER queued file holders to the master
     */
    protected void flushQueues(){
    	if (cachedFiles.isEmpty() || !masterAlive){
    		return;
    	}
    	MessageFileHolder _mfh;
    	int n = 0;
    	for (; n<CACHE_FLUSH_BUFFER;n++){
    		_mfh =  (MessageFileHolder) cachedFiles.dequeue();
    		try {
				masterFacade.addCachedFileHolder(slaveId, _mfh);
			} catch (RemoteException e) {
	            LoggingFW.log(40000, this, e.getMessage(), e );
	            cachedFiles.enqueue(_mfh);
	            break;
			}
    		if (cachedFiles.isEmpty()){
    			break;
    		}
    	}
    	if (n >= CACHE_FLUSH_BUFFER){
    		LoggingFW.log(30000, this, new StringBuilder("Outbound queue for CachedMessageFile name is bigger than buffer size, which is set to ").append(CACHE_FLUSH_BUFFER).append(". Messages in queue are ").append(cachedFiles.size()).toString());
    	}
    }
    /**
     * This method is called by the Remote Master Facade to ship the contents of a 
     * message file from the slave to the master
     */
    public byte [] getFileContent(String fileName, int profileId) {
    	LoggingFW.log(10000, this, new StringBuilder("Getting contents for ").append(fileName).toString());
    	
        // Parse the date out of the file name
        String fileDate = MessageFileHolder.parseFileDate( fileName);

		try {
			byte [] b = CommonUtils.readFileToBytes(ProfileEngine.getMessageFolder(profileId, fileDate) + CommonUtils.FILE_SEP + fileName);
			return b;
		} catch (FileNotFoundException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return null;
    }
    /**
     * This is part of RemoteFacade interface
     */
    public int getId() { return slaveId; }
    /**
     * This method returns the single instance, creating it on first use
     */
    public static SlaveFacade getInstance(){
    	if (singleton == null) singleton = new SlaveFacade();
    	return singleton;
    }
    /**
     * This method returns time when the machine was last contacted.
     */
    public long getLastContactTime() {
		return lastContactTime;
	}
    /**
     * This is part of RemoteFacade interface
     */
    public String getName() {
    	return HostNameResolver.getHostName();
    }
    /**
     * Returns true if the master server is considered alive
     */
    public boolean isMasterAlive(){
    	return masterAlive;
    }
    /**
     * Starts the slave and waits until "x" is entered
     */
    public static void main(String[] args) {
    	SlaveFacade.getInstance();
    	
    	while (true){
       		String  s = CommonUtils.prompt("Print x to exit:", "");
    		if (s.equals("x")){
    			System.exit(0);
    		}
    	}
    }
    /**
     * This is method is part of the RemoteFacade interface. This method is called on
     * a slave.
     */
    public boolean moveFile(int profileId, String fileName, int sourceFolder, int targetFolder) {
    	throw new NotYetImplementedException("Method is not implemented yet"); 
    }
    /**
     * This method removes a profile from the local cache.
     * 
     * @param profileId
     */
    public void removeProfile(int profileId) {
    	if (ConnectorRegistry.getInstance().removeProfile(profileId)){
    		LoggingFW.log(20000, this, new StringBuilder("A profile with profile id = ").append(profileId).append(" was successfully removed").toString() );
    	} else {
    		LoggingFW.log(30000, this, new StringBuilder("Master server asked to remove profile ID ").append(profileId).append(" but this profile was not found locally and hence could not remove it.").toString() );
    	}
	}
    /**
     * This method is called by the remote master server to request the
     * file cache from this slave.
     */
    public boolean requestFileCache() {
        return FileCacheManager.getInstance().requestFileCache();
    }
    /**
     * This method attempts to send a spam notification to a master server
     * 
     * @param isSpam
     * @param word
     * @return boolean true if the operation was a success
     */
    public boolean sendBayesianUpdate(int profileId, boolean isSpam, String word) {
    	if (!masterAlive) return false;
		try {
			LoggingFW.log(10000, this, "Sending a request to master to update its bayesian");
			masterFacade.updateBayesian(slaveId, profileId, isSpam, word);
			return true;
		} catch (RemoteException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		
		return false;
    }
    /**
     * This message sends the initial message cache to master
     * 
     * @param spamHolders
     * @param hamHolders
     * @param otherHolders
     * @param profileId
     */
    public boolean sendInitialMessageCacheToServer(List<MessageFileHolder> spamHolders, List<MessageFileHolder> hamHolders, List<MessageFileHolder> otherHolders, int profileId) {
    	if (!masterAlive) return false;
    	try {
			masterFacade.sendInitialMessageCache(slaveId, CommonUtils.serializeObjectToBytes(true,spamHolders) , CommonUtils.serializeObjectToBytes(true,hamHolders),CommonUtils.serializeObjectToBytes(true,otherHolders), profileId);
			return true;
		} catch (IOException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
    }
    /**
     * This method sends the report collector to the master server
     */
    public boolean sendReportCollector(int profileId, ReportCollector rc){
    	if (!masterAlive) return false;
    	
		try {
			masterFacade.mergeReportCollector(slaveId, profileId, rc);
			return true;
		} catch (RemoteException e) {
			LoggingFW.log(40000, this, e.getMessage(), e);
		}
		return false;
    }
    /**
     * This method is called when the slave has saved a file. By now, the file contents have
     * been compressed.
     * 
     * @param mfh MessageFileHolder that has file name, profileId and type (spam,ham,etc)
     */
    public void sendSavedFileName(MessageFileHolder mfh) {
    	cachedFiles.enqueue(mfh);
	}
    /**
     * This method is called when the slave is being terminated
     */
    public void terminateSlave(){
    	terminated = true;
    	if (masterAlive){
    		try {
    			LoggingFW.log(20000, this, "Notifying master server about termination.");
				masterFacade.terminateSlave(slaveId);
				return;
			} catch (RemoteException e) {
				LoggingFW.log(30000, this, new StringBuilder("Unable to send message to master to terminate. ").append(e.getMessage()).toString());
			}
    	}
    }
    /** 
     * This method connects to the Master server to see if it is up. If it is, it
     * initializes the RMI piece
     */
    private boolean connectToMasterIfAlive(){
    	if ( ! AppConfig.getInstance().isClusteringEnabledOld()) return true;
    	if (AppConfig.getInstance().isClusterMasterOld()) return true;


    	// Check if the server is alive
    	String s = new StringBuilder("http://").append(AppConfig.getInstance().getRmiBindingHost()).append(":").append(AppConfig.getInstance().getWebServerPort()).append("/IsAlive.jsp").toString();
    	try {
    		s = CommonUtils.fetchUrl(s);
    		if (s != null ) {
    			// Confirm that the master is indeed alive. If it is, register with it
    			if (s.indexOf("Server is alive" ) > 0 ){
    		    	// Register with the master
    		    	if ( ! registerWithMaster()){
    		    		return false;
    		    	}
    				return true;
    			}	
    		}
		} catch (VelroniaException e) {
		}
		return false;
    }
    /**
     * This message takes a serialized version of the WordList class, and uses it to update the
     * existing lists.
     */
    public void updateBayesianDatabase(byte[] bayesianWordListInBytes, int profileId, boolean isSpam, int bayesianType, int minToConsider, boolean bYahooScrubbing ) {
    	try {
    		WordList _wl = (WordList) CommonUtils.deserializeObjectFromBytes(true,bayesianWordListInBytes,
    				"com.velronia.xeams.rulesengine.bayesian.WordList;java.util.HashMap;java.util.Map$Entry;java.lang.*;!*");
    		if (isSpam) {
	            LoggingFW.log(10000, this, "Received message from master to update spamList for profile " + profileId);
	            com.velronia.xeams.rulesengine.ProfileEngineRegistry.getInstance().getEngine(profileId).getBayesianFilter().getSpamList().merge(_wl,bayesianType, minToConsider, bYahooScrubbing);
			} else {
	            LoggingFW.log(10000, this, "Received message from master to update hamList for profile " + profileId);
				com.velronia.xeams.rulesengine.ProfileEngineRegistry.getInstance().getEngine(profileId).getBayesianFilter().getHamList().merge(_wl,bayesianType, minToConsider, bYahooScrubbing);
			}
		} catch (ClassNotFoundException e) {
            LoggingFW.log(40000, this, e.getMessage(), e );
		} catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e );
		}
    }
    /**
     * This method updates the profile
     * 
     * @param profileInByte
     * @param totalProfiles
     */
    public void updateProfile(byte[] profileInByte, int totalProfiles) {
        LoggingFW.log(10000, this, new StringBuilder("Message received from server. Lenght = ").append(profileInByte.length).toString() );

        try {
	        String sSp = (String)CommonUtils.decompress(profileInByte); 
	        
	        Profile profile = new Profile(totalProfiles);
	        if (!profile.load(sSp)){ return; }
	        if (profile.getProfileId() > 0){
	        	ProfileEngine engine = 
	        		com.velronia.xeams.rulesengine.ProfileEngineRegistry.getInstance().getEngine(profile.getProfileId());
	        	engine.applyProfile(profile);
	            LoggingFW.log(10000, this, new StringBuilder("Received a message from master to update profile. Id = ").append(profile.getProfileId()).toString() );
		    } else {
	            LoggingFW.log(40000, this, "Unable to read data from Master. The profile ID is "+profile.getProfileId());
		    }
		} catch (ClassNotFoundException e) {
            LoggingFW.log(40000, this, e.getMessage(), e );
		} catch (IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e );
		}
    }
    /**
     * This method starts looking for a Master server in the cluster
     */
    public void watchForMaster(){
    	if ( ! AppConfig.getInstance().isClusteringEnabledOld()) {
            LoggingFW.log(10000, this, "No need to look for master server as clustering is not enabled or this is not a slave.");
    		return;
        };
    	if (AppConfig.getInstance().isClusterMasterOld()) {
            LoggingFW.log(10000, this, "No need to look for master server as clustering is not enabled or this is not a slave.");
    		return;
        };

        Runnable runnable = new Runnable() {
            public final void run() {
        		LoggingFW.log(20000, this, new StringBuilder("Connecting to master server in ").append(ProductInfo.getProductName()).append(" cluster.").toString());
        		int ppingResponse;
        		
        		while (!terminated){
        			try {Thread.sleep(10000);} catch (InterruptedException e) {} // 10 seconds
        			if (terminated) break;
	            	if (!masterAlive){
	            		connectToMasterIfAlive();
	            	}
	            	
        			if (terminated) break;
	            	if (masterFacade == null || !masterAlive){
	            		LoggingFW.log(20000, this, "Could not connect to the master server in the cluster.");
	            	} else{
	            		try {
	            			long startTime = System.currentTimeMillis();
	            			EngineStatusHolder esh = new EngineStatusHolder();
	            			ppingResponse = masterFacade.ping(slaveId, esh);
	            			long timeTaken = System.currentTimeMillis() - startTime;
	            			
	            			if (ppingResponse == 1){
	            				totalFailureCount = 0;
		            			masterAlive = true;
  		            			lastContactTime	= System.currentTimeMillis();
 		            			LoggingFW.log(10000, this, new StringBuilder("Server is alive. Ping reply back in ").append(timeTaken).append(" ms.").toString() );

	            				// The following method can take anywhere between a fraction of a second and
	            				// a few seconds to execute
		            			startTime = System.currentTimeMillis();
		            			flushQueues();
		            			timeTaken = System.currentTimeMillis() - startTime;
		            			
		        	            LoggingFW.log(10000, this, new StringBuilder("All queues flushed in ").append(timeTaken).append(" ms.").toString() );
	            			} else if (ppingResponse == 0){
	    	            		LoggingFW.log(20000, this, "Server is alive but returned a death certificate for the slave. Will have to give birth to a new slave child.");
	    	            		LoggingFW.log(10000, this, new StringBuilder("Server is alive. Ping reply back in ").append(timeTaken).append(" ms.").toString() );
	    	            		
	    	            		masterAlive = false;
	            			}
	        			} catch (RemoteException e) {
	        				LoggingFW.log(30000, this, new StringBuilder("Could not get a ping reply from the master server. Will assume that it is dead. ").append(e.getMessage()).toString() );
	        				totalFailureCount++;
	        				masterAlive = false;
		            	} catch (NullPointerException e) {
	        				LoggingFW.log(30000, this, new StringBuilder("Could not get a ping reply from the master server. Will assume that it is dead. NPE: ").append(e.getMessage()).toString(), e );
	        				totalFailureCount++;
	        				masterAlive = false;
	        			}
	            	}
        		}
            }
        };

        new Thread(runnable).start();
    }
}
