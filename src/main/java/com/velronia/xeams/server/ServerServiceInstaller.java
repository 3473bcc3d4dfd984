package com.velronia.xeams.server;

import com.velronia.commons.util.ProcrunInstaller;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Installs, uninstalls a windows service.
 */
public class ServerServiceInstaller extends ProcrunInstaller {

    private Properties props;
    
    /**
     * Main use
     * @param args Command line arguments specifying an action (see usage).
     */
    public static void main(String[] args) {
        // With no arguments only the usage line is printed and nothing is installed.
        if (args.length == 0) {
            System.out.println(
            	"Usage: ServerServiceInstaller [-installService] [-uninstallService]");
            return;
        }
        
        // Load properties
        ServerServiceInstaller installer = new ServerServiceInstaller();
        // Must run before any action, because the overridden getters below read props; a missing
        // config file leaves props empty and every getter falls back to its default.
        installer.loadProperties();

        // Based on user input, do install/uninstall
        try {
            if (args[0].equalsIgnoreCase("-installService")) {
                installer.installService(true);	// Install and start the service
            } else if (args[0].equalsIgnoreCase("-uninstallService")) {
                installer.uninstallService();	    // Uninstall the service
            } else if (args[0].equalsIgnoreCase("-dri")) {
                StringBuffer cli = new StringBuffer();
                installer.buildCommandLineForInstall(cli, " ");	// Just build the command-line, do not perform any action
                System.out.println(cli.toString());
            } else if (args[0].equalsIgnoreCase("-dru")) {
                StringBuffer cli = new StringBuffer();
                installer.buildCommandLineForUninstall(cli, " ");	// Just build the command-line, do not perform any action
                System.out.println(cli.toString());
            }
        } catch (Throwable e) {
            // If anything went wrong, show what's wrong
            System.err.println("ServerServiceInstaller: " + e.getMessage());
        }
    }
    
    @Override
    protected String buildOptionsString(String cli) {
    	return buildOptionsString(cli, props);
    }

    @Override
    protected void ensureJARFileExists() {
    	// This installer does not have a jar file
    }
    
    /**
     * Joins every .jar file in the lib folder with semicolons, e.g. lib holding a.jar and b.jar
     * gives "<abs>\lib\a.jar;<abs>\lib\b.jar". Order follows listFiles, and an empty string is
     * returned when the folder is missing or cannot be listed.
     */
    @Override
    protected String getClassPathForLoader() {
    	File libFolder = new File(props.getProperty("lib.folder.path", "lib"));
    	if (!libFolder.exists()) {
    		System.err.println("Unable to locate " + libFolder.getAbsolutePath() +
    				". Cannot assign classpath.");
    		return "";
    	}
    	File[] jarFiles = libFolder.listFiles();
    	if (jarFiles == null) {
    		System.err.println("Lib folder did not return any children. Cannot assign classpath.");
    		return "";
    	}
    	StringBuffer classPath = new StringBuffer();
    	for (int i=0; i<jarFiles.length; i++) {
    		if (jarFiles[i].getName().toLowerCase().endsWith(".jar")) {
    			String pathValue = jarFiles[i].getAbsolutePath();
    			if (classPath.length() == 0) {
    				classPath.append(pathValue);
    			} else {
    				classPath.append(";").append(pathValue);
    			}
    		}
    	}
    	return classPath.toString();
    }
    @Override
    protected String getLogPath() {
    	File logsFolder = new File(props.getProperty("log.folder.path", "logs"));
    	return logsFolder.getAbsolutePath();
    }
    @Override
    protected String getServiceDescription() {
    	return props.getProperty("service.description", "Xeams");
    }
    @Override
    protected String getServiceExeFileName() {
    	return props.getProperty("service.exe.name", "Xeams.exe");
    }
    @Override
    protected String getServiceName() {
    	return props.getProperty("service.name", "Xeams");
    }
    /**
     * Start and stop use the same class; procrun calls its static start() and stop() methods.
     */
    @Override
    protected String getStartClass() {
    	return "com.velronia.xeams.server.ServerService";
    }
    @Override
    protected String getStopClass() {
    	return "com.velronia.xeams.server.ServerService";
    }

    
    
    /**
     * Resolved relative to the working directory, not the install folder.
     */
    private static File getConfigFile(){
    	return new File("config", "service.properties");
    }
    
    /**
     * Loads properties from service.properties file
     */
    private void loadProperties() {
    	props = new Properties();
      	File propsFile = getConfigFile();
    	if (!propsFile.exists()) {
    		return;
    	}
    	
    	try (FileReader fr = new FileReader(propsFile)) {
			props.load(fr);
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
    }
    
    /**
     * Sets the maximum memory in service.properties file. If the file exists,
     * the first property whose value starts with -Xmx is replaced with the new value.
     * @param memory In megabytes, such as "512","1024"
     * @return the result of writing a new file; true if the file already existed
     */
    public boolean setMaxMemory(int memory) {
      	File propsFile = getConfigFile();
    	if (!propsFile.exists()) {
    		return TGlob.saveToFile(propsFile, "additional.options.1=-Xmx"+ memory +"m\r\n");
    	}
    	loadProperties();
    	
    	Enumeration keyList = props.keys();
    	while (keyList.hasMoreElements()) {
    		String key = keyList.nextElement().toString();
    		String propValue = props.getProperty(key);
    		if (propValue != null) {
    			if (propValue.startsWith("-Xmx")) {
    				props.setProperty(key, "-Xmx" + memory + "m");
					try (OutputStream os = new FileOutputStream(propsFile)) {
		    			// store rewrites the whole file, so comments and entry order are lost;
		    			// values without -Xmx leave the file untouched.
		    			props.store(os, "");
		    			return true;
					} catch (IOException e) {
						LoggingFW.log(Level.ERROR_INT, this, 
							"Unable to save " + propsFile + ". Error: " + e);
						// A failed save is logged, but the method still returns true.
						return true;
					}
    			}
    		}
    	}
		return true;
    }
    
}
