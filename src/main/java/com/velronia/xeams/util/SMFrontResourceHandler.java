/*
 * Supplies product branding strings and web addresses from a properties file in the config
 * directory, and falls back to built-in defaults when that file cannot be read. One instance is
 * built when the class initializes. Its constructor loads the properties and, on a start where the
 * tempUpdates.txt marker is missing, downloads three text files from the update URL into the
 * config directory. Each static getter reads one key through getInstance and caches the first
 * non-null value in a static field, so later changes to the properties, including those from
 * loadResource, don't reach a getter that has already cached a value.
 */
package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * 
 * Class to load application resources. The resource strings 
 * are loaded from a properties file in the config directory.  
 * 
 * For example, if get value can not be found, it will return "". 
 * It will not throw exception.   
 * For example, if there is no locaotr for company name, it will return ""    
 * 
 */
public class SMFrontResourceHandler{  
	/**
	 * This is set by the static initializer below, so the null check in getInstance normally finds
	 * it already filled.
	 */
	private static  SMFrontResourceHandler      instance     = null;   
       
    /**
     * Holds the keys loaded from the file, or the defaults; every getter reads from this one
     * object.
     */
    private  Properties prop =  new Properties();
    
    /**
     * This name is relative to AppConfig.getConfigPath(). The class initializes before any static
     * method body runs, so the constructor has already read the default name by the time
     * setBaseName can change it.
     */
    private static String propertiesFileName = "skin.dat";
    
    //properties
    private static  String    imagePath     = null;   
    /**
     * These static caches stay null until their getter first finds a value; they are shared by
     * every caller and never cleared.
     */
    private static  String 	 productName   = null;
    private static  String 	 domain        = null;
    private static  String 	 company       = null; // name
    private static  String 	 companyWebAddress       = null;     
    private static  String 	 updateUrl     = null;
    private static  String 	 imageUrl      = null;
    private static  String 	 resourceUrl   = null;
    private static  String   faqListUrl    = null;
    private static  String   supportEmail    = null;
    
    
    static
    {
      if(instance == null)
      {
          instance = new SMFrontResourceHandler();
      }
    }
    
