/*
 * Calls the master makes on each registered slave, to push profile and bayesian changes and to
 * fetch or move stored message files.
 */
package com.velronia.xeams.remote;

import com.velronia.xeams.connector.ProfileSelectorHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface. The slave server will implement the following method.
 */
public interface RemoteSlaveFacade extends Remote {

	public void alterProfile( ProfileSelectorHolder psh ) throws RemoteException;

	public int getId() throws RemoteException;

	/**
	 * Returns null when the file is not held on this slave.
	 */
	public byte[] getFileContent( String uniqueStr, int folderType) throws RemoteException;

	/**
	 * The master parses the returned name as the slave's IP address.
	 */
	public String getName() throws RemoteException;

	public boolean moveFile( int profileId, String uniqueString, int fromFolderType, int toFolderType ) throws RemoteException;

	public boolean requestFileCache() throws RemoteException;

	public void removeProfile( int profileId ) throws RemoteException;

	public void updateBayesianDatabase( byte[] data,
			int profileId,
			boolean isSpam, int totalWords, int totalUniqueWords, boolean forceUpdate ) throws RemoteException;

	public void updateProfile( byte[] data, int profileId ) throws RemoteException;
}
