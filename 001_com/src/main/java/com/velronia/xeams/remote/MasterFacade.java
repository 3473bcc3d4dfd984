/*
 * Acts as the cluster master over RMI. Slaves register to get an ID, ping to stay alive, and push
 * cached file holders, message caches, report collectors and bayesian data. The master pushes
 * profile changes, bayesian updates and file moves back to them through each slave's
 * RemoteSlaveFacade. All slave state lives in the slaves vector of SlaveRecord entries, and a
 * record's lastPingTime holds the slave's IP packed as a long, which ties cached message files to
 * that machine. Most lookups and broadcasts skip records that are no longer recently contacted,
 * and a thread started by the constructor prunes those records every five seconds.
 */
package com.velronia.xeams.remote;

import profile.MessageCache;
import profile.MessageCacheManager;
import app.profile.ProductInfo;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.fileupload.HostNameResolver;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.IpAddressUtils;
import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.config.AppConfig;
import com.velronia.xeams.connector.ProfileSelectorHolder;
import com.velronia.xeams.rulesengine.bayesian.WordList;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.rulesengine.reports.ReportCollectorRegistry;
import com.velronia.xeams.rulesengine.ProfileManager;
import com.velronia.xeams.rulesengine.Profile;
import com.velronia.xeams.rulesengine.ProfileView;
import com.velronia.xeams.webfront.EngineStatusHolder;

import app.common.CommonUtils;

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

    /**
     * Created lazily by getInstance; the constructor binds the RMI server and starts the pruning
     * thread, so creating the instance has side effects.
     */
    private static MasterFacade instance = null;

    /**
     * Holds SlaveRecord entries in registration order; it is read by RMI call threads and changed
     * by registration, termination and the pruning thread.
     */
    private Vector slaves = new Vector (5) ;
    /**
     * Last ID handed out; registerSlave increments it before use, so IDs start at 1 and are never
     * reused, even after a slave is removed.
     */
    private int    slaveCount = 0; 

    private MasterFacade() {

        // Binding happens before the pruning thread exists; a failed bind is only logged inside
        // start, and construction still completes.
        start();

        // Kicks off a thread which removes slaves that have not been 
        // contacted recently. 
        Runnable r = new Runnable() { 
            @Override
            public final void run() { 
                while (true) { 
                    try {
                        // Each pass drops slaves that are no longer recently contacted; an
                        // interrupt is swallowed and the loop simply sleeps again.
                        Thread.sleep(5000); // Check every 5 seconds. 
                        removeDeadSlaves();
                    } catch ( InterruptedException e ) { }
                }
            } 
        }; 
        new Thread (r).start();                           
    }

