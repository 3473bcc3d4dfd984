package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Properties;

/**
 * <PRE>
 * Description:
 * 		Installs and uninstalls an application as a Windows service by running procrun.
 * </PRE>
 */
public abstract class ProcrunInstaller {
	/**
	 * Return codes of installService and uninstallService. Success is 2, not 0, so a zero result
	 * never means success.
	 */
	public static final int RETCODE_EXE_NOT_FOUND = 1;
	public static final int RETCODE_SUCCESS = 2;
	public static final int RETCODE_LOADER_NOT_FOUND = 3;
	public static final int RETCODE_UNEXPECTED_ERROR = 4;
	
	/**
	 * Source name passed to LoggingFW by the methods that log under a fixed name rather than this
	 * instance.
	 */
	protected static final String LOG_STR = "ProcrunInstaller";

	/**
	 * Builds the command line for performing service installation
	 * 
	 * @param buff        StringBuffer object in which the command line string will be assembled
	 * @param separator   Separator string to be placed between successive tokens
	 * @throws VelroniaException In case of error
	 */
	protected void buildCommandLineForInstall (StringBuffer buff, String separator) throws VelroniaException {
			// Tokens are procrun arguments: the executable, then //IS// with the service name to
			// install it. getAbsolutePathForServiceExe throws before anything is appended when the
			// executable is missing. No separator follows the PidFile value because
			// buildOptionsString puts one before each of its entries. getJavaHome may return an
			// empty string, leaving a trailing separator.
			buff.append(getAbsolutePathForServiceExe()).append(separator).			
				append("//IS//").append(getServiceName()).append(separator).	
				append(getDisplayName(getServiceDescription())).append(separator).	
				append("--Install=").append(getAbsolutePathForServiceExe()).append(separator).
				append("--Jvm=").append(getJVMDllPath()).append(separator).
				append("--Startup=auto").append(separator).
				append("--StartMode=jvm").append(separator).	// Run the JVM in-process through jvm.dll instead of java.exe
				append("--StopMode=jvm").append(separator).		// Run the JVM in-process through jvm.dll instead of java.exe
				append("--StartClass=").append(getStartClass()).append(separator).
				append("--StopClass=").append(getStopClass()).append(separator).
				append("--StartMethod=start").append(separator).
				append("--StopMethod=stop").append(separator).
		
				append("--Classpath=").append(getClassPathForLoader()).append(separator).
				
				// Logging features... have one log file for console output
				append("--LogPath=").append(getLogPath()).append(separator).
				append("--LogPrefix=").append(getServiceName()).append(separator).
				append("--StdOutput=").append(getLogPath()).append(getStdoutFileName()).append(separator).
				append("--StdError=").append(getLogPath()).append(getStderrFileName()).append(separator).
				append("--PidFile=").append(getPidFile()).
				// Add any additional parameters plus JRE's /bin path
				append(buildOptionsString(separator)).
				append(separator).append(getJavaHome());
	}

	/**
	 * Builds the command line required to uninstall the service.
	 * 
	 * @param buff        StringBuffer object in which the command line string will be assembled
	 * @param separator   Separator string to be placed between successive tokens
	 * @throws VelroniaException In case of error
	 */
	protected void buildCommandLineForUninstall (StringBuffer buff, String separator) throws VelroniaException {
		// //DS// removes the service; only the executable and the service name are needed.
		buff.append(getAbsolutePathForServiceExe()).append(separator).			
			append("//DS//").append(getServiceName()).append(separator);
	}

	/**
	 * Builds string which contains additional JVM paramters required by this
	 * service.
	 * 
	 * @param  separator String used to tokenize the result so it can be fed into Runtime.exec() method
	 * @return String contains customized JVM parameters  
	 */
	protected abstract String buildOptionsString(String separator);
	
	
	/**
	 * Builds string contains additional JVM options found in the given properties.
	 * 
	 * The word JVM in this context refers to the GUI element in the service installer dialog 
	 * box normally labeled as <b>Java Options</b>
	 * 
	 * The entries must start with <b>additional.options.</b>
	 * 
	 * <pre>
	 *  Example
	 *  =======
	 *    
	 *    additional.options.1=-Xdebug
	 *    additional.options.2=-Xrunjdwp:transport=dt_socket,address=9779,suspend=n,server=y
	 *    additional.options.3=-Dcom.sun.management.jmxremote.port=12055
	 *    
	 * </pre> 
	 * 
	 * @param separator String used to tokenize result so it can be fed into Runtime.exec() method
	 * @param props     Properties holding the option entries
	 * @return String contains additional JVM parameters 
	 */
	protected String buildOptionsString(String separator, Properties props) {
		// The first matching key gets --JvmOptions= and later ones ++JvmOptions=, so all entries
		// reach procrun, not just the last. Keys come in Properties hash order, not by numeric
		// suffix. Example: .1=-Xdebug and .2=-Xmx1g may give
		// "|--JvmOptions=-Xmx1g|++JvmOptions=-Xdebug". No matching key gives an empty string.
		StringBuffer			retStr			= new StringBuffer();
		Enumeration<Object>	enumeration;
		String				key;

		enumeration = props.keys();
		while(enumeration.hasMoreElements()) {
			key = enumeration.nextElement().toString();
			if(key.startsWith("additional.options.")) {
				if(retStr.length() == 0) {
					retStr.append(separator).append("--JvmOptions=").append(props.getProperty(key));
					continue;
				}
				retStr.append(separator).append("++JvmOptions=").append(props.getProperty(key));
			}
		}
		return retStr.toString();
	}
	
