/*
 * Remote calls a slave server makes on the master over RMI. A slave first calls registerSlave and
 * passes the returned ID to the other calls, which the master ignores or rejects once that ID is
 * no longer registered and alive.
 */
package com.velronia.xeams.remote;

import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.reports.ReportCollector;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface.
 */
public interface RemoteMasterFacade extends Remote {

	public void addCachedFileHolder( 	int slaveId, MessageFileHolder mfh ) throws RemoteException;

	public void mergeReportCollector( int slaveId, int profileId, ReportCollector collector ) throws RemoteException;

	/**
	 * Returns 0 when the ID is not a live registration, 1 otherwise.
	 */
	public int ping( int slaveId, EngineStatusHolder status ) throws RemoteException;

	public byte[] pullProfile(int profileId) throws RemoteException;

	/**
	 * Register a slave with us.
	 */
	public int registerSlave( RemoteSlaveFacade slave ) throws RemoteException;

	public void requestFullBayesianDownload( int slaveId, int profileId ) throws RemoteException;

	/**
	 * Each array holds a serialized Vector of MessageFileHolder objects.
	 */
	public void sendInitialMessageCache(int slaveId,
			byte[] inboundMessageFiles,
			byte[] quarantineMessageFiles, byte[] deleteMessageFiles,
			int profileId) throws RemoteException;

	public void terminateSlave( int slaveId ) throws RemoteException;

	/**
	 * Updates bayesian of the master server
	 */
	public void updateBayesian(int slave, int profileId, boolean recommendQuarantine,
			String messageFileName) throws RemoteException;

}
