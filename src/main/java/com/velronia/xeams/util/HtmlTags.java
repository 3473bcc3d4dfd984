/*
 * Holds one shared set of accepted HTML tag names read from htmlTags.dat in the configuration
 * folder, downloading that file from the update URL first when it is absent. The valid flag is
 * true when the file already existed or the download was saved. Callers test a name with
 * isTagValid, an exact, case-sensitive set lookup.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.util.HashSet;

public class HtmlTags {

	private static HtmlTags instance = null;
	private HashSet validTags = null;
	private boolean valid=false;

	private HtmlTags () {
		validTags = new HashSet();
		File f = new File(AppConfig.getConfigPath()+"htmlTags.dat");
		if (!f.exists()){
			String s = XeamsHttpAgent.fetchUrlThroughProxy(SMFrontResourceHandler.getUpdateURL()+"htmlTags.dat");
			
			if (s != null && s.length() > 0){
				if (!TGlob.saveToFile(f, s)) LoggingFW.log(Level.ERROR_INT, this, "Unable to save: " + f.getAbsolutePath());
				else valid = true;
			}else{
				LoggingFW.log(Level.ERROR_INT, this, "Unable to download HTML tag file.");
			}			
		}else{
			valid=true;			
		}		
		// Runs after the download attempt, so a freshly saved file is read during this same
		// construction.
		TGlob.fillSetWithFileEntries(validTags, f);
	}

	public static HtmlTags getInstance(){
		if (instance == null){
			instance = new HtmlTags();
		}
		return instance;		
	}

	public boolean isTagValid(String s){
		return validTags.contains(s);		
	}
	/**
	 * @param valid the valid to set
	 */
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	/**
	 * @return the valid
	 */
	public boolean isValid() {
		return valid;
	}
}