// ------------------------------------------------------------------------------------
// -- 
// ------------------------------------------------------------------------------------	
    /**
     * Called by the slave process with the data of a cached file. The holder is 
     * tagged with the slave's IP and added to the message cache of its profile. 
     * The file content is fetched later via {@link #getFileContentFromSlave }. 
     */
    @Override
    public void addCachedFileHolder ( int senderSlaveId, MessageFileHolder mh ) {

        // Find the entry for this slave process 
        SlaveRecord theSlave = getSlaveHolderById( senderSlaveId );
        // getSlaveHolderById also returns null for a registered slave that is no longer recently
        // contacted, so holders from stale slaves are dropped without notice.
        if ( theSlave == null ) {
            return; 
        }
        // Tags the holder with the slave's IP, which lives in lastPingTime;
        // getFileContentFromSlave and removeMachineFiles later use that value to find the file's
        // machine.
        mh.setMachineIp(theSlave.lastPingTime);
        MessageCache mc = MessageCacheManager.getInstance().getCache ( mh.getProfileId() );
        // A profile with no message cache means the holder is discarded silently.
        if ( mc != null ) {
            mc.addHolder( mh );
        }
    }


    /**
     * Pushes a profile selector change to every live slave; a RemoteException from one slave is
     * logged and the rest are still tried.
     */
    public void alterProfileInSlaves ( ProfileSelectorHolder psh ) {
        for ( int i=0; i< slaves.size(); i++ ) {
            SlaveRecord record = (SlaveRecord) slaves.get(i);
            try {
                if ( record.isRecentlyContacted() ) {
                    record.slaveFacade.alterProfile( psh );
                }
            } catch ( RemoteException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
            }
        }
    }

    // Sets the machine IP on every holder in the vector
    private static void assignMachineIp ( Vector v, long machineIp ) {
        for ( int i = 0; i < v.size(); i++ ) {
            MessageFileHolder fh = (MessageFileHolder) v.get(i);
            fh.setMachineIp ( machineIp );
        }
    }

    /**
     * Removes the slaves that have not been contacted recently, along with 
     * their cached files. 
     */
    private void removeDeadSlaves () {
        // Locking the vector guards the iterator while it removes entries. Each removed slave's
        // cached files are dropped by its IP first, so no holder points at a machine the master no
        // longer tracks.
        synchronized ( slaves ) {
            Iterator i = slaves.iterator();
            while ( i.hasNext() ) {
                SlaveRecord record = (SlaveRecord) i.next();
                if ( ! record.isRecentlyContacted () ) {
                    LoggingFW.log ( 20000, this, 
                            "Removing slave ID " + record.slaveId + ". " + 
                            "Last ping received at " +
                            CommonUtils.formatDate(record.lastContactTime) + ", " + 
                            "which is more than 60 seconds");
                    MessageCacheManager.getInstance().removeMachineFiles( record.lastPingTime );
                    i.remove();
                }
            }
        }
    }


    /**
     * Returns the file content from a slave. 
     * 
     * @param machineIp If -1, it searches all the live slaves for the file content. Else it 
     *                  looks for the file on the slave with that IP. 
     */
    public byte[] getFileContentFromSlave ( long machineIp, String msg, int slaveId ) throws IOException {

        // If no matter who, get the content from a machine
        if ( machineIp == -1 ) {
            // Tries live slaves in vector order and returns the first non-null content. A
            // RemoteException is an IOException, so a failure on one slave ends the search and
            // propagates rather than moving on.
            for ( int i=0; i<slaves.size(); i++ ) {
                SlaveRecord s = (SlaveRecord) slaves.get(i);
                if ( s != null && s.isRecentlyContacted () ) {
                    byte[] b = s.slaveFacade.getFileContent( msg, slaveId );
                    if ( b != null ) {
                        return b;
                    }
                }
            }

            // If we come here, then no slave returned the message
            throw new IOException ( "File not found on any remote slaves" );
        }

        // Else look for the entry with the given machine IP
        SlaveRecord slave = getSlaveHolderByIp ( machineIp );

        // Only a recently contacted slave with exactly this IP is asked. A null result or a
        // missing slave both end in an IOException, so this method never returns null.
        if ( slave != null ) {
            byte[] b = slave.slaveFacade.getFileContent( msg, slaveId );
            if ( b != null ) {
                return b;
            }
        } 
        throw new IOException ( "File not found on the remote slave" );
    }

    /**
     * Linear search by ID that treats stale records as missing, so callers see a slave as gone
     * once it stops being recent, before the pruning thread removes it.
     */
    protected SlaveRecord getSlaveHolderById(int id) {

        for ( int i=0; i< slaves.size(); i++ ) {
            SlaveRecord r= (SlaveRecord)slaves.get (i);
            if ( r.slaveId  == id && r.isRecentlyContacted () ) { // If we find the machine, return it          
                return r;
            }
        }
        return null;
    }

    /**
     * Same as getSlaveHolderById but keyed by the IP-as-long in lastPingTime. If two records share
     * an IP the first live one wins, though registerSlave removes earlier records from the same
     * IP.
     */
    protected SlaveRecord getSlaveHolderByIp(long id) {

        for ( int i=0; i< slaves.size(); i++ ) {
            SlaveRecord r= (SlaveRecord)slaves.get (i);
            if ( r.lastPingTime  == id && r.isRecentlyContacted () ) { // If we find the machine, return it          
                return r;
            }
        }
        return null;
    }

    public static MasterFacade getInstance() {
        if ( instance == null )
            instance = new MasterFacade();
        return instance;
    }


    /**
     * Returns the RMI bind string under which the master is registered. 
     */
    protected static String getRMIBindString() {

        int portNo = AppConfig.getInstance().getRmiLookupPort();

        StringBuffer buf = new StringBuffer (100);
        
        // If binding host is available, use that as the binding interface
        String boundInterface = AppConfig.getInstance().getRmiBindingHost();
        // A blank or whitespace-only binding host falls back to the resolved local host name.
        if ( boundInterface == null || boundInterface.trim().length() == 0 ) {
            boundInterface = HostNameResolver.getHostName();
        }        

        // For example, host h and lookup port 1099 give //h:1099/SMMaster, the URL form
        // Naming.rebind takes.
        buf.append("//").append(boundInterface).append(":").append(portNo);
        buf.append("/SMMaster");
        
        return buf.toString();
    }


    /**
     * Unlike most methods, this includes records that are no longer recent but not yet pruned, so
     * the list can show a dead slave's last status.
     */
    public List getStatusForAllSlaves() {
        List l = new ArrayList(slaves.size());
        for ( int i = 0; i < slaves.size(); i++ ) {
            SlaveRecord slave = (SlaveRecord) slaves.get(i);
            l.add( slave.status );
        }
        return l; 
    }

    @Override
    public void mergeReportCollector(int slaveID, int sequence, ReportCollector rc) {

        // The incoming report collector is simply merged with the report collector registry. 
        ReportCollector myRC = ReportCollectorRegistry.getInstance().getCollector(rc.getProfileId());
        // myRC is looked up before the merge, so both log lines print the same collector object's
        // cached size, before and after merging.
        LoggingFW.log ( 10000, this, "BEFORE\r\n=========\r\n" + myRC.printCachedSize() );
        ReportCollectorRegistry.getInstance().merge(rc);
        LoggingFW.log ( 10000, this, "AFTER\r\n=========\r\n" + myRC.printCachedSize() );
    }

    /**
     * Asks live slaves in order to move the file and stops at the first that reports success. A
     * RemoteException is logged and the next slave is tried; false means no live slave moved it.
     */
    public boolean moveRemoteFile(int profileId, String fileName, int fromType, int toType) {

        for ( int i=0; i< slaves.size(); i++ ) {
            SlaveRecord v = (SlaveRecord)slaves.get (i);

            try {
                if ( v.isRecentlyContacted() && v.slaveFacade.moveFile(profileId, fileName, fromType, toType) ) {
                    return true;
                }
            } catch ( RemoteException e) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
                continue;
            }
        }

        return false;
    }
    /**
     * Sends the compressed XML of the profile to all the live slaves. 
     * 
     * @return the number of registered slaves, or -1 on error 
     */
    public int notifySlavesAboutProfileChange(Profile sh) {
        // Pruning first keeps both the broadcast and the returned count limited to slaves still
        // present.
        removeDeadSlaves();

        String xmlContent = sh.toXml();
        byte[] b;
        try {
             // A compression failure returns -1 before any slave is contacted.
             b = CommonUtils.compress(xmlContent);
        } catch ( IOException e ) {
            LoggingFW.log ( 40000, this, e.getMessage(), e );
            return -1; 
        }
        // An empty XML string is also reported as -1, even though it has already been compressed;
        // no slave gets an update in either case.
        if ( xmlContent.length() == 0 ) {
            LoggingFW.log ( 40000, this, "Unable to generate XML for data Holder. " );
            return -1;            
        }

        if ( LoggingFW.isDebugEnabled (this) ) { 
            LoggingFW.log ( 10000, this, "Will send " + b.length + " bytes to all slaves. Uncompressed size = " + xmlContent.length() + 
                        ". Profile ID = " + sh.getId() );
        }
        if ( slaves == null ) {
            return 0; 
        } 
        // A failure on one slave is logged and does not stop the others; records that went stale
        // since pruning are skipped.
        for ( int i=0; i< slaves.size(); i++ ) {
            try {
                SlaveRecord record = (SlaveRecord) slaves.get(i);
                if ( record != null && record.isRecentlyContacted() ) {
                    record.slaveFacade.updateProfile ( b, sh.getId() );
                }
            } catch ( RemoteException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
            }
        }
        // The count is the vector size after pruning, not the number of slaves that accepted the
        // update, so a slave whose call failed is still counted.
        return slaves.size();
    }



    @Override
    public int ping ( int senderId, EngineStatusHolder status ) {

        // This sender must have been registered 
        SlaveRecord record = getSlaveHolderById( senderId );
        // An unknown or no-longer-recent ID gets 0, which tells the slave it is considered dead;
        // pinging does not revive a record that has already gone stale.
        if ( record == null ) {
            LoggingFW.log ( 30000, this, "Could not find a slave with ID " +  senderId + ". Will assume it is dead" );
            return 0;
        }

        // Ask for the message cache if the slave has not sent it yet and 
        // registeredSince is more than two minutes old.
        new IpAddressUtils();

        // Example: if registeredSince is T and the ping arrives at T + 130000 ms, the record is
        // older than 120000 ms, so the master asks the slave for its file cache; at T + 60000 it
        // waits. registered takes the slave's reply, so a false reply or a RemoteException means
        // the master asks again on a later ping.
        if ( !record.registered 
                && record.registeredSince < ( System.currentTimeMillis() - 120000L ) ) {
            LoggingFW.log ( 10000, this, "Requesting for message cache to slave " + IpAddressUtils.getIpAsString( record.lastPingTime) );
            try {  
                record.registered = record.slaveFacade.requestFileCache();
            } catch ( RemoteException e ) { 
                LoggingFW.log ( 40000, this, e.getMessage() );
            }
        }

        // Update last ping's time stamp
        record.lastContactTime = System.currentTimeMillis();
        // The status is replaced by the slave's object and tagged with the string form of the
        // slave's IP, so getStatusForAllSlaves can show where each status came from.
        record.status = status;
        record.status.setSlaveAddress( IpAddressUtils.getIpAsString( record.lastPingTime ) );
        
        LoggingFW.log ( 10000, this, "Ping received from " + senderId);

        // 1 acknowledges a known, live slave.
        return 1;
    }

    @Override
    public byte[] pullProfile(int profileId) {
        // The profile XML is returned compressed with the same CommonUtils.compress used for
        // profile pushes; null signals a compression failure.
        ProfileView sh = ProfileManager.getInstance().getProfile( profileId );
        String xmlContent = sh.toXmlString();
        try {
             return CommonUtils.compress(xmlContent);
        } catch ( IOException e ) {
            LoggingFW.log ( 40000, this, e.getMessage(), e );
            return null; 
        }
    }

    @Override
    public int registerSlave ( RemoteSlaveFacade rsf ) {
        // The slave is expected to report its IP address as its name; if getName fails, this
        // placeholder is used instead.
        String machineId = "Error";
        try {
            machineId = rsf.getName();
        } catch ( RemoteException e ) { 
            LoggingFW.log ( 40000, this, e.getMessage(), e );
        }
        IpAddressUtils ipUtils = new IpAddressUtils();

        int newId;
        synchronized ( this ) {
            // Only the counter increment is locked, so concurrent registrations still get distinct
            // IDs.
            newId = ++ slaveCount;
        }
        SlaveRecord r = new SlaveRecord();
        r.slaveId   = newId;
        r.slaveFacade = rsf; 
        r.lastContactTime = System.currentTimeMillis();
        try {
            // lastPingTime holds the slave's IP as a long; it is the key for file tagging and IP
            // lookups, not a timestamp.
            r.lastPingTime = ipUtils.toIpLong(machineId);

            // Remove any earlier slave that was registered from the same IP address.
            long ipAsLong = r.lastPingTime;
            MasterFacade master = this;
            // A slave registering again from the same machine replaces its old record, and the old
            // record's cached files are removed so they are not looked up through a stale facade.
            for ( Iterator i = slaves.iterator(); i.hasNext(); ) {
                SlaveRecord slaveInList = (SlaveRecord)i.next();

                if ( slaveInList.lastPingTime == ipAsLong ) {
                    LoggingFW.log ( 20000, master, 
                            "Removing slave ID " + slaveInList.slaveId + ". " + 
                            "A new slave is getting registered from the same IP. " + 
                            "Last ping received at: " + CommonUtils.formatDate(slaveInList.lastContactTime) );
                    MessageCacheManager.getInstance().removeMachineFiles( slaveInList.lastPingTime );
                    i.remove();
                }   
            }            
        } catch ( InvalidInputException e ){ 

            LoggingFW.log ( 40000, this, 
                    "Contract violation. Slave machine should send its IP address as name. " + 
                    "Instead it sent " + machineId);
            // A name that is not an IP leaves the IP key at 0; the slave is still registered, but
            // the same-IP cleanup is skipped for it.
            r.lastPingTime = 0;
        }

        LoggingFW.log ( 20000, this, 
                "A new slave server " + machineId + " established connection. ID = " + r.slaveId);
        // Added after the cleanup, so the new record is never removed by its own duplicate check.
        slaves.add ( r );   
        return r.slaveId ;  
    }

    /**
     * Asks every live slave to drop the profile; errors are logged per slave and do not stop the
     * loop.
     */
    public void removeProfileInSlaves(ProfileSelectorHolder psh) {
        for ( int i=0; i< slaves.size(); i++ ) {
            SlaveRecord record = (SlaveRecord) slaves.get(i);
            try {
                if ( record.isRecentlyContacted() ) {
                    record.slaveFacade.removeProfile( psh.getProfileId() );
                }
            } catch ( RemoteException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
            }
        }
    }

    /**
     * Sends the full bayesian database of a profile to the slave. 
     */
    @Override
    public void requestFullBayesianDownload(final int slaveId, final int profileId) { 

        LoggingFW.log(20000, this, 
                "Request received from slave " + slaveId + " to send the full bayesian " +
        "database for profile id = " + profileId);

        // The download runs in a new thread 
        Runnable r = new Runnable () {
            @Override
            public void run() { 
                try { 
                    // Runs off the RMI call thread, so the slave's request returns at once;
                    // nothing is sent if the slave is no longer live when the thread runs.
                    SlaveRecord record = getSlaveHolderById(slaveId);
                    if ( record == null || ! record.isRecentlyContacted() ) {
                        // Inside the Runnable, this refers to the anonymous Runnable, so these log
                        // entries are attributed to it rather than to the master.
                        LoggingFW.log(30000, this, 
                                "Unable to send initial bayesian update as the slave is either null or not alive. " +
                                "Slave ID = " + slaveId);                         
                        return;
                    }  
                    long tt = System.currentTimeMillis();
                    
                    // The good and spam lists are fetched and serialized separately. The good list
                    // is sent first with spam false and the spam list second with spam true, both
                    // with initial set to true.
                    WordList goodWorlds = ProfileManager.getInstance().getProfile(profileId).getBayesianData().getGoodWords();
                    WordList spamWorlds = ProfileManager.getInstance().getProfile(profileId).getBayesianData().getSpamWords();
                    byte[] gData = CommonUtils.serializeObjectToBytes(true, goodWorlds);                     
                    byte[] sData = CommonUtils.serializeObjectToBytes(true, spamWorlds);
                    
                    // Word counts are narrowed to int for the remote call. A RemoteException is an
                    // IOException and is logged by the catch below; if the first call fails, the
                    // spam list is not sent.
                    record.slaveFacade.updateBayesianDatabase(gData, profileId, false, (int) goodWorlds.getWordCount(), goodWorlds.getMessageCount(), true);
                    record.slaveFacade.updateBayesianDatabase(sData, profileId, true, (int) spamWorlds.getWordCount(), spamWorlds.getMessageCount(), true);
                    LoggingFW.log(20000, this, "Successfull sent initial Bayesian database in " + (System.currentTimeMillis()-tt) + " ms.");
                } catch ( IOException e ) {
                    // Failure is logged 
                    LoggingFW.log ( 40000, this, e.getMessage(), e );
                }
            } 
        };
        new Thread(r).start();        
    }

    /**
     * Sends the input bytes to all the live slaves for bayesian update. 
     */
    public void sendBayesianUpdateToSlaves(byte[] d, int profileId, boolean  spam, int words, int messages) { 
        IpAddressUtils ipUtils = new IpAddressUtils(); // To display IP 
        // Stale records are skipped; every live slave gets the same bytes with initial false, and
        // a failure on one is logged without stopping the rest.
        for ( int i=0; i < slaves.size(); i++ ) {
            SlaveRecord record = (SlaveRecord) slaves.get(i);
            if ( ! record.isRecentlyContacted() ) {
                continue;
            }
            try {
                if ( LoggingFW.isDebugEnabled(this) ) {
                    LoggingFW.log ( 10000, this, 
                            "Sending bayesian update to " + ipUtils.getIpAsString( record.lastPingTime ) + ", which is slave ID# " + record.slaveId );
                }                
                record.slaveFacade.updateBayesianDatabase( d, profileId, spam, words, messages, false );
            } catch ( RemoteException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
            }
        }
    }

    
    /**
     * Receives the initial message cache from a slave. 
     */
    @Override
    public void sendInitialMessageCache(int slaveId, byte[] spamBytes, byte[] repliedBytes, byte[] genericBytes, int profileId) {
        SlaveRecord slave = getSlaveHolderById(slaveId);
        // Unknown or stale slaves are ignored, and so is any repeat after a cache was accepted.
        if ( slave == null ) {
            LoggingFW.log(30000, this, "Could not find a live slave with ID " + slaveId + ". Will ignore the cache.");
            return;
        }

        // The cache is accepted only once per slave 
        if ( slave.registered ) {
            LoggingFW.log(30000, this, 
            "Client sent message cache, however cache is already filled up. " + 
            "Will ignore the request.");
            return;
        }
        LoggingFW.log(10000, this, 
                "Slave sent initial cache. " + 
                "Slave ID = " + slaveId + ", Profile ID = " + profileId);
        try { 
            // The lists hold message holders alone
            String allowed = "java.util.Vector;com.velronia.xeams.bean.MessageFileHolder;java.lang.*;!*";
            Vector spam     = (Vector) CommonUtils.deserializeObjectFromBytes(true, spamBytes, allowed);
            Vector replied  = (Vector) CommonUtils.deserializeObjectFromBytes(true, repliedBytes, allowed);
            Vector generic  = (Vector) CommonUtils.deserializeObjectFromBytes(true, genericBytes, allowed);
            
            // Each holder is tagged with the slave's IP, so its file can later be fetched from,
            // and removed along with, that slave.
            assignMachineIp(spam,    slave.lastPingTime);
            assignMachineIp(replied, slave.lastPingTime);
            assignMachineIp(generic, slave.lastPingTime);

            MessageCache mc = MessageCacheManager.getInstance().getCache( profileId );
            if ( mc == null ) {
                LoggingFW.log(30000, this, "No message cache for profile id = " + profileId + ". Will ignore the cache.");
                return;
            }
            // registered is set only once a cache exists for the profile, so a slave whose profile
            // had none can send again. Setting it also stops ping from requesting the cache again.
            slave.registered = true;
            // The lists are filed under codes 1 for spam, 2 for replied and 0 for generic.
            mc.addFiles(spam,    1);
            mc.addFiles(replied, 2);
            mc.addFiles(generic, 0);
        } catch ( ClassNotFoundException e ) {
            // A failed deserialization happens before registered is set, so it stays false and a
            // later ping asks for the cache again.
            LoggingFW.log ( 40000, this, e.getMessage(), e );
        } catch ( IOException e ) {
            LoggingFW.log ( 40000, this, e.getMessage(), e );            
        }
    }

    /**
     * Returns true both when binding succeeds and when this node is not a clustering master; it
     * returns false only on an RMI or URL error.
     */
    protected boolean start( ) {

        // If this is master server, create the server 
        if ( AppConfig.getInstance().isClusteringEnabledOld() && AppConfig.getInstance().isClusterMasterOld() ) {

            // Creates a new registry on the lookup port, exports this object on the master port,
            // then rebinds the name, replacing any earlier binding.
            String name = getRMIBindString();
            try {

                // Create the Registry 
                LocateRegistry.createRegistry ( AppConfig.getInstance().getRmiLookupPort() );		

                // Export the remote object 
                UnicastRemoteObject.exportObject ( this, AppConfig.getInstance().getRmiMasterPort() ); 

                // Bind the remote object once its stub is made 
                Naming.rebind ( name.toString(), this );

                LoggingFW.log ( 20000, this, ProductInfo.getProductName() + 
                        " Master Server listening on port " + AppConfig.getInstance().getRmiMasterPort() );
                return true;

            } catch ( RemoteException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
                return false;
            } catch ( MalformedURLException e ) {
                LoggingFW.log ( 40000, this, e.getMessage(), e );
                return false;
            }
        } else {
            LoggingFW.log ( 10000, this, "This is either not the MASTER server or clustering is disabled." );
            return true;
        }
    }

    @Override
    public void terminateSlave(int slaveId) {

        // Only a live record is found, so a slave that has already gone stale is left for the
        // pruning thread; otherwise its record and cached files are removed at once.
        SlaveRecord r = getSlaveHolderById(slaveId);
        IpAddressUtils ipUtils = new IpAddressUtils();
        if ( r != null ) {
            LoggingFW.log ( 20000, this, 
                    "A remote slave at " + ipUtils.getIpAsString( r.lastPingTime ) + " is terminating" );
            slaves.remove(r);
            MessageCacheManager.getInstance().removeMachineFiles( r.lastPingTime );
        }
    }

    /**
     * Updates the bayesian data for a specific profile with data sent by a slave. 
     * 	 
     * @param slaveId Id of the slave that sent the data 
     * @param profileId Id of the profile for which data is being sent 
     * @param spam indicates if the data is for Spam Word List or good words  
     * @param data Data that is loaded into the word list 
     */
    @Override
    public void updateBayesian( int slaveId, int profileId, boolean spam, String data) {

        LoggingFW.log ( 10000, this, 
                "Received a message from slave # " + slaveId + " to update its bayesian");

        // The data string is loaded into the master's spam or good word list for the profile;
        // nothing is forwarded to other slaves here.
        if ( spam ) {
            ProfileManager.getInstance().getProfile(profileId).getBayesianData().getSpamWords().load(data);
        }
        else {
            ProfileManager.getInstance().getProfile(profileId).getBayesianData().getGoodWords().load(data);
        }
    }
}
