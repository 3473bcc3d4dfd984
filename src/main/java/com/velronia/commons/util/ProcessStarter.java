package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class executes a process and waits for it to finish
 */

public class ProcessStarter {

	/**
	 * Once set, this applies to every later spawnChild call on this instance.
	 */
	private boolean closeOutputStreamBeforeWaiting = false;
	
	public static void main( String [] args ) {
		ProcessStarter ps = new ProcessStarter();
		ps.spawnChild("\\windows\\system32\\ipconfig", System.out, System.err, null);
	}
	
	public int quickCommand( String command , StringBuffer stdOut, StringBuffer stdErr){
		return quickCommand ( new String[] {command} , stdOut, stdErr);
	}

	public int quickCommand( String [] command , StringBuffer stdOut, StringBuffer stdErr){
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int result = spawnChild(command, out, err, null);
		// A negative result means exec failed or the wait was interrupted, and the buffers are
		// left untouched.
		if ( result >= 0 ) {
			// Need to wait till all output has come back
			TGlob.sleep(500);
			if ( stdOut != null )
				stdOut.append(new String(out.toByteArray()));
			if ( stdErr != null )
				stdErr.append(err.toString());
		}
		return result;
	}
	
	public void setCloseOutputStreamBeforeWaiting() {
		closeOutputStreamBeforeWaiting  = true;
	}
	
	/**
	 * Launces the program and returns the result after the program has completed
	 * 
	 * @param command
	 *            The command to be executed
	 */
	public int spawnChild( String command ){
		return spawnChild ( new String[] {command} , null, null, null);
	}

	/**
	 * Launces the program and returns the result after the program has completed
	 * 
	 * @param command
	 *            The command to be executed
	 * @param out
	 *            The outputstream for the standard output
	 * @param err
	 *            The outputstream for the standard error
	 */
	public int spawnChild( String command, OutputStream out, OutputStream err, String [] envp){
		return spawnChild ( new String[] {command} , out, err, envp);
	}

	/**
	 * Launces the program and returns the result after the program has completed
	 * 
	 * @param command
	 *            The command to be executed
	 * @param out
	 *            The outputstream for the standard output
	 * @param err
	 *            The outputstream for the standard error
	 */

	public int spawnChild( String [] command, OutputStream out, OutputStream err, String [] envp) {
		try {
			Process process;
			process = Runtime.getRuntime().exec(command, envp);
			// Both pipes are drained on their own threads, started before waitFor, so a child that
			// fills either pipe does not block forever.
			StreamPumper errP = new StreamPumper(this, process.getErrorStream(), "ERROR: ", err);
			StreamPumper outP = new StreamPumper(this, process.getInputStream(), "", out);
			errP.start();
			outP.start();
			try {
				// Closing stdin lets a child that reads input see end of input instead of waiting
				// for more.
				if ( closeOutputStreamBeforeWaiting )
					process.getOutputStream().close();
				int exitCode = process.waitFor();
				// The pumpers end when the child's pipes close; waiting for them hands the caller
				// all of the output.
				errP.join();
				outP.join();
				return exitCode;
			} catch (InterruptedException e) {
				process.destroy();
				Thread.currentThread().interrupt();
				LoggingFW.log ( Level.ERROR_INT, this, e.getMessage(), e );
			}
		} catch (IOException e) {
			LoggingFW.log ( Level.ERROR_INT, this, e.getMessage(), e );
		}
		// -1 is returned for both an exec failure and an interrupted wait, so callers cannot tell
		// them from that value alone.
		return -1;
	}
	
	/**
	 * Executes the specified command and the environment variables using
	 * Runtime.exec() and returns immediately. Useful for running processes
	 * that detach, or multiple processes at the same time.
	 * 
	 * @param cmd		The Command name/line to be executed  
	 * @param env		The environment variables 
	 * @return true		If whatever was required was executed
	 */
	
	public boolean spawnChildWithoutWaiting (String [] cmd, String [] env){
		try {
			// The child's output pipes are not drained and the process is not tracked. true only
			// means exec did not throw.
			Runtime.getRuntime().exec(cmd, env);
			return true;
		} catch (Exception e) {
			LoggingFW.log ( Level.ERROR_INT, this, e.getMessage(), e );
			return false;
		}
	}
}
