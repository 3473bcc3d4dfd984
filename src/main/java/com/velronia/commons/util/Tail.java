package com.velronia.commons.util;

import com.velronia.commons.fileupload.PatternUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.List;

/**
 * Reads last n lines of a text file.
 */
public class Tail {

	private File file;

	/**
	 * Use this to read the simple file
	 * @param path Path of the file to read
	 */
	public Tail(String path) {
		this.file = new File(path);
	}

	/**
	 * Use this to read the simple file
	 * @param file The file to read
	 */
	public Tail(File file) {
		this.file = file;
	}

	/**
	 * Displays the last tailnumber of lines of the file that matches given filter
	 * @param tailnumber Returns number of lines
	 * @param filter Only the lines that match the filter (* and ? allowed)
	 * @param htmlspecialChars Encodes special HTML characters such <, >
	 * @return All lines in a single-string separated by line breaks
	 */
	public String displayLines(int tailnumber, String filter, boolean htmlspecialChars){
		return displayLines(tailnumber, filter, htmlspecialChars, null);
	}
	
	/**
	 * Displays the last tailnumber of lines of the file that matches given filter
	 * @param tailnumber Returns number of lines
	 * @param filter Only the lines that match the filter (* and ? allowed)
	 * @param htmlspecialChars Encodes special HTML characters such <, >
	 * @param subset If this is passed, the identical content is also added here (need to ensure it's initialized when passed here).
	 * @return All lines in a single-string separated by line breaks
	 */
	public String displayLines(int tailnumber, String filter, boolean htmlspecialChars, List subset) {
		String lines[] = new String[tailnumber];
		int lineCount = 0;
		try (LineNumberReader lnr = new LineNumberReader(new BufferedReader(new FileReader(this.file)))) {
			for (String ln; (ln = lnr.readLine()) != null;) {
				if (filter != null && filter.length() > 0) {
					if (!PatternUtil.wildcardMatch(ln, filter, false)) {
						continue;
					}
				}
				
				if (lineCount >= tailnumber) {
					lineCount = 0;
				}
				lines[lineCount] = ln;
				lineCount++;
			}
			
			if (htmlspecialChars) {
				for (int i = 0; i < lines.length; i++) {
					lines[i] = TGlob.fixHtmlString(lines[i]);
				}
			}
						
			StringBuffer sb = new StringBuffer(32000);
			for (int i = lineCount; i < tailnumber; i++) {
				if (lines[i] != null) {
					sb.append(lines[i]).append(TGlob.LINE_SEP);
					if(subset!=null){
						subset.add(lines[i]);
					}
				}
			}

			for (int i = 0; i < lineCount; i++) {
				if (lines[i] != null) {
					sb.append(lines[i]).append(TGlob.LINE_SEP);
					if(subset!=null){
						subset.add(lines[i]);
					}
				}
			}
		

			return sb.toString();
		} catch (FileNotFoundException e) {
			return "ERROR: " + file.getAbsolutePath() + " not found";
		} catch (IOException e) {
			return "ERROR: " + e.getMessage();
		}
	}
		

	public static void main(String args[]) {
		Tail tail = new Tail("logs/SMTPProxyConversation.log");
		long time_start = System.currentTimeMillis();
		String s = tail.displayLines(20, null, false);
		System.out.println("It took " + (System.currentTimeMillis() - time_start) + " ms to read the file");
		
		System.out.println(s);
	}
}
