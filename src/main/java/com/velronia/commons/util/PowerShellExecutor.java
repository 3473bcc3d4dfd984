package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * This class is used to run a powershell script
 */

public class PowerShellExecutor {

	static private PowerShellExecutor instance = null;
	
	private File executableFile = null;
	
	/**
	 * Returns an instance of this singleton class
	 */

	static public PowerShellExecutor getInstance() {
		if ( instance == null )
			instance = new PowerShellExecutor();
		return instance;
	}

	/**
	 * Constructor with privated scope
	 */
	
	private PowerShellExecutor() {
		// Does nothing
	}

	/**
	 * Runs the script and returns the standard output and standard
	 * error output using the passed in string buffers. The boolean 
	 * determines if the output should be returned in XML format. 
	 * 
	 * @param scriptPath	The script to run
	 * @param stdOut		The standard output
	 * @param stdErr		The standard error output
	 * @param outputXML		Indicates if the output should be in XML
	 * @return				The exit code 
	 */
	
	public int executeScript(String scriptPath, StringBuffer stdOut, StringBuffer stdErr, boolean outputXML){
		if ( scriptPath == null || scriptPath.length() == 0){
			stdErr.append("Script path is either null or empty. Cannot run.");
			// Returns 0 although nothing ran. The message in stdErr is the only signal.
			return 0;
		}
		ProcessStarter ps = new ProcessStarter();
		// The '|' separators let TokenHolder split the line into arguments, e.g.
		// "...powershell.exe|-OutputFormat|XML|-ExecutionPolicy|ByPass|-File|c:\s.ps1". A '|'
		// inside scriptPath splits it too.
		String outType = outputXML == true ? "|-OutputFormat|XML" : "";
		// executableFile is set by isSupported(), which is called here if it has not run yet.
		if ( executableFile == null && !isSupported() ) {
			stdErr.append("PowerShell is not supported. Cannot run.");
			return -1;
		}
		String cmdLine = new StringBuilder(executableFile.getAbsolutePath())
							.append(outType)
							.append("|-ExecutionPolicy|ByPass|-File|")
							.append(scriptPath).toString();
		String [] cmds = new TokenHolder(cmdLine, "|").getAsStringArray(true);
		ByteArrayOutputStream stdOutBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream stdErrBytes = new ByteArrayOutputStream();
		LoggingFW.log(Level.DEBUG_INT, "PowerShellExecutor", new StringBuilder("About to run: ").append(scriptPath).toString());
		// Closes the child's input before waiting, so a script that reads input sees end of input
		// instead of stalling waitFor.
		ps.setCloseOutputStreamBeforeWaiting();
		int exitCode = ps.spawnChild(cmds, stdOutBytes, stdErrBytes, null);
		LoggingFW.log(Level.DEBUG_INT, "PowerShellExecutor", new StringBuilder("Exit code for: ").append(scriptPath).append(" is ").append(exitCode).toString());
		// Bytes are decoded with the platform default charset.
		stdOut.append(stdOutBytes.toString());
		stdErr.append(stdErrBytes.toString());
		return exitCode;
	}
	
	/**
	 * Returns true if the PowerShell is installed
	 * 
	 * @return				True if Powershell is supported
	 */

	public boolean isSupported() {
		if ( ! OSInfo.isWindows() )
			return false;
		// The path is resolved once and cached, but exists() is checked again on every call.
		if ( executableFile == null ) {
			// Need to find out if PowerShell is installed. In order to do that we need to determine where powershell.exe is located
			String winDir = System.getenv().get("windir");
			if ( winDir == null ) {
				// A path that cannot exist makes isSupported() return false when windir is not
				// set.
				executableFile = new File("SomeInvalidPath.notfound");
			} else {
	    		// C:\WINDOWS\System32\WindowsPowerShell\v1.0
	    		String path = new StringBuilder(winDir).append("\\System32\\WindowsPowerShell\\v1.0\\powershell.exe").toString();
	    		executableFile = new File(path);
			}
		}
		return executableFile.exists();
	}
}
