package com.velronia.commons.util;

public class SelectionFilterToFileFilter {
	
	/**
	 * Converts a |abc.txt|xyz.dll|*.jpg| style of filter to a FilenameFilter. By default this filter looks at the files only ... not the folders.
	 * @see SelectionFilterToFileFilter#createFilter(String, int)
	 * @param filter
	 */
	public FilenameFilterAdapter createFilter(String filter) {
		return createFilter(filter, FilenameFilterAdapter.FILES_AND_DIRECTORIES);
	}
	
	/**
	 * Converts a |abc.txt|xyz.dll|*.jpg| style of filter to a FilenameFilter. 
	 * @param filter
	 * @param tgtType The type of files being filtered. 1 = Files, 2 = Directories, 3 = Both 
	 */
	public FilenameFilterAdapter createFilter(String filter, int tgtType) {
		
		TokenHolder th = new TokenHolder(filter, "|");
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<th.getTokenCount(); i++){
			String tok = th.getTokenAt(i).trim();
			if(tok.endsWith("\\")){ //This is a folder
				sb.append(tok.substring(0, tok.length()-1)).append('/');
			} else {
				sb.append(tok);
			}
			if(i<th.getTokenCount()-1){
				sb.append("|");
			}
		}
		filter = sb.toString();
		
		if(tgtType==FilenameFilterAdapter.FILES){
			filter = selectFileEntries(filter);
		} else if(tgtType==FilenameFilterAdapter.DIRECTORIES){
			filter = selectDirectoryEntries(filter);
		} else {
			//It is already in the same format
		}

		FilenameFilterAdapter fa = new FilenameFilterAdapter();
		fa.setRegex(true);
		fa.setFileType(tgtType);
		if(tgtType==FilenameFilterAdapter.FILES || tgtType==FilenameFilterAdapter.FILES_AND_DIRECTORIES){
			fa.setSkipFiltersForDirectories(true);
		}
		th = new TokenHolder(filter, "|");
		int nonNegated = 0;
		for(int i=0; i<th.getTokenCount(); i++){
			String tok = th.getTokenAt(i).trim();
			if(tok.startsWith("^")){
				fa.rejectExtension(fa.dosFilter2Regex(tok.substring(1)));
			} else {
				fa.acceptExtension(fa.dosFilter2Regex(tok));
				nonNegated++;
			}
		}
		if(nonNegated==0){
			fa.acceptExtension(fa.dosFilter2Regex("*"));
		}
		return fa;
	}
	
	/**
	 * Given a |a|b|/|c/|g\|^gg| style string, it return only the directory entries
	 * @param selectionFilter
	 */
	private static String selectDirectoryEntries(String selectionFilter) {
		if(selectionFilter == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(selectionFilter.length());
		TokenHolder th = new TokenHolder(selectionFilter, "|");
		for(int i=0; i<th.getTokenCount(); i++){
			String tok = th.getTokenAt(i).trim();
			if(tok.endsWith("/")){
				if(sb.length()>0){
					sb.append("|");
				}
				sb.append(tok.substring(0, tok.length()-1));
			}
		}
		return sb.toString();
	}
	

	/**
	 * Given a |a|b|/|c/|g\|^gg| style string, it return only the file entries
	 * @param selectionFilter
	 */
	private static String selectFileEntries(String selectionFilter) {
		if(selectionFilter == null){
			return "";
		}
		StringBuffer sb = new StringBuffer(selectionFilter.length());
		TokenHolder th = new TokenHolder(selectionFilter, "|");
		for(int i=0; i<th.getTokenCount(); i++){
			String tok = th.getTokenAt(i).trim();
			if(!tok.endsWith("/")){
				if(sb.length()>0){
					sb.append("|");
				}
				sb.append(tok);
			}
		}
		return sb.toString();
	}
	
}
