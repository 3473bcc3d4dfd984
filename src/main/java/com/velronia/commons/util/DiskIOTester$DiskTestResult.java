package com.velronia.commons.util;

	/**
	 * The outcome of writing and verifying a single test file. The result field holds
	 * the number of bytes read back, or a negative number:
	 * <ul>
	 * <li> -1 If the file could not be created or written
	 * <li> -2 If the written file could not be found for reading
	 * <li> -3 If file created successfully but it cannot be read.
	 * </ul>
	 */
	 public class DiskIOTester$DiskTestResult
	 {
		 /** Thread number and file name assigned to this instance **/
		 public int iteration;
		 
		 /** Sequence number of a file within a thread **/
		 public int sequence;
		 
		 /** The size of file **/
		 public long size;
		 
		 /** Bytes read back, or a negative error code **/
		 public long result;
		 
		 /** Represents the total time spent in milliseconds **/
		 public long timeSpan;
		 
		 /** True if the written file passed verification **/
		 public boolean passed;
		 
		 public DiskIOTester$DiskTestResult (DiskIOTester tester)
		 {
		 }
		 
		 /**
		  * Returns the speed in bytes per millisecond. If no time was measured,
		  * the size itself is returned.
		  * @return
		  */
		 public long getSpeedInBytesPerMilliSecond()
		 {
			 // With zero elapsed milliseconds the size itself is returned instead of dividing by
			 // zero. Otherwise this is integer division: 8,388,608 bytes in 1,000 ms gives 8,388.
			 if (timeSpan == 0)
				 return size;
			 else
				 return (size / timeSpan);
		 }
	 }
