package com.velronia.commons.util.net.imap.server;

import java.util.ArrayList;
import java.util.List;

/***************************************************************************************
* CommandOption class is the representation of the option in <command> <option list>
* <option> can take optional <parameter>.
***************************************************************************************
*/
public class CommandOption{

	private String option;

  // Format: In the request: <option>[<section>]<<partial>>
  //         and the EXtended request BODY[<section>]<<partial>>
  //         are taken into consideration in the following order:
  // option - the option requested, like HEADER or TEXT etc.
  // section - the section requested like header.comments, will be blank if no section
  //           has been requested.
  private String 	section;

  // Partial start pos (this will be -1 if no part has been requested
  // If the partialLength is -1 it means, a partial request of 0 to the end has been made
  // Otherwise, both partialStartPos and partialLength need to be used.
  private int 	partialStartPos = -1;
  private int 	partialLength = -1;

  private List parameters;

  public CommandOption(){
  }

//  passing the parameter in the constructor.
  public CommandOption(String option){
    this.option = option;
		// The no-argument constructor leaves the parameter list null.
		parameters = new ArrayList(2);
  }

  /***************************************************************************
  * Format of the output: <option>[<section>] is returned.
  * In other words, C: . uid fetch 32766:30 body[header.comments] [7089]<910>
  * causes S: * 1 fetch (uid 33298 body[header.comments] "Hi")
  * and the output of this function is "BODY[header.comments]"
  *******
  * fetch body.peek is not defined and should result in fetch body        */
  public String getReturnedCommandName(){
    String returnedName;
    // A "body.peek" option is reported back as BODY, or BODY[] when "[]" appears after its first
    // character. Any other option is returned unchanged.
    if (getOption().toLowerCase().startsWith("body.peek"))
      if (getOption().indexOf("[]")>0)
        returnedName = "BODY[]";
      else
        returnedName = "BODY";
    else returnedName = getOption();

    // The bracket part is added only for a non-blank section. Parameters are shown only inside it.
    if (getSection().trim().length() > 0){
      returnedName += "[" + getSection();
      if (parameters != null && parameters.size()>0){
        returnedName += " (";
          for (int i=0; i<parameters.size(); i++){
            // Each parameter is quoted and separated by one space, for example ["a","b"] gives "
            // (\"a\" \"b\")". The list must hold Strings.
            returnedName += "\"" + ((String)parameters.get(i)).toString() + "\"";
            if (i<parameters.size()-1)
              returnedName += " ";
          }
        returnedName += ")";
      }
      returnedName += "]";
    }
    // The offset is appended only when both partial values are 0 or more, and the length is left
    // out. For example, start 910 and length 7089 give "<910>".
    if (this.getPartialStartPos()>=0 && this.getPartialLength()>=0)
      returnedName += "<" + this.getPartialStartPos() + ">";     // Do not need the last number here.
    return returnedName;
  }
  public String getOption(){
    if (option == null)
      return "";
    return option;
  }
  public List getParameter(){
    return parameters;
  }
  public boolean isSectionForMime(){
    String sectionText = getSection();
    if (sectionText.length() == 0)
      return false;
    // A section starting with a digit, such as "1.2", counts as MIME.
    return Character.isDigit( sectionText.charAt(0) );
  }
  public String getSection(){
    if (section == null)
      return "";
    return section;
  }
  public void setOption(String sOption){
    option = sOption;
  }
  public void setParameter(List parameterList){
    parameters = parameterList;
  }
  public void setSection(String sec){
    section = sec;
  }
  public String reverseEngineering(String replace, String replaceWith){
    StringBuffer sb = new StringBuffer();
    sb.append( option );
    if ( !getSection().equals("") ){
      sb.append("[");
      sb.append( section );
    }
    if (parameters == null || parameters.size() == 0) { if ( !getSection().equals("") ) sb.append("]"); }
    else{
      sb.append(" (");
      for ( int i=0; i< parameters.size(); i++){
        sb.append( ((String)parameters.get(i)).toString() + " " );
      }
      // This places ")]" before the trailing space. Parameters a and b give "x[s (a b)] ".
      sb.insert( sb.length()-1,")]" );
    }
    // The replace argument is a regular expression.
    return sb.toString().replaceAll(replace, replaceWith);
  }
  public String toString(){
    return option;
  }
	public int getPartialStartPos() {
		return partialStartPos;
	}
	public void setPartialStartPos(int partialStartPos) {
		this.partialStartPos = partialStartPos;
	}
	public int getPartialLength() {
		return partialLength;
	}
	public void setPartialLength(int partialLength) {
		this.partialLength = partialLength;
	}
}
