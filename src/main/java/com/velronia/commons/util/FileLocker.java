package com.velronia.commons.util;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * A simple class for locking a file. This is a wrapper around Java's FileLock.
 * <p>
 * If a second lock is attempted on an overlapping region in the same virtual 
 * machine, an OverlappingFileLockException is thrown. A lock is released when 
 * the file is closed or the virtual machine exits.
 *
 */
public class FileLocker
{
	/** 
	 * The lock is released when the file is closed, so the file is kept open 
	 * until the user calls 'releaseLock()' method.
	*/
	private RandomAccessFile file = null;

	/** The lock object itself. **/
	private FileLock lock = null;

	
	/**
	 * Creates an instance of this class
	 */
	public FileLocker ()
	{
	}
	
	public static void main (String args [])
	{

		FileLocker fl = new FileLocker ();
		File lockFile = new File ("C:\\temp\\Passport.txt");
		try
		{
			boolean obtained = fl.lockFile (lockFile);
			if (!obtained)
			{
				System.out.println ("Sorry, could not achive it.");
			}
			else
			{
				System.out.println ("Lock achieved");
			}
			try
			{
				Thread.sleep (4000);
			}
			catch (InterruptedException e)			
			{
				e.printStackTrace();
			}
			TGlob.prompt ("Hit ENTER to release lock", "");
			if (obtained)
			{
				fl.releaseLock();
				System.out.println ("Lock released");
			}
			else
			{
				System.out.println ("Done");
			}
		}
		catch (VelroniaException e)
		{
			e.printStackTrace();
		}
		TGlob.prompt ("Hit Enter to exit", "");
	}
	
	/**
	 * Checks if a file can be locked. It tries to lock the file on the disk and then
	 * unlocks it and returns true if the attempt is successful; otherwise it returns
	 * false.
	 * @param file	file to lock
	 * @return	True if the file can be locked; false otherwise
	 */
	public boolean canTheFileBeLocked (File file)
	{
		try
		{
			// If this instance already holds a lock, lockFile throws, and this method returns
			// false.
			boolean obtained = lockFile (file);
			if (obtained)
			{
				// The answer only describes the moment of the check, because the lock is not kept
				// afterwards.
				releaseLock(); // Don't need it anymore
				return true;
			}
		}
		catch (VelroniaException e)
		{
			return false;
		}
		return false;
	}
	
	/**
	 * Locks the specified file for exclusive use. If it returns false, it means the lock
	 * could not be acquired.
	 * @param fileToLock	Provides the file to lock
	 * @return	True if the lock was successfully acquired; false otherwise
	 */
	public boolean lockFile (File fileToLock) throws VelroniaException
	{
		// Each instance holds at most one lock. A second lockFile without releaseLock throws
		// instead of dropping the file that is still open.
		if (lock != null || this.file != null) 
			throw new VelroniaException ("File is already locked");
		
		try
		{
			// "rw" mode creates the file if it is missing. If opening fails, file stays null and
			// nothing needs closing.
			file = new RandomAccessFile (fileToLock, "rw"); 
			FileChannel fc = file.getChannel();
			// tryLock returns null at once when another program holds an overlapping lock, instead
			// of blocking.
			lock = fc.tryLock();
			if (lock != null)
				return true;
		}
		catch (FileNotFoundException fnfe)
		{
			return false;
		}
		catch (IOException ioe)
		{
			// releaseLock closes the opened file so this instance can lock again.
			releaseLock();
			return false;
		}
		catch (OverlappingFileLockException ofle)
		{
			// This is thrown when this virtual machine already holds an overlapping lock, for
			// example through another FileLocker on the same file.
			LoggingFW.log (Level.ERROR_INT, this, "Unable to lock file: " + fileToLock.getAbsolutePath() + ". " + ofle);
			releaseLock();
			return false;
		}
		// No lock obtained; close the file so this object can be used again
		releaseLock();
		return false;
	}
	
	/**
	 * Releases any lock held by this object and closes the underlying file. This method
	 * self-corrects any problems.
	 */
	public void releaseLock ()
	{
		try
		{
			if (lock != null)
				lock.release ();
			if (file != null)
				file.close();
		}
		catch (IOException ioe)
		{
			LoggingFW.log (Level.ERROR_INT, this, "Unable to release lock. " + ioe.getMessage());
		}
		// Both fields are cleared even if release or close throws, so the next lockFile call does
		// not report "already locked".
		lock = null;
		file = null;
	}
}
