package com.velronia.xeams.remote;

import com.velronia.xeams.connector.ProfileSelectorHolder;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of a cluster slave, called by the master. 
 */
public interface RemoteSlaveFacade extends Remote {
    public String getName() throws RemoteException;
    public boolean requestFileCache () throws RemoteException;
    public byte[] getFileContent ( String msg, int packedInt ) throws RemoteException; 
    public void removeProfile( int profileId ) throws RemoteException ;
    public void alterProfile( ProfileSelectorHolder psh ) throws RemoteException;
    public void updateProfile ( byte[] b, int profileId ) throws RemoteException;
    public int  getId() throws RemoteException;
    public boolean moveFile( int profileId, String msg, int fromType, int toType) throws RemoteException; 
    
    /**
     * Sends a serialized word list to the slave. 
     * 
     * @param d Serialized word-list 
     * @param profileId The ID of the profile for which we should use the items 
     * @param spam if true, then the word list contains spam data
     */
    public void updateBayesianDatabase( byte[] d, int profileId, boolean  spam, int words, int messages, boolean initial ) throws RemoteException;
}
