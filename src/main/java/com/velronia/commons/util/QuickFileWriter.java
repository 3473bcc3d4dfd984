package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <PRE>
 * Description:
 * 		A class for quickly writing text into a file. Output is buffered and
 * flushed by the scheduler. It allows for multiple file streams to be opened. The file
 * streams are accessed via the use of their unique file names.  
 * </PRE>
 */

public class QuickFileWriter implements ScheduledTask {

	// Stored as <fileName, oPw>
	private Hashtable writers = new Hashtable ();
	/**
	 * Single shared instance, created lazily on first getInstance call.
	 */
	private static QuickFileWriter instance = null;
	
	private QuickFileWriter () {
		// Registration lets the scheduler call runScheduledTask, which is what moves buffered
		// lines to disk.
		ScheduledTaskManager.getInstance().register(this);
	}

	/**
	 * Opens a PrintWriter appending to the given file and stores it.
	 * @param fileName
	 * @return
	 * @throws VelroniaException 
	 */
	private PrintWriter openWriter (String fileName) throws VelroniaException {
		PrintWriter oPw = null;
		try {
			// Append mode with autoflush off: lines stay in the buffer until a flush.
			oPw = new PrintWriter (new BufferedWriter (new FileWriter (fileName, true)), false);
			// Keyed by the exact file name string, so two spellings of one path get two writers.
			writers.put (fileName, oPw);
			return oPw;
		} catch (IOException ex) {
			throw new VelroniaException (ex.getMessage(), ex);
		}
	}

	public void flushAll () {
		// Passing false flushes without closing, so the writers stay usable.
		runScheduledTask(false);
	}

	public static synchronized QuickFileWriter getInstance () {
		if (instance == null) {
			instance = new QuickFileWriter ();
		}
		return instance;
	}


	@Override
	public String getScheduledTaskName () {
		return "Quick file Writer";
	}

	@Override
	public void runScheduledTask (boolean isDone) {
		Enumeration<PrintWriter> enumeration = writers.elements();
		PrintWriter oPw = null;

		// Flush all file streams
		while(enumeration.hasMoreElements()) {
			// Flush and close the current open stream
			oPw = enumeration.nextElement();
			oPw.flush();
			// isDone set to true closes each writer after flushing it.
			if(isDone) {
				oPw.close();
			}
		}
	}

	/**
	 * Synchronized so the lookup and the open happen together and each name gets one writer.
	 */
	public synchronized void writeLog (String logLine, String fileName) throws VelroniaException {
		PrintWriter oPw = (PrintWriter)writers.get(fileName);
		if (oPw == null) {
			oPw = openWriter(fileName);
		}
		oPw.println(logLine);
	}
	
}
