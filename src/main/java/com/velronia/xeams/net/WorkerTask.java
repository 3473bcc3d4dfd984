package com.velronia.xeams.net;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.pool.ThreadPoolCallback;

/**
 * <p>
 * Title: WorkerTask
 * </p>
 * 
 * <p>
 * Description: Runs the main loop of a SmtpProxyWorker in a pooled thread and
 * keeps the worker count up to date.
 * </p>
 * 
 * @see SmtpProxyWorker
 * 
 */
final class WorkerTask implements ThreadPoolCallback
{
	private SmtpProxyWorker proxyWorker;  
	
	/**
	 * Constructor.
	 * 
	 * @param proxyWorker SmtpProxyWorker Reference to the parent object (SmtpProxyWorker)
	 */
	WorkerTask(SmtpProxyWorker proxyWorker)
	{
		this.proxyWorker = proxyWorker;
	} 

	/**
	 * @see com.velronia.commons.util.pool.ThreadPoolCallback#runInAnotherThread(java.lang.Object)
	 */
	public final void runInAnotherThread(Object param)
	{		
		try
		{
			// Increment the worker count
			synchronized (proxyWorker.workerCountLock)
			{
				// Uses the same lock as WorkerRunnable, so the static count stays consistent
				// whichever runner started the worker.
				SmtpProxyWorker.workerCount++;
			}

			// The pool's param argument is not used; all state comes from proxyWorker.
			try
			{
				proxyWorker.mainLoop();
			} finally
			{
				// Decrement the worker count
				synchronized (proxyWorker.workerCountLock)
				{
					SmtpProxyWorker.workerCount--;
				}
			}
		
		} catch (Exception ex)
		{
			// Exceptions are only logged and never passed back to the pool.
			LoggingFW.log(Level.ERROR_INT, this, ex.getMessage(), ex);
		}
	}
}
