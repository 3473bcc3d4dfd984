/*
 * Declares the calls a cluster slave makes on the master over RMI. registerSlave hands over the
 * slave's own RemoteSlaveFacade and returns the ID that the other calls take; the rest cover
 * pings, cache and bayesian data pushes, profile pulls and termination.
 */
package com.velronia.xeams.remote;

import com.velronia.xeams.bean.MessageFileHolder;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A Remote Interface for registering a cluster node slave with Master. 
 */
public interface RemoteMasterFacade extends Remote {
    public void addCachedFileHolder ( int slaveId, MessageFileHolder mh  ) throws RemoteException; 
    public void mergeReportCollector(int slaveID, int sequence, ReportCollector rc) throws RemoteException;
    public int  ping(int slaveId,          EngineStatusHolder data)  throws RemoteException;
    public int  registerSlave(RemoteSlaveFacade slave) throws RemoteException;
    public void sendInitialMessageCache(int senderId, byte[] spam, byte[] replied, byte[] generic, int profileId) throws RemoteException;
    public void requestFullBayesianDownload(int slaveId, int profileId) throws RemoteException;
    public byte[] pullProfile(int profileId)  throws RemoteException;
    public void terminateSlave(int slaveId)  throws RemoteException;
    public void updateBayesian(int slaveId, int profileId, boolean spam, String data) throws RemoteException;
}