    private SMFrontResourceHandler()
    {
      // Any read failure, including a missing file, falls through to the defaults, which are then
      // written to disk so the next start finds a file.
      try (FileInputStream in = new FileInputStream( AppConfig.getConfigPath()+propertiesFileName)) {
          prop.load(in);
    } catch (IOException e) {
	    prop.setProperty("imagePath",       "images/");
	    prop.setProperty("productName",     "Xeams");
	    prop.setProperty("companyName",     "Example Soft Corp, Inc.");
	    prop.setProperty("domainname",      "vendor.example");
	    prop.setProperty("webapp",     "");	    
	    prop.setProperty("companyWebAddress",         "www.mailproduct.example");
		
		prop.setProperty("updateURL",       "http://www.mailproduct.example/files/");
		prop.setProperty("imageURL",     	"http://www.mailproduct.example/resources/");
		prop.setProperty("resourceURL",     "http://www.mailproduct.example/");		
		prop.setProperty("faqListUrl",      "http://www.mailproduct.example/files/faqList.txt");	
		prop.setProperty("supportEmail",    "support@vendor.example");
			
		// If the defaults cannot be saved, they are set again with a different company name and
		// web address; the in-memory values are used in both cases.
		try (FileOutputStream out = new FileOutputStream( AppConfig.getConfigPath()+propertiesFileName)) {
			prop.store(out, "Example Soft Corp");
		} catch (IOException e1) {
			prop.setProperty("imagePath",  "images/");
		    prop.setProperty("productName",  		"Xeams");
		    prop.setProperty("companyName",     	"Example Soft Corp");
		    prop.setProperty("domainname",      	"vendor.example");
			prop.setProperty("companyWebAddress",         "www.vendor.example");
			
			prop.setProperty("updateURL",      	"http://www.mailproduct.example/files/");
			prop.setProperty("imageURL",     	"http://www.mailproduct.example/resources/");
			prop.setProperty("resourceURL", 	"http://www.mailproduct.example/");
			prop.setProperty("webapp",     "");
			prop.setProperty("faqListUrl",      "http://www.mailproduct.example/files/faqList.txt");		
			prop.setProperty("supportEmail",    "support@vendor.example");	
		}
    } // try / catch

    	// tempUpdates.txt works as a run-once marker: it is written before the downloads, so a
    	// failed download is not tried again on later starts unless the marker is deleted.
    	File tempUpatesFile = new File(AppConfig.getConfigPath()+"tempUpdates.txt");
    	
    	if (tempUpatesFile.exists() == false) {
    		TGlob.saveToFile(tempUpatesFile, "  ");
    		// This fills the static updateUrl cache directly, so getUpdateURL later returns it
    		// without reading prop again.
    		updateUrl = prop.getProperty("updateURL");
    		/**
      	     * Fetch StatusEmail.txt file and store under config directory.  
      	     */
    	    File status_email_File = new File(AppConfig.getConfigPath()+"StatusEmail.txt");
    	    // Each download replaces the local copy only when the reply is non-empty; a null or
    	    // empty reply leaves any existing file as it was and is only logged.
    	    String status_email_FileContent = XeamsHttpAgent.fetchUrlThroughProxy(updateUrl+"StatusEmail.txt");
    	    if (status_email_FileContent != null && status_email_FileContent.length() > 0)
    	    {
    	      TGlob.saveToFile(status_email_File, status_email_FileContent);  
    	      LoggingFW.log(Level.DEBUG_INT, this, "File StatusEmail.txt updated successfully");
    	    }
    	    else
    	    {
    	      LoggingFW.log(Level.ERROR_INT, this, "Unable to fetch StatusEmail.txt file");
    	    }
    	    
    	    /**
    	     * Fetch UpdateNotification file and store under config directory.  
    	     */
    	    File update_notification_File = new File(AppConfig.getConfigPath()+"UpdateNotification.txt");
    	    String update_notification_FileContent = XeamsHttpAgent.fetchUrlThroughProxy(updateUrl+"UpdateNotification.txt");
    	    if (update_notification_FileContent != null && update_notification_FileContent.length() > 0)
    	    {
    	  	  TGlob.saveToFile(update_notification_File, update_notification_FileContent);
    	      LoggingFW.log(Level.DEBUG_INT, this, "File UpdateNotification.txt updated successfully");
    	    }
    	    else
    	    {
    	      // Failures for this file and for CResponse.txt are logged at debug level, while a
    	      // failure for StatusEmail.txt is logged as an error.
    	      LoggingFW.log(Level.DEBUG_INT, this, "Unable to fetch  UpdateNotification.txt file web site");
    		
    	    }
    	    
    	    
    	    /**
    	     * Fetch CResponse.txt file and store under config directory  
    	     */
    	    File cResponse_File = new File(AppConfig.getConfigPath()+"CResponse.txt");
    	    String cResponse_FileContent = XeamsHttpAgent.fetchUrlThroughProxy(updateUrl+"CResponse.txt");
    	    if (cResponse_FileContent != null && cResponse_FileContent.length() > 0)
    	    {
    	  	  TGlob.saveToFile(cResponse_File, cResponse_FileContent);
    	      LoggingFW.log(Level.DEBUG_INT, this, "File CResponse.txt updated successfully");
    	    }
    	    else
    	    {
    	      LoggingFW.log(Level.DEBUG_INT, this, "Unable to fetch  CResponse.txt file web site");
    		
    	    }
    	    
    	    
    	    
    	}    	
    	
    }
  
    
    /**
     * get singleton instance of this class
     *
     */
    public static SMFrontResourceHandler getInstance()
    {
        if(instance == null)
        {
            instance = new SMFrontResourceHandler();
        }
        return instance;
    }    
    
    
    /*Method to load resource string*/
    