	/**
	 * Encloses a string with double quotes if it contains a <b>space</b>.
	 * 
	 * If the string is <b>null</B>, an empty string is returned
	 * 
	 * @param str String to be enclosed with quotes
	 * @return String unchanged if it has no space, otherwise enclosed with quotes
	 */
	protected String encloseWithQuotesIfNecessary(String str) {
		if(str == null) {
			return "";
		}
		// Only a space triggers quoting; tabs and embedded quotes are left as they are.
		if(str.indexOf(32) == -1) { // 32 = space
			return str;
		}
		return "\"".concat(str).concat("\"");
	}

	/**
	 * Ensure local host JAR file exist.
	 * 
	 * When procrun.exe runs the main program, it invokes the static <code>start()</code> routine found
	 * in the startup class, which is located within a JAR file. If the JAR file is missing, the service
	 * will not start. 
	 */
	protected abstract void ensureJARFileExists();

	/**
	 * Builds the command line without executing it and returns it as a string. This string can be used for
	 * troubleshooting purposes. 
	 *  
	 * @param install If set true, then a command line for the <b>install</b> install option is built.
	 *                If set to false, then the uninstall option is used.
	 * @return        String representing the command line used to perform service install or uninstall  
	 */
	public String executeDryRun (boolean install) {
		// A space separator makes the command readable. If building fails, the error is logged and
		// whatever was appended before the failure is returned, possibly an empty string.
		StringBuffer	options	= new StringBuffer();
		String			separator = " ";
		
		try {
			if (install) {
				buildCommandLineForInstall(options, separator);
			} else {
				buildCommandLineForUninstall(options, separator);
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to build command line: " + ex.getMessage());
		}
		return options.toString();
	}

	/**
	 * Executed the command line for the task of installing the service on Windows.
	 * 
	 * The routine launches procrun.exe  
	 * 
	 * @param dataAr String array representing the command line
	 */
	protected void executeInstallerExe (String[] dataAr) {
		// Standard output and standard error share one buffer, logged after spawnChild returns.
		LoggingFW.log(Level.INFO_INT, LOG_STR, "Executing: " + TGlob.arrayToStr(dataAr, " "));
		ProcessStarter proc   = new ProcessStarter();
		ByteArrayOutputStream	out   = new ByteArrayOutputStream();
		proc.spawnChild(dataAr, out, out, null);
		LoggingFW.log(Level.INFO_INT, LOG_STR, "Service installer output:\r\n" + out.toString());
	}

	/**
	 * Returns the full path to the file named proprun.exe, the executable responsible for
	 * starting services under Windows. 
	 * 
	 * @return String representing paht to procrun.exe 
	 * @throws VelroniaException Raised if the file does not exist
	 */
	protected String getAbsolutePathForServiceExe () throws VelroniaException {
		// A relative name resolves against the working directory. A missing file raises
		// RETCODE_EXE_NOT_FOUND, which installService and uninstallService return.
		File file = new File(getServiceExeFileName());
		if (!file.exists()) {
			throw new VelroniaException("Unable to locate " + getServiceExeFileName(), RETCODE_EXE_NOT_FOUND);
		}
		return file.getAbsolutePath();
	}

	/**
	 * Returns the classpath to be passed to procrun.exe. The class path
	 * points to the location of the startup JAR file  
	 * @return
	 */
	protected abstract String getClassPathForLoader();

	/**
	 * Returns command line argument containing service long/descriptive
	 * name. This is the name displayed inside Service Manager snapin
	 *    
	 * @return String
	 */
	protected String getDisplayName (String serviceDesc) {
		return "--DisplayName=" + serviceDesc;
	}

	protected String getJavaHome() {
		// Resolved against the working directory. When absent, an empty string is returned and the
		// JavaHome option is left out.
		File f = new File("jre/bin");
		if (f.exists()) {
			return "--JavaHome=" + f.getAbsolutePath();	
		} else {
			LoggingFW.log(Level.INFO_INT, LOG_STR, "jre/bin/java.exe not found. Skipping JavaHome parameter.");
		}
		return "";
	}

	/**
	 * Returns full path to the main JVM DLL on Windows
	 * 
	 * @return String containing the path
	 */
	protected String getJVMDllPath () {
		// A client jvm.dll is preferred over a server one; with neither present, procrun receives
		// the value "auto".
		File			f	= new File("jre\\bin\\client\\jvm.dll");
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		f	= new File("jre\\bin\\server\\jvm.dll");
		if (f.exists()) {
			return f.getAbsolutePath();
		}
		LoggingFW.log(Level.WARN_INT, this, "JVM.DLL not found. Assuming it will be found on machine PATH");
		return "auto";
	}

	/**
	 * Returns path to the log folder 
	 * 
	 * @return String path to the log folder  
	 */
	protected abstract String getLogPath ();

	protected String getPidFile() {
		return "Service.pid";
	}

	/**
	 * Returns short textual service description
	 * 
	 * @return String consists of one-two text lines
	 */
	protected abstract String getServiceDescription();

	/**
	 * Returns the full path to the procrun.exe
	 * @return String pointing to procrun.exe
	 */
	protected abstract String getServiceExeFileName();

	/**
	 * Returns short string name of the service. Service is usually
	 * started and stopped by using this name
	 * 
	 * @return String containing short name of the service
	 */
	protected abstract String getServiceName();

	/**
	 * Returns name of the java class with entry point into the service. This class
	 * is usually the one which has a routine <code>main</code> or <code>start</code>
	 * 
	 * @return String containing name of the startup java class
	 */
	protected abstract String getStartClass();

	/**
	 * Returns the name of the log file into which error output will be printed
	 * 
	 * @return String expected to be located under getLogPath()
	 */
	protected String getStderrFileName() {
		// The leading backslash is needed because this is appended directly after getLogPath()
		// with nothing between.
		return "\\SrvStdErr.log";
	}

	/**
	 * Returns the name of the log file into which console output will be printed
	 * 
	 * @return String expected to be located under getLogPath()
	 */
	protected String getStdoutFileName() {
		return "\\SrvStdOut.log";
	}

	/**
	 * Returns name of the java class with service shoutdown routine. This class
	 * is usually the one which has a routine <code>stop</code>
	 * 
	 * @return String containing name of the java class with shutdown routine
	 */
	protected abstract String getStopClass();

	/**
	 * Installs an application as a service. 
	 * 
	 * Errors are logged and reported through the return code.
	 */
	public int installService (boolean start) {
		String[]		dataAr			= null;
		StringBuffer	options			= new StringBuffer();
		// A "|" separator keeps paths that contain spaces as single tokens in the argument array,
		// so no value may itself contain "|".
		String			separator		= "|";
		int				returnCode		= RETCODE_SUCCESS;  
		
		// Spawn a new process and run the command line 
		try {
			// The JAR is ensured first and the executable is checked while building, so nothing
			// runs when either is missing.
			ensureJARFileExists();
			buildCommandLineForInstall(options, separator);
			dataAr = new TokenHolder(options.toString(), separator).getAsStringArray();
			executeInstallerExe(dataAr);
			if (start) {
				// Runs only after the installer process has been spawned and its output logged.
				startStopService(true);
			}
		} catch (VelroniaException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			if (ex.getErrorCode () > 0) {
				returnCode = ex.getErrorCode ();
			} 
		} catch (Throwable ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			returnCode = RETCODE_UNEXPECTED_ERROR;
		}
		return returnCode;
	}

	/**
	 * Starts or stops the service
	 */
	public void startStopService (boolean start) {
		ProcessStarter proc = new ProcessStarter();
		
		String[] dataAr = new String[3];
		// Uses "net start" or "net stop" with the short service name, not the display name.
		dataAr[0] = "net";
		dataAr[1] = (start ? "start" : "stop");
		dataAr[2] = getServiceName();
		ByteArrayOutputStream out = new ByteArrayOutputStream(4*1024);
		proc.spawnChild(dataAr, out, out, null);
		LoggingFW.log(Level.INFO_INT, LOG_STR, "Service " + dataAr[1] + "\r\n" + out.toString());
	}

	/**
	 * Performs the uninstall of a service on Windows
	 * @return
	 */
	public int uninstallService() {
		String[]		dataAr		= null;
		StringBuffer	options		= new StringBuffer();
		String			separator	= "|";
		int				returnCode	= RETCODE_SUCCESS;
		
		try {
			// No ensureJARFileExists here; removal does not need the startup JAR.
			buildCommandLineForUninstall(options, separator);
			dataAr = new TokenHolder(options.toString(), separator).getAsStringArray();
			executeInstallerExe(dataAr);
		} catch (VelroniaException ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			if (ex.getErrorCode () > 0) {
				returnCode = ex.getErrorCode ();
			} 
			
		} catch (Throwable ex) {
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage());
			returnCode = RETCODE_UNEXPECTED_ERROR;
		}
		return returnCode;
	}
}
