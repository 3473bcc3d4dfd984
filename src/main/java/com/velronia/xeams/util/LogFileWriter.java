/*
 * Keeps one buffered, append-mode PrintWriter per log file path so each write does not reopen the
 * file. The singleton registers itself with ScheduledTaskManager when it is created. writeLog only
 * buffers lines, and each scheduled run flushes every writer. When the server shuts down, the run
 * closes and forgets them all. The methods that touch the map are synchronized on the instance.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class LogFileWriter implements ScheduledTask 
{
	private static LogFileWriter instance = null;
	private Hashtable writers = new Hashtable();
	
	private LogFileWriter()
	{
		ScheduledTaskManager.getInstance().register(this);
	}
	
	private PrintWriter openWriter(String filePath) 
	{
		PrintWriter pw = null;
		try 
		{
			// Autoflush is off, so text reaches disk only on a scheduled flush or close; an
			// IOException is rethrown unchecked as VelroniaException.
			pw = new PrintWriter(new BufferedWriter(new FileWriter(filePath, true)), false);
			writers.put(filePath, pw);
		} catch (IOException e) {
			throw sneakyThrow(new VelroniaException(e.getMessage(), e));
		}
		return pw;
	}
	
	public static synchronized LogFileWriter getInstance()
	{
		if(instance == null)
			instance = new LogFileWriter();
		
		return instance; 
	}
	
	public String getScheduledTaskName() {
		return "Log file Writer";
	}

	public synchronized void runScheduledTask(boolean isServerShuttingDown) 
	{
		PrintWriter pw;
		for(Enumeration en = writers.elements(); en.hasMoreElements();)
		{
			pw = (PrintWriter)en.nextElement();
			pw.flush();
			if(isServerShuttingDown)
				pw.close();
		}
		// Clearing the map lets a later writeLog reopen the file instead of writing to a closed
		// writer.
		if(isServerShuttingDown)
			writers.clear();
	}
	public synchronized void writeLog(String msg, String filePath) throws VelroniaException
	{
		PrintWriter pw = (PrintWriter)writers.get(filePath);
		if(pw == null)
			pw = openWriter(filePath);
		
		pw.println(msg);
	}

	// Throws the given exception without declaring it, so callers need no throws clause.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