   public void  loadResource()
   {
   	// Reloads the current propertiesFileName into the same Properties object, which adds and
   	// overwrites keys but never removes any; a failure is only logged.
   	try {
       
		try (FileInputStream in = new FileInputStream(AppConfig.getConfigPath()+propertiesFileName )) {
			prop.load(in);
		}
	} catch (Exception e) {		 		
		LoggingFW.log(Level.ERROR_INT, this, "property file   "+ propertiesFileName+ " for SM front end resources can not be loaded. reason: "+  e.getMessage());
	}	
   }
	 
    /*
     * get the property value with key string 
     */ 
    public String getResourceValue(String key)
    {
        // A null key returns the empty string without touching prop.
        if (key == null) {
			return "";
		}
     
        String value = "";
        try
        {
            // getProperty returns null for a key that is absent, so the result can be null even
            // though value starts as the empty string.
            value = prop.getProperty(key);
        }
        catch (Exception e)
        {
        	
        	LoggingFW.log(Level.ERROR_INT, this, " Cannot locate key = " + key + ", value. reason: " + e.getMessage());
         
        }
        
        return value;
    }      
    
    /**
     * Returns the support email address
     * 
     * @return the support email address
     */
    static public String getSupportEmail(){
    	
    	if (supportEmail == null) {
    		supportEmail = getInstance().getResourceValue("supportEmail");
    	}
    	// This second check covers an absent key, so this getter, unlike the others, never returns
    	// null.
    	if (supportEmail == null) {
			supportEmail = "support@vendor.example";			
		}

    	return supportEmail; 
	}
    
    
    /**
     * Returns the URL for the latest FAQs.
     * 
     * @return the FAQ list URL
     */
    public static  String getFaqListUrl(){
    	// Only a non-null result is cached; while the key is absent, every call reads prop again
    	// and returns null, and the other getters below behave the same way.
    	if (faqListUrl == null) {
    		faqListUrl = getInstance().getResourceValue("faqListUrl");
		}
		return faqListUrl;
	}
    
    public static  String getImagePath(){
    	
      if (imagePath == null)
      {
      	  imagePath = getInstance().getResourceValue("imagePath"); 
      }
      return imagePath; 
    }
    
    /*
     * Returns the product name
     */
    public static  String getProductName(){
    	
    	if (productName == null) {    		
    		// The result is used in user-facing messages elsewhere, such as the registration
    		// errors, so an absent key makes those messages read null.
    		productName = getInstance().getResourceValue("productName");   		
    	}

    	return productName; 
    }
    
    public static  String getDomain(){
    	
    	if (domain == null) {    		
    		domain = getInstance().getResourceValue("domainname");   		
    	}

    	return domain; 
    }
    
    /*
     * Returns the company name
     */
    public static  String getCompany(){
    	
    	if (company == null) {    		
    		company = getInstance().getResourceValue("companyName");   		
    	}

    	return company; 
    }
    
   
    /*
     * Returns the company's web address
     */
    public static  String getCompanyWebAddress(){
    	if (companyWebAddress == null) {
    		companyWebAddress = getInstance().getResourceValue("companyWebAddress");
		}
		return companyWebAddress;
	}

    /*
     * Returns the update URL
     */
    public static  String getUpdateURL(){
    	
    	if (updateUrl == null) {
    		updateUrl = getInstance().getResourceValue("updateURL"); 		
    	}
      
    	return updateUrl; 
    }
    
    /*
     * Returns the image URL
     */
    public static  String getImageURL(){
    	
    	if (imageUrl == null) {    		
    		imageUrl = getInstance().getResourceValue("imageURL");    		
    	}

    	return imageUrl; 
    }
    
    /*
     * Returns the Resource URL
     */
    public static  String getResourceURL(){
    	
    	if (resourceUrl == null) {    		
    		resourceUrl = getInstance().getResourceValue("resourceURL");    		
    	}

    	return resourceUrl; 
    }
    
    
    
    /**
     * Only later loadResource calls use the new name, and getters that have already cached values
     * keep them.
     */
    public static void setBaseName( String baseName) {
    	SMFrontResourceHandler.propertiesFileName = baseName;    	
    }
    
}// End class
