package com.velronia.xeams.remote;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.HostInfo;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.net.NetworkCalculator;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.MessageFileCache;
import com.velronia.xeams.util.MessageFileCacheManager;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class MasterFacade implements RemoteMasterFacade {

	private static MasterFacade instance = null;
	private Vector slaves = new Vector(5);
	private int lastSlaveId = 0;

	private MasterFacade(){
		start();
		MasterHeartbeat mh = new MasterHeartbeat( this);
		Thread t = new Thread( mh );
		t.start(); // thread begins running here !
	}

	/**
	 * Remote slaves send a cache of messages so that master knows what is already downloaded
	 */
	public void addCachedFileHolder(int slaveId, MessageFileHolder mfh) {
		SlaveHolder sh;
		if( (sh = getSlaveHolderById(slaveId)) == null){
			return;
		}
		mfh.setMachineIp( sh.machineIp );
		MessageFileCache mfc;
		if( (mfc = MessageFileCacheManager.getInstance().getMessageFileCache(mfh.getProfileId())) != null){
			mfc.addMessage(mfh);
		}
	}


	/**
	 * Sends the changed profile selection to all live slaves.
	 */
	public void alterProfileInSlaves( ProfileSelectorHolder psh ){
		SlaveHolder sh;
		for (int i = 0; i < slaves.size(); ++i) {
			try {
				sh = (SlaveHolder) slaves.get( i );
				if( sh.isAlive() ){
					sh.slave.alterProfile( psh );
				}
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Iterators all file holders and assigns machine IPs to them
	 *
	 * Callers: <ol>
	 *   <li> MasterFacade.sendInitialMessageCache
	 */
	private static void assignMachineIp( Vector files, long machineIp){
		for( int i=0; i<files.size(); i++ ){
			((MessageFileHolder)files.get(i)).setMachineIp( machineIp );
		}
	}

	/**
	 * Checks for slaves who did not stay in contact for the past "keepalive" time and removes
	 * them from the list of active slaves.
	 */
	final void removeDeadSlaves(){

		SlaveHolder sh;
		synchronized( slaves ){
		Iterator it = slaves.iterator();
		while( it.hasNext() ){
			sh = (SlaveHolder)it.next();
			if( ! sh.isAlive() ){
				LoggingFW.log( Level.INFO_INT, this, "Removing slave ID " + sh.slaveId + ". Last ping received at " + TGlob.formatDate(sh.lastContactTime) + ", which is more than 60 seconds");
				MessageFileCacheManager.getInstance().removeMessagesForOneIp( sh.machineIp );
				it.remove();
			}
		}
		}
	}

	/**
	 * Gets the content of a quarantined file.
	 *
	 * @param machineIp Can be -1, in which case file will be searched on all slaves.
	 */
	public byte[] getFileContentFromSlave( long machineIp, String filename, int folderType ) throws IOException {

		if( machineIp == -1 ){ // search on all slaves. The first server that has the requested file wins
			SlaveHolder sh;
			byte[] data;
			byte[] output = null;
			for( int i=0; i<slaves.size(); i++ ){
				sh = (SlaveHolder)slaves.get( i );
				if( sh == null || sh.isAlive() == false ){
					continue;
				}
				data =  sh.slave.getFileContent( filename, folderType ); // this could return NULL
				if( data != null ){
					output = data;
					break;
				}
			}
			if( output == null ){
				throw new IOException( "File not found on any remote slaves" );
			}
			return output;
		}

		// Not searching on all slaves? Find out the slave who has our file
		SlaveHolder sh = getSlaveHolderByIp( machineIp );
		if( sh == null ){
			throw new IOException( "File not found on the remote slave" );
		}

		// At this point we have found our slave. Retrieve the file
		byte[] data = sh.slave.getFileContent( filename, folderType );
		if( data == null ){
			throw new IOException( "File not found on the remote slave" );
		}
		return data;
	}

	/**
	 * Searches through internal list and finds the live SlaveHolder with the given ID
	 *
	 * Callers:
	 *   <li> MasterFacade.addCachedFileHolder
	 *   <li> MasterFacade.ping
	 *   <li> MasterFacade.sendInitialMessageCache
	 *   <li> MasterFacade.terminateSlave
	 */
	protected SlaveHolder getSlaveHolderById(int id){

		for( int i=0; i<slaves.size(); ++i ){
			SlaveHolder sh = (SlaveHolder)slaves.get( i );
			if( sh.slaveId == id ){
				if( sh.isAlive() ){
					return sh;
				}
			}
		}
		return null;
	}

	protected SlaveHolder getSlaveHolderByIp( long ip ){

		for(int i=0; i<slaves.size(); ++i ){
			SlaveHolder sh = (SlaveHolder)slaves.get( i );
			if( sh.machineIp == ip ){
				if( sh.isAlive() ){
					return sh;
				}
			}
		}
		return null;
	}


	/**
	 * Initializes the singleton
	 */
	public static MasterFacade getInstance(){
		if( instance == null ){
			instance = new MasterFacade();
		}
		return instance;
	}

	/**
	 * Returns: "//host:port/SMMaster".
	 * For the port, we use the RMI lookup port. If no IP is specified, we will use
	 * the machine's IP address.
	 *
	 * Callers:
	 *   <ol>
	 *      <li>MasterFacade.start
	 *   </ol>
	 */
	protected static String getRMIBindString() {
		int lookup = AppConfig.getInstance().getRmiLookupPort();
		StringBuffer sb = new StringBuffer(100);
		String host = AppConfig.getInstance().getRmiBindingHost();
		if( host == null || host.trim().length() == 0 ){
			host = HostInfo.getFirstLocalIP();
		}
		sb.append( "//" ).append( host ).append( ":" ).append( lookup );
		sb.append( "/SMMaster" );
		return sb.toString();
	}

	/**
	 * Gets status of all slaves
	 */
	public List getStatusForAllSlaves(){

		ArrayList v = new ArrayList( slaves.size() );
		for( int i=0; i<slaves.size(); i++ ){
			v.add( ((SlaveHolder)slaves.get( i )).status );
		}
		return v;
	}

	/**
	 * Brings the data from a distributed slave collector and merges into the
	 * cache of the master collector thus collecting all the summary data from all
	 * the remote slaves.
	 */
	public void mergeReportCollector(int slaveId, int profileId, ReportCollector collector) {
		ReportCollector rcinternal = ReportCollectorManager.getInstance().getCollector(collector.getProfileId());
		LoggingFW.log( Level.DEBUG_INT, this, "BEFORE\r\n" + "=========\r\n" + rcinternal.printCachedSize());
		ReportCollectorManager.getInstance().mergeCollector(collector);
		LoggingFW.log( Level.DEBUG_INT, this, "AFTER\r\n" + "=========\r\n" + rcinternal.printCachedSize());
	}

	/**
	 * Asks the live slaves, one after another, to move the file until one of them succeeds.
	 */
	public boolean moveRemoteFile(int profileId, String fileName, int fromFolder, int toFolder) {
		SlaveHolder sh;
		for (int i = 0; i < slaves.size(); ++i) {
			try {
				sh = (SlaveHolder) slaves.get( i );
				if( sh.isAlive() ){
					if( sh.slave.moveFile( profileId, fileName, fromFolder, toFolder ) ){
						return true;
					}
				}
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
				continue;
			}
		}
		return false;
	}

	/**
	 * The changes made in a Rules Profile are replicated across all servers. The profile
	 * is serialized to XML, compressed and sent to every live slave.
	 *
	 * Returns: 	int - -1 on failure (XML could not be generated or compressed)
	 *      		int - otherwise the number of registered slaves
	 */
	public int notifySlavesAboutProfileChange( RulesDataHolder rdh ) {

		removeDeadSlaves(); // remove dead slaves from the list

		/*
		 * Generate the compressed profile XML
		 */
		byte[] profileXML;
		String uncompressedXml = rdh.saveToString();
		try {
			profileXML = TGlob.compress( uncompressedXml );
		} catch (IOException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
			return -1;
		}
		if( uncompressedXml.length() == 0 ){
			LoggingFW.log( Level.ERROR_INT, this, "Unable to generate XML for data Holder. ");
			return -1;
		}

		if( LoggingFW.isDebugEnabled(this) ){
			LoggingFW.log( Level.DEBUG_INT, this, "Will send " + profileXML.length + " bytes to all slaves. Uncompressed size = " + uncompressedXml.length() + ". Profile ID = " + rdh.getProfileId());
		}

		if( slaves == null ){
			return 0;
		}

		/*
		 * Send the XML blob to the slaves
		 */
		SlaveHolder sh;
		for (int i = 0; i < slaves.size(); ++i) {
			try {
				sh = (SlaveHolder) slaves.get( i );
				if( sh != null ){
					if( sh.isAlive() ){
						sh.slave.updateProfile( profileXML, rdh.getProfileId() ); 	// update the slave
					}
				}
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
			}
		}
		return slaves.size();
	}

	/**
	 * Remote slaves ping us periodically. Returns 0 if the slave is unknown, 1 otherwise.
	 */
	public int ping( int slaveId, EngineStatusHolder status ){
		SlaveHolder sh = getSlaveHolderById(slaveId);
		if( sh == null ){// unknown or dead slave
			LoggingFW.log( Level.WARN_INT, this, "Could not find a slave with ID " + slaveId + ". Will assume it is dead");
			return 0;
		}
		NetworkCalculator nc = new NetworkCalculator();
		// Ask for the message cache once the slave has been registered for more than two minutes
		if( !sh.bayesianSent && sh.createdTime < (System.currentTimeMillis() - 120000L) ){
			LoggingFW.log( Level.DEBUG_INT, this, "Requesting for message cache to slave " + nc.long2ip(sh.machineIp) );
			try {
				sh.bayesianSent = sh.slave.requestFileCache();
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage() );
			}
		}
		sh.lastContactTime	= System.currentTimeMillis();
		sh.status = status;
		sh.status.setMachineIp(nc.long2ip(sh.machineIp));
		LoggingFW.log( Level.DEBUG_INT, this, "Ping received from " + slaveId );
		return 1;
	}

	/**
	 * Converts the settings of a profile into an XML element, compresses it, and returns it
	 * to the remote slave that asked for it.
	 */
	public byte[] pullProfile(int profileId) {

		RulesProfile profile = REProfileManager.getInstance().getProfile(profileId);
		String profileXml = profile.getDataInXML();		// Retrieve the Rules Profile in XML form
		try {
			return TGlob.compress( profileXml );
		} catch (IOException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Register a slave with this one
	 */
	public int registerSlave(RemoteSlaveFacade slave) {
		String slaveName = "Error";
		try {
			slaveName = slave.getName();
		} catch (RemoteException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
		}
		NetworkCalculator nc = new NetworkCalculator();

		// Use this slave
		SlaveHolder sh = new SlaveHolder();
		synchronized( slaves ){
			lastSlaveId ++;
			sh.slaveId = lastSlaveId;  					// Generate a unique slave id
		}
		sh.slave = slave; 							// link to the remote Slave instance
		sh.lastContactTime = System.currentTimeMillis(); 			// initialize time

		// See if this slave's machine IP is already registered with us
		// Remove the old registration and its cached messages if so
		try {
			sh.machineIp = nc.ip2long(slaveName);

			long newMachineIp = sh.machineIp;
			SlaveHolder sh2;
			synchronized( slaves ){
			Iterator it = slaves.iterator();
			while( it.hasNext() ){
				sh2 = (SlaveHolder)it.next();
				if( sh2.machineIp == newMachineIp ){ // We are going to remove this one
					LoggingFW.log( Level.INFO_INT, this, "Removing slave ID " + sh2.slaveId + ". A new slave is getting registered from the same IP. Last ping received at: " + TGlob.formatDate(sh2.lastContactTime));
		        	MessageFileCacheManager.getInstance().removeMessagesForOneIp( sh2.machineIp );
					it.remove();
				}
			}
			}
		} catch (InvalidInputException e) {
			LoggingFW.log( Level.ERROR_INT, this, "Contract violation. Slave machine should send its IP address as name. Instead it sent " + slaveName);
			sh.machineIp = 0;
		}

		LoggingFW.log( Level.INFO_INT, this,
						new StringBuilder("A new slave server ").append(slaveName).
									append(" established connection. ID = ").append(sh.slaveId).toString() );
		slaves.add(sh);
		return sh.slaveId;
	}

	/**
	 * Tells all live slaves to remove the given profile.
	 */
	public void removeProfileInSlaves(ProfileSelectorHolder psh) {
		SlaveHolder sh;
		for (int i = 0; i < slaves.size(); ++i) {
			try {
				sh = (SlaveHolder) slaves.get( i );
				if( sh.isAlive() ){
					sh.slave.removeProfile( psh.getProfileId() );
				}
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Gets called from a remote server that wants to do a full bayesian download.
	 *
	 * The database is sent on its own thread so that this call returns immediately.
	 */
	public void requestFullBayesianDownload(int remoteSlaveId, int profileId) {

		LoggingFW.log( Level.INFO_INT, this, "Request received from slave " + remoteSlaveId + " to send the full bayesian database for profile id = " + profileId );

		InitialBayesianSender ibs = new InitialBayesianSender( this, remoteSlaveId, profileId );
		Thread t = new Thread( ibs );
		t.start();  // thread begins running here !
	}

	/**
	 * Causes all the slaves to update their bayesian database.
	 */
	public void sendBayesianUpdateToSlaves( byte[] bayesianData, int profileId, boolean isSpam, int totalWords, int totalUniqueWords) {

		NetworkCalculator nc = new NetworkCalculator();

		SlaveHolder sh;
		for( int i=0; i<slaves.size(); i++ ){
			sh = (SlaveHolder) slaves.get(i);
			if( !sh.isAlive() ){
				continue;
			}
			try {
				if( LoggingFW.isDebugEnabled(this) ){
					LoggingFW.log( Level.DEBUG_INT, this, "Sending bayesian update to " + nc.long2ip(sh.machineIp) + ", which is slave ID# " + sh.slaveId);
				}
				sh.slave.updateBayesianDatabase( bayesianData, profileId, isSpam, totalWords, totalUniqueWords, false);
			} catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
			}
		}
	}

	/**
	 * Receives the serialized message caches of a slave and adds them to the master's cache.
	 */
	public void sendInitialMessageCache(int slaveId,
			byte[] inboundMessageFiles,
			byte[] quarantineMessageFiles, byte[] deleteMessageFiles,
			int profileId) {

		SlaveHolder sh;
		sh = getSlaveHolderById(slaveId);
		if( sh == null ){
			return;
		}
		if( sh.bayesianSent ){
			LoggingFW.log( Level.WARN_INT, this, "Client sent message cache, however cache is already filled up. Will ignore the request.");
			return;
		}

		LoggingFW.log( Level.DEBUG_INT, this, "Slave sent initial cache. Slave ID = " + slaveId + ", Profile ID = " + profileId );

		try {
			// The lists hold message holders alone
			String allowed = "java.util.Vector;com.velronia.xeams.rulesengine.MessageFileHolder;java.lang.*;!*";
			Vector inboundMessageFilesV   =  (Vector) TGlob.deserializeObjectFromBytes( true, inboundMessageFiles, allowed );
			Vector quarantineMessageFilesV  =  (Vector) TGlob.deserializeObjectFromBytes( true, quarantineMessageFiles, allowed );
			Vector deleteMessageFilesV  =  (Vector) TGlob.deserializeObjectFromBytes( true, deleteMessageFiles, allowed );

			assignMachineIp( inboundMessageFilesV, sh.machineIp);
			assignMachineIp( quarantineMessageFilesV, sh.machineIp);
			assignMachineIp( deleteMessageFilesV, sh.machineIp);

			sh.bayesianSent = true;
			MessageFileCache mfc = MessageFileCacheManager.getInstance().getMessageFileCache(profileId);
			if( mfc != null ){
				mfc.addMessageAll( inboundMessageFilesV, 1);
				mfc.addMessageAll( quarantineMessageFilesV, 2);
				mfc.addMessageAll( deleteMessageFilesV, 0);
			}
		} catch (ClassNotFoundException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
		}
	}

	/**
	 * Activates RMI listener
	 */
	protected boolean start() {

		if( AppConfig.getInstance().isClusteringEnabled() && AppConfig.getInstance().isClusterMaster() ){
	    	String url = getRMIBindString();
	        try {
	        	LocateRegistry.createRegistry( AppConfig.getInstance().getRmiLookupPort() ); // The registry has to start first
	        	UnicastRemoteObject.exportObject(this, AppConfig.getInstance().getRmiMasterPort());

	            // Bind this object instance to the name SMMaster
	            Naming.rebind(url.toString(), this);
	            LoggingFW.log( Level.INFO_INT, this, SMFrontResourceHandler.getProductName() + " Master Server listening on port " + AppConfig.getInstance().getRmiMasterPort());
	            return true;
	        } catch (RemoteException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
				return false;
			} catch (MalformedURLException e) {
				LoggingFW.log( Level.ERROR_INT, this, e.getMessage(), e);
				return false;
			}
		}
		LoggingFW.log( Level.DEBUG_INT, this, "This is either not the MASTER server or clustering is disabled.");
		return true;
	}

	/**
	 * Removes a slave from the list of registered slaves
	 */
	public void terminateSlave(int slaveId) {
		SlaveHolder sh = getSlaveHolderById(slaveId);
		NetworkCalculator nc = new NetworkCalculator();
		if( sh != null ){
			LoggingFW.log( Level.INFO_INT, this, "A remote slave at " + nc.long2ip(sh.machineIp) + " is terminating" );
			slaves.remove( sh );
			MessageFileCacheManager.getInstance().removeMessagesForOneIp( sh.machineIp );
		}
	}

	/**
	 * Gets called from a remote server, when a message was quarantined or flagged as ham at the remote server
	 * and we need to update our own bayesian engine with it.
	 */
	public void updateBayesian(int slave, int profileId, boolean recommendQuarantine, String messageFileName) {
		LoggingFW.log( Level.DEBUG_INT, this, "Received a message from slave # " + slave + " to update its bayesian" );

		if( recommendQuarantine ){
			REProfileManager.getInstance().getProfile(profileId).getBayesianManager().getQuarantineTrainer().learn(messageFileName);
		}else{
			REProfileManager.getInstance().getProfile(profileId).getBayesianManager().getHamTrainer().learn(messageFileName);
		}
	}
}
