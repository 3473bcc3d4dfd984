package com.velronia.commons.util;

import java.io.File;

/**
 * A helper class to provide properties of a file that can be used to sort or
 * otherwise manipulate a list of files. This object may be used in conjunction with
 * {@link java.util.Arrays} to perform sorting. The constructor specifies the sort dimension
 * such as file size or date and also the sort direction. An example of using this object 
 * is shown below:
 * <pre>
 * 	container = new FileProperties [files.length];
 *	for (int i = 0; i < files.length; i++)
 *	{
 *		container [i] = new FileProperties (files[i], FileProperties.SORTBY_DATE, descending);
 *	}
 *	Arrays.sort (container);
 * </pre>
 * In this example, the array container is loaded from the array 'files' whose elements are
 * of type File. A loop going through this array of files creates a new instance of the 
 * FileProperties. Notice how it passes the file and the property names to the constructor of
 * FileProperties. After the array is constructed, the Arrays.sort is called to sort the array.
 * Here is how we can display the items from the sorted array:
 * <pre>
 * 	for (int i = 0; i < container.length; i++)
 *	{
 *		System.out.println (container [i].getFile().getName());
 *	}
 * </pre>
 *
 */
public class FileProperties implements Comparable
{
	/** Sort properties by file date **/
	public static final int SORTBY_DATE = 1;
	/** Sort properties by file size **/
	public static final int SORTBY_SIZE = 2;
	/** Sort properties by file name **/
	public static final int SORTBY_NAME = 3;

	/** The file itself **/	
	private File file;
	
	/** either SORTBY_DATE, SORTBY_SIZE, SORTBY_NAME **/
	private int sortField;
	
	/** if true, the file list is sorted descending; ascending otherwise **/
	private boolean descending;

	/**
	 * The receiver's sortField and descending decide each comparison. All instances in one array
	 * must share the same settings, or the order is inconsistent.
	 */
	public FileProperties (File file, int sortField, boolean descending)
	{
		this.file = file;
		this.sortField = sortField;
		this.descending = descending;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public int compareTo (FileProperties o)
	{
		FileProperties otherFile = o;
		int tmpResult = 0;
		// An unknown sortField leaves every result at 0. Arrays.sort on objects is stable, so the
		// original order is kept.
		switch (sortField)
		{
		case SORTBY_DATE:
			// Long.compare avoids the overflow that subtracting two longs and casting the result
			// to int could cause.
			tmpResult = Long.compare (this.file.lastModified(), otherFile.file.lastModified());
			break;
		case SORTBY_SIZE:
			tmpResult = Long.compare (this.file.length(), otherFile.file.length());
			break;
		case SORTBY_NAME:
			// Names are compared case-sensitively by String order, so "Zeta" sorts before "alpha".
			tmpResult = this.file.getName().compareTo(otherFile.file.getName());
			break;
		}
		if (descending) tmpResult = -tmpResult;
		return tmpResult;
	}

	@Override
	public int compareTo (Object obj)
	{
		// The raw Comparable entry point casts its argument, so comparing with any other type
		// throws ClassCastException.
		return compareTo ((FileProperties) obj);
	}
}
