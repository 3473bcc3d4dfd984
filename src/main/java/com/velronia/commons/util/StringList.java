package com.velronia.commons.util;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * It takes a string and converts each of its line into a string that can then be easily iterated
 */
public class StringList {
	private ArrayList lines;
	
	public StringList(String inputString){
		this.lines = new ArrayList();
		parseLines(inputString);
	}
	
	public int getCount(){
		return lines.size();
	}
	
	public String getLine(int index){
		return (String) lines.get(index);
	}
	
	private void parseLines(String inputString){
		LineNumberReader lin = new LineNumberReader(new StringReader(inputString));
		String line; 
		try {
			while( (line = lin.readLine()) != null ){
				lines.add(line);
			}
		} catch (IOException e) {
		}
	}
	
}
