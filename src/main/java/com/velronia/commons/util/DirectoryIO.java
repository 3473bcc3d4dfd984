package com.velronia.commons.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class containing utility methods on a directory
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class DirectoryIO
{
	/**
	 * Deletes a directory by recursively deleting files and sub directories
	 * @param dir Directory to delete.
	 * @return True if the directory is successfully deleted, false otherwise.
	 */
	public static boolean delete (File dir)
	{
		// result stays false unless the directory branch runs, so passing a plain file deletes
		// nothing and returns false.
		boolean result = false;

		if (!dir.exists()) return false;

		// Delete all files and sub-directories under dir
		if (dir.isDirectory())
		{
			File files[] = dir.listFiles ();
			if (files == null) files = new File[0];
			int i = 0;
			for (; i < files.length; i++)
			{
				// Sub-directories are emptied first because File.delete removes only an empty
				// directory. The per-entry results are ignored, and only the final delete of dir
				// decides the return value.
				if (files[i].isDirectory()) delete (files[i]);
				files[i].delete ();
			}
			// Now try again to delete directory itself
			result = dir.delete ();
		}
		return result;
	}
	
	/**
	 * Deletes all files matching the file filter, recursing into sub-directories. A folder
	 * is removed as well when all of its entries were deleted.
	 * This must be used with you are deleting by a specific criteria like date etc
	 * @param folder
	 * @param fileFilter
	 * @return	The number of files and bytes deleted, or null if the folder does not exist.
	 */
	public static DirDeleteHolder delete (File folder, FileFilter fileFilter)
	{
		// A missing folder yields null rather than a zero holder, so callers must check for null
		// before reading the totals.
		if (!folder.exists()) return null;
		
		int totalDeletedFiles = 0;
		long totalBytes = 0;
			
		// Delete all files and sub-directories under dir
		if (folder.isDirectory())
		{
			// Entries that are neither a directory nor a regular file are skipped here. They are
			// never passed to the filter.
			File files[] = folder.listFiles ();
			if (files == null) files = new File[0];
			int i = 0;
			for (; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					DirDeleteHolder tmpHolder = DirectoryIO.delete (files[i], fileFilter);
					
					// Totals from the sub-directory, which may itself have been removed, are added
					// to this folder's totals.
					totalDeletedFiles += tmpHolder.getTotalDeletedFiles();
					totalBytes += tmpHolder.getTotalBytes();
				}
				else if (files[i].isFile())
				{
					if (fileFilter.accept (files[i]))
					{
						// The length is read before deleting because File.length reports 0 once
						// the file no longer exists.
						long fileLength = files[i].length();
						// Only a successful delete is counted. A file the filter accepts but that
						// cannot be removed adds nothing to either total.
						if (files[i].delete ())
						{
							totalBytes += fileLength;
							totalDeletedFiles ++;
						}
					}
				}
			}
			
			// Now try again to delete directory itself if it is empty
			if (files.length > 0 && isFolderEmpty (folder))
				folder.delete ();
		}
		// An existing path that is not a directory gets a holder with both totals at zero.
		return new DirDeleteHolder (totalDeletedFiles, totalBytes);
	}
	
	/**
	 * Deletes all files matching the file name filter, recursing into sub-directories. A folder
	 * is removed as well when all of its entries were deleted.
	 * This must be used with you are deleting by a specific criteria like date etc
	 * @param folder
	 * @param fileFilter
	 * @return	The number of files and bytes deleted, or null if the folder does not exist.
	 */
	public static DirDeleteHolder delete (File folder, FilenameFilter fileFilter)
	{
		if (!folder.exists()) return null;
		
		int totalDeletedFiles = 0;
		long totalBytes = 0;
			
		// Delete all files and sub-directories under dir
		if (folder.isDirectory())
		{
			File files[] = folder.listFiles ();
			if (files == null) files = new File[0];
			int i = 0;
			for (; i < files.length; i++)
			{
				if (files[i].isDirectory())
				{
					DirDeleteHolder tmpHolder = DirectoryIO.delete (files[i], fileFilter);
					
					totalDeletedFiles += tmpHolder.getTotalDeletedFiles();
					totalBytes += tmpHolder.getTotalBytes();
				}
				else
				{
					// Any entry that is not a directory reaches the filter here, with the parent
					// folder and the entry's bare name, as FilenameFilter.accept expects.
					if (fileFilter.accept (folder, files[i].getName()))
					{
						long fileLength = files[i].length();
						if (files[i].delete ())
						{
							totalBytes += fileLength;
							totalDeletedFiles ++;
						}
					}
				}
			}
			// Now try again to delete directory itself
			if (files.length > 0 && isFolderEmpty (folder))
				folder.delete ();
		}
		return new DirDeleteHolder (totalDeletedFiles, totalBytes);
	}
	
	/**
	 * Creates a {@link FileFilter} which filters files based on their date. Use this
	 * with the {@link #delete(File, FileFilter)} method to delete files by date.
	 * @param date	See {@link DateFileFilter#DateFileFilter (int, long)}
	 * @param dateType	See {@link DateFileFilter#DateFileFilter (int, long)}
	 * @return	A {@link DateFileFilter} object
	 */
	public static FileFilter getFileFilterByDate (long date, int dateType)
	{
		// The argument order is swapped: this method takes (date, dateType), but the
		// DateFileFilter constructor takes (dateType, date).
		return new DateFileFilter (dateType, date);
	}
	
	/**
	 * Returns the total number of files under the specified directory. If 'includeSubDirs'
	 * is specified, this goes recursively into sub directories also. If file filter is
	 * provided, it will only count the files that match the filter.
	 * @param folder	The path to examine; a plain file counts as one
	 * @param includeSubDirs	If true, it will include sub directories as well
	 * @param fileFilter	An optional file filter object
	 * @return	The total number of file matching criteria
	 */
	public static long getFileCount (File folder, boolean includeSubDirs, FilenameFilter fileFilter)
	{
		long count = 0;
		if (folder.isDirectory())
		{
			File files[] = null;
			// A filter given to listFiles applies to every entry, so a sub-directory whose name
			// the filter rejects is never descended into.
			if (fileFilter == null)
				files = folder.listFiles ();
			else
				files = folder.listFiles (fileFilter);
			
			// listFiles returns null on an I/O error or when access is denied; that subtree then
			// counts as zero.
			if (files == null) return 0;
			
			// When includeSubDirs is false, a sub-directory is neither counted nor followed,
			// because it is not a regular file.
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory() && includeSubDirs)
					count += getFileCount (files[i], includeSubDirs, fileFilter);
				else if (files[i].isFile ())
					count ++;
		}
		else if (folder.isFile ())
			count = 1;
		
		// A path that does not exist falls through both branches and returns 0.
		return count;
	}
	
	/**
	 * Returns the total size of files under the specified directory, including sub directories.
	 * If file filter is provided, it will only count the files that match the filter.
	 * @param folder	The path to examine; for a plain file its own length is returned
	 * @param fileFilter	An optional file filter object
	 * @return	The total size in bytes of the files matching criteria
	 */
	public static long getFolderSize (File folder, FilenameFilter fileFilter)
	{
		long size = 0;
		// A non-directory path, including a missing one, is measured with File.length, which
		// reports 0 for a file that does not exist.
		if (folder.isDirectory())
		{
			File files[] = null;
			if (fileFilter == null)
				files = folder.listFiles ();
			else
				files = folder.listFiles (fileFilter);
			
			if (files == null) return 0;
			
			// Every entry that is not a directory adds its length, whether or not it is a regular
			// file.
			for (int i = 0; i < files.length; i++)
				if (files[i].isDirectory ())
					size += getFolderSize (files[i], fileFilter);
				else
					size += files[i].length();
		}
		else
			size += folder.length();
			
		return size;
	}
	
	/**
	 * Returns true if the specified folder is empty; false otherwise
	 * @param folder	The folder in question
	 * @return	true if the specified folder is empty; false otherwise
	 */
	public static boolean isFolderEmpty (File folder)
	{
		// Null, non-directory and unreadable paths all return false, so false does not prove that
		// the folder has entries.
		if (folder == null || !folder.isDirectory())
			return false;
		File files[] = folder.listFiles();
		if (files == null)
			return false;
		else if (files.length == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns true if the directory represents a root folder
	 * @param folder
	 * @return
	 */
	public static boolean isRoot (File folder)
	{
		File roots [] = File.listRoots();
		if (roots == null || roots.length == 0) return false;
		
		for (int i=0; i< roots.length; i++)
			if (roots[i].equals (folder)) return true;
			
		return false;
	}
	
	/**
	 * List all folders under a given base directory. The convention of returning relative path is
	 * used where the names of sub folders are: to\be\deleted.
	 * @param baseDirectory	The base directory from where to look for folders.
	 * @param pathSeparator	The string used to separate sub folders.
	 * @return	A list of directories.
	 */
	public static List listSubDirectories (File baseDirectory, String pathSeparator)
	{
		return listSubDirectories (baseDirectory, pathSeparator, null);
	}
	
	/**
	 * List all folders under a given base directory. The convention of returning relative path is
	 * used where the names of sub folders are: to\be\deleted.
	 * @param baseDirectory	The base directory from where to look for folders.
	 * @param pathSeparator	The string used to separate sub folders.
	 * @param regEx 	A regular expression to match the file name. If the file's name matches
	 * 					the regular expression, the name of the file will be added. Pass
	 * 					'null' to return all sub directories.
	 * @return	A list of directories.
	 */
	public static List listSubDirectories (File baseDirectory, String pathSeparator, String regEx)
	{
		List list = new ArrayList (20);
		if (baseDirectory == null || !baseDirectory.exists())
			return list;
		File files[] = baseDirectory.listFiles();
		if (files == null)
			return list;
		int jj = 0;
		for (; jj < files.length; jj++)
		{
			if (files[jj].isDirectory())
			{
				String thisDirName = files[jj].getName();
				// The pattern only decides which names are added. Recursion enters every
				// sub-directory, so a matching folder below a non-matching one is still listed
				// with its full relative path.
				if (regEx == null)
					list.add (thisDirName);
				else if (thisDirName.matches (regEx))
					list.add (thisDirName);
				List subDirNames = listSubDirectories (files[jj], pathSeparator, regEx);
				for (int i2 = 0; i2 < subDirNames.size(); i2++)
				{
					String subDirName = (String) subDirNames.get(i2);
					if (subDirName == null || subDirName.length() <= 0) continue;
					// Child paths are relative to the child, so prefixing builds paths relative to
					// baseDirectory; e.g. "to" + "\" + "be\deleted" gives "to\be\deleted".
					list.add (thisDirName + pathSeparator +  subDirName);
				}
			}
		}
		return list;
	}

	public static void main (String args [])
	{	
		List list = DirectoryIO.listSubDirectories (new File ("/tutorial/bcb/"), "/", "asdfasdfasdfasdf");
		if (list.size() == 0) System.out.println ("Did not return any folders matching your criteria");
		for (int jj = 0; jj < list.size(); jj++)
			System.out.println (list.get(jj).toString());
	}
	
	/**
	 * Prints a list of files in a specified path just like the command line "DIR" command
	 * @param dir	The directory to display
	 * @param os	The output stream to write to
	 * @throws IOException	An error occured while writing to the output stream
	 */
	public static void printDir (File dir, OutputStream os) throws IOException
	{
		if (dir == null || !dir.exists())
		{
			os.write (("Invalid path").getBytes());
			os.flush ();
			return;
		}
		// listFiles also returns null when dir is a plain file, so passing a file prints "Unable
		// to access path".
		File [] files = dir.listFiles ();
		
		if (files == null)
		{
			os.write (("Unable to access path").getBytes());
			os.flush ();
			return;		
		}
		
		StringBuilder sb = new StringBuilder (1024 * 32);
		sb.append ("Directory of ").append (dir.getAbsolutePath()).append ("\r\n\r\n");
		// getBytes uses the platform default charset. The builder is reused for each entry line,
		// and each line is written to the stream as soon as it is built.
		os.write (sb.toString().getBytes());
	
		int dirCount = 0;
		int fileCount = 0;
		int otherCount = 0;
		long totalFileSize = 0;
		for (int i=0; i< files.length; i++)
		{
			sb.setLength (0);
			// First the date
			sb.append (TGlob.padStringR (TGlob.formatDate (files[i].lastModified()), 23, ' '));
			sb.append (files[i].isDirectory () ? " <DIR> " : "       ");
			
			// Then the file size right justified
			sb.append (TGlob.padStringR (TGlob.formatNumber (files[i].length()), 16, ' ')).append (" ");
			
			sb.append (files[i].getName()).append ("\r\n");
			os.write (sb.toString().getBytes());
			// Only regular files add to the byte total. Directories and all other entries are
			// counted separately.
			if (files[i].isFile ())
			{
				totalFileSize += files[i].length();
				fileCount ++;
			}
			else if (files[i].isDirectory ())
			{
				dirCount ++;
			}
			else
			{
				otherCount ++;
			}
		}
		
		sb.setLength (0);
		
		sb.append ("                     ").append (fileCount);
		sb.append (" File(s) ").append (TGlob.padStringR (TGlob.formatNumber(totalFileSize), 16, ' ')).append (" bytes        \r\n");
		sb.append ("                     ").append (dirCount);
		// File.getFreeSpace reports the free space of the partition holding dir, and 0 if the path
		// does not name a partition.
		sb.append (" Dir(s) ").append (TGlob.padStringR (TGlob.formatNumber(dir.getFreeSpace()), 16, ' ')).append (" bytes free   \r\n");
		sb.append ("                     ").append (otherCount).append (" Other object(s) \r\n");
		os.write (sb.toString().getBytes());
		os.flush ();
	}
	
	/**
	 * Sorts an array of files using a {@link FileComparator}
	 * @param files
	 */
	public static File [] sort (File [] files)
	{
		if (files == null) return null;
		// The array is sorted in place and the same array is returned; null is passed through
		// unchanged.
		Arrays.sort (files, new FileComparator ());
		return files;
	}
}
