/*
 * Splits a message file name of the form profile_score_date_number, with any extension, into its
 * parts and records whether that worked. The constructor runs parse() at once and turns its
 * failure into valid being false, so callers check isValid() before trusting the getters.
 */
package com.velronia.xeams.rulesengine;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.util.TokenHolder;

public class MessageFileNameParser {
	private String fileName;
	private boolean valid;
	private int profileId;
	private int score;
	private String dateStr;
	private int lcid;
	
	/**
	 * Never throws on a bad name. The getters then hold whatever parse() set before it failed; for
	 * example, profileId is set but score is not when the score token is not numeric.
	 */
	public MessageFileNameParser(String fileName){
		this.fileName = fileName;
		try {
			parse();
		} catch (InvalidInputException e) {
			valid = false;
		}
	}
	
	public String getDateStr(){
		return dateStr;
	}
	
	public int getLcid(){
		return lcid;
	}
	
	public int getProfileId(){
		return profileId;
	}
	
	public int getScore(){
		return score;
	}
	
	public boolean isValid(){
		return valid;
	}
	
	public static void main(String args[]){
		String f = "00001_-1000_20080223_18638.eml";
		MessageFileNameParser o = new MessageFileNameParser(f);
		if (o.isValid()){
			System.out.println(o.toString());
		}else{
			System.out.println(f + " is invalid");
		}
		
		
		f = "00001_-1000_20080223_18638";
		o = new MessageFileNameParser(f);
		if (o.isValid()){
			System.out.println(o.toString());
		}else{
			System.out.println(f + " is invalid");
		}
		
		f = "00001_-1000_18638";
		o = new MessageFileNameParser(f);
		if (o.isValid()){
			System.out.println(o.toString());
		}else{
			System.out.println(f + " is invalid");
		}
	}
	
	/**
	 * Parses the given file name and extracts various components
	 * @throws InvalidInputException
	 */
	public void parse() throws InvalidInputException{
		if (fileName == null || fileName.trim().length() == 0){
			throw new InvalidInputException("File name is either null or a blank string");
		}
		// Everything from the first dot on is dropped, while a name that begins with a dot is kept
		// whole.
		int ix = fileName.indexOf(".");
		String s;
		if (ix > 0){
			s = fileName.substring(0, ix);
		}else{
			s = fileName;
		}
		
		TokenHolder th = new TokenHolder( s, "_");
		
		// The third name in main, 00001_-1000_18638, gives three tokens and is rejected here.
		if (th.getTokenCount() != 4){
			throw new InvalidInputException("Email file name must have exactly 4 tokens. Input file name is " + fileName);
		}
		try{
			profileId = Integer.parseInt( th.getTokenAt(0) );
			score = Integer.parseInt(th.getTokenAt(1));
			// The date token is kept as text and never checked: 00001_-1000_20080223_18638.eml
			// gives profile 1, score -1000, date 20080223 and lcid 18638.
			dateStr = th.getTokenAt(2);
			lcid = Integer.parseInt(th.getTokenAt(3));
			valid = true;
		}catch(NumberFormatException ne){
			throw new InvalidInputException("Invalid entry found in email file name. Input file name is " + fileName);
		}		
	}
	
	@Override
	public String toString(){
		return "File name: " + fileName + ", DateStr = " + this.dateStr + ", ProfileID = " + this.profileId + ", LCID = " + this.lcid + ", Score = " + this.score;
	}
}
