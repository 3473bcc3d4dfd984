/*
 * Remembers, per email address, the last IMAP message id handled, and persists the whole table by
 * serialization to All_IMAP_Ids.idx in the configuration folder. The table is read once, when an
 * instance is built; putLastId changes only memory until saveIds rewrites the file.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.IOException;
import java.util.Hashtable;

public class IdHolderForIMAP {

    private static IdHolderForIMAP instance = null;
    private Hashtable lastIds = null;
	private String idFilePath = AppConfig.getConfigPath() + "All_IMAP_Ids.idx";
    
    public IdHolderForIMAP() {
		try {
			lastIds = (Hashtable) TGlob.deserializeObjectFromFile(false, idFilePath);
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, e.getMessage());
			// A missing or unreadable file starts an empty table, so every address then reports 0
			// from getLastId.
			lastIds = new Hashtable();
		} catch (ClassNotFoundException e) {
			LoggingFW.log(Level.WARN_INT, this, e.getMessage(),e);
			lastIds = new Hashtable();
		}
    }

    public long getLastId(String emailAddress) {
    	Long l = (Long)lastIds.get(emailAddress);
    	return (l==null) ? 0 : l.longValue() ;  	
    }
    
	public static IdHolderForIMAP getInstance(){
		if (instance == null){
			instance = new IdHolderForIMAP();
		}
		return instance;
	}

	public void putLastId(String emailAddress, long id) {
    	lastIds.put(emailAddress, new Long(id));  	
    }
    
	public synchronized boolean saveIds(){
		try {
			TGlob.serializeObjectToFile(false, lastIds, idFilePath);
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
		return true;
	}
}
