package com.velronia.commons.util;

import com.velronia.commons.fileupload.PatternUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/*
 * A FilenameFilter that accepts or rejects files by their extensions, by patterns
 * when regex is enabled, by file type and by modification date.
 */
public class FilenameFilterAdapter implements FilenameFilter {
	
	/**
	 * On Windows and macOS, non-regex accepted-extension checks ignore case; rejected-extension
	 * checks always compare case-sensitively.
	 */
	public static final boolean caseInSensitive = OSInfo.isWindows() || OSInfo.isMac();

	public static final int FILES = 1;
	public static final int DIRECTORIES = 2;
	public static final int FILES_AND_DIRECTORIES = 3;
	
	private boolean acceptAllByDefault = false;
	private ArrayList acceptedExtensions = new ArrayList (10);
	private int fileType = FILES ;
	private boolean regex;
	private ArrayList rejectedExtensions = new ArrayList(10);
	
	private long dateAfter = 0;
	
	private boolean skipFiltersForDirectories = false;

	public FilenameFilterAdapter(){
		this.regex = false;
	}

	public FilenameFilterAdapter(boolean regex){
		this.regex = regex;
	}
	
	/**
	 * Takes in a base directory and a file name.
	 * 
	 * @return true will be returned if the file is accepted, otherwise false.
	 */
	@Override
	public boolean accept(File dir, String name) {
		// TODO: What if the name is not passed in, which is often the case???
		File newFile = new File (dir.getAbsolutePath(), name);
	
		// The type filter runs first, so with FILES a directory is refused even when
		// skipFiltersForDirectories is set.
		if (newFile.isDirectory() && fileType == FILES ) return false;
		if (!newFile.isDirectory() && fileType == DIRECTORIES) return false;
		
		// new File(dir, "") resolves to dir itself, so an empty name is replaced by the
		// directory's own last path element.
		if (newFile.isDirectory() && (name != null && name.length() == 0 ) ) {
			name = newFile.getName();
		}
		
		// make sure that the file is not rejected
		for (int i = 0; i < rejectedExtensions.size(); i++) {
			String rejected = (String) rejectedExtensions.get(i);
			if (regex) {
				if (PatternUtil.matches(name, rejected, false)) return false;
			}
			else {
				if (name.endsWith(rejected)) return false;
			}
		}
		
		// Skip files with date older than what we are specifying
		if (dateAfter > 0) { // skip only when a valid dateAfter is set
			// dateAfter is in milliseconds since the epoch, like File.lastModified(). A file
			// modified exactly at dateAfter is refused, and directories are never filtered by
			// date.
			if (newFile.isFile() && newFile.lastModified() <= dateAfter) {
		        return false;
		    }
		}
		
		// skipFiltersForDirectories is always checked before accepted file extensions
		if ( skipFiltersForDirectories && newFile.isDirectory()) return true;
		
		// If one or more accepted entensions are specified, then file is accepted only if it
		// end with one of the accepted extensions.
		for (int i = 0; i < acceptedExtensions.size(); i++) {
			String accepted = (String) acceptedExtensions.get(i);
			if (regex) {
				if (PatternUtil.matches(name, accepted, false)) return true;
			}
			else {
				if ( caseInSensitive && name != null && accepted != null ){
					if(name.toLowerCase().endsWith(accepted.toLowerCase())) return true;
				}
				else if (name.endsWith(accepted)) return true; // case sensitive
			}
		}
		
		// With no accepted extensions this alone decides the result, and it defaults to false, so
		// a filter with no extensions accepts nothing.
		return acceptAllByDefault;
	}

	public void acceptExtension ( String extension ) {
		if (extension != null) acceptedExtensions.add (extension);
	}
	
	
	/**
     * Converts DOS or Windows style wildcard ( which uses * and ? ) into Java
     * regex equivalent 
     *
     * @param dosFilter		String containing a DOS style filter, such as D:\windows\*.txt
     * 
     * @return a String containing the equivalent regex
     */
    public String dosFilter2Regex(String dosFilter) {
        // For example, "*.txt" becomes ".*\.txt" and "a?c" becomes "a.c". The extra 10 only sizes
        // the initial buffer.
        StringBuffer regex = new StringBuffer(dosFilter.length() + 10);
        char[] chars = dosFilter.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
               case '*':
                   regex.append(".*");
                   break;
               case '?':
                   regex.append(".");
                   break;
               case '.':
                   regex.append("\\.");
                   break;
               default:
                   if ("\\[](){}+$^|".indexOf(chars[i]) >= 0) regex.append('\\');
                   regex.append(chars[i]);
                   break;
                }
        }
        return regex.toString();
    }

	/**
	 * @return Returns the acceptAllByDefault.
	 */
	public boolean isAcceptAllByDefault() {
		return acceptAllByDefault;
	}


	public boolean isSkipFiltersForDirectories() {
		return skipFiltersForDirectories;
	}
	
	public void rejectExtension ( String extension ) {
		if (extension != null) rejectedExtensions.add (extension);
	}
	
	/**
	 * @param acceptAllByDefault The acceptAllByDefault to set.
	 */
	public void setAcceptAllByDefault(boolean acceptAllByDefault) {
		this.acceptAllByDefault = acceptAllByDefault;
	}
	

	/**
	 * @param fileType The fileType to set.
	 */
	public void setFileType(int fileType) {
		// Any value other than FILES or DIRECTORIES passes both type checks, just as
		// FILES_AND_DIRECTORIES does.
		this.fileType = fileType;
	}
	
	/**
	 * @param regex The regex to set.
	 */
	public void setRegex(boolean regex) {
		this.regex = regex;
	}


	/**
	 * When set to true then any folder that is not rejected will be accepted without
	 * checking the accepted extensions.
	 * @param skipFiltersForDirectories The skipFiltersForDirectories to set.
	 */
	public void setSkipFiltersForDirectories(boolean skipFiltersForDirectories) {
		this.skipFiltersForDirectories = skipFiltersForDirectories;
	}
	
	
	@Override
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		s.append("Accepted Ext: [").append( TGlob.listToCSV(acceptedExtensions) ).append("]" );
		s.append(" Rejected Ext: [").append( TGlob.listToCSV(rejectedExtensions) ).append("]" );
		s.append(" regex: ").append( regex );
		s.append(", fileType: ").append(fileType );
		return s.toString();
	}

	public long getDateAfter() {
		return dateAfter;
	}

	/**
	 * A value of 0 or less turns off the date check.
	 */
	public void setDateAfter(long dateAfter) {
		this.dateAfter = dateAfter;
	}

	
}
