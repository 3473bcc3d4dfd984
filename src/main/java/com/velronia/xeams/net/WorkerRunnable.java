package com.velronia.xeams.net;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * <p>
 * Title: WorkerRunnable
 * </p>
 * 
 * <p>
 * Description: Runs the main loop of a SmtpProxyWorker and keeps the worker
 * count up to date.
 * </p>
 * 
 * @see SmtpProxyWorker
 * 
 */
final class WorkerRunnable implements Runnable
{
	private SmtpProxyWorker proxyWorker;  
	
	/**
	 * Constructor.
	 * 
	 * @param proxyWorker SmtpProxyWorker Reference to the parent object (SmtpProxyWorker)
	 */
	WorkerRunnable(SmtpProxyWorker proxyWorker)
	{
		this.proxyWorker = proxyWorker;
	} 

	/**
	 * @see Runnable#run()
	 */
	public final void run()
	{
		// Increment the worker count
		synchronized (proxyWorker.workerCountLock)
		{
			// workerCount is static and shared by every worker, so each change is made under
			// proxyWorker.workerCountLock.
			SmtpProxyWorker.workerCount++;
		}

		try
		{	
			proxyWorker.mainLoop();
		
		} catch (Exception ex)
		{
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		}

		// Decrement the worker count 
		synchronized (proxyWorker.workerCountLock)
		{
			// Runs even when mainLoop throws, because the exception is caught and logged above.
			SmtpProxyWorker.workerCount--;
		}
	}
}
