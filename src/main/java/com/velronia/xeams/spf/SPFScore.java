/*
 * Scores for SPF result names live in plain int fields that start at zero; parseTree fills them
 * from a DOM tree, and getScore or the per-result getters read them back. parseTree starts at a
 * Document or element node, recurses through every child element, and reads the name and score
 * attributes of each result element into the field matching the name. The score an object reports
 * therefore depends on whether parseTree or the setters ran last.
 */
package com.velronia.xeams.spf;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one integer score per SPF result name; every score starts at zero until set or parsed.
 */
public class SPFScore {
    private int passScore;
    private int unknownScore;
    private int noneScore;
    private int failScore;
    private int neutralScore;
    private int softfailScore;
    private int errorScore;
    /**
     * No branch in parseTree sets this field, so only setTRUSTEDPASSScore changes it.
     */
    private int trustedPassScore;

    public SPFScore(){
        passScore = 0;
        unknownScore = 0;
		noneScore = 0;
		failScore = 0;
		neutralScore = 0;
		softfailScore = 0;
		errorScore = 0;
        trustedPassScore = 0;
    }

    public int getERRORScore(){
        return errorScore;
    }

    public int getFAILScore(){
        return failScore;
    }

    public int getNEUTRALScore(){
        return neutralScore;
    }

    public int getNONEScore(){
        return noneScore;
    }

    public int getPASSScore(){
        return passScore;
    }
    
    public int getTRUSTEDPASSScore(){
        return trustedPassScore;
    }

    /**
     * Names must match exactly and are case-sensitive; any other name, including "unknown",
     * returns unknownScore. A null name throws NullPointerException.
     */
    public int getScore(String s){
        if(s.equals("pass"))
                return passScore;
        else if(s.equals("trustedPass"))
                return trustedPassScore;
        else if(s.equals("fail"))
            return failScore;
        else if(s.equals("neutral"))
            return neutralScore;
        else if(s.equals("softfail"))
            return softfailScore;
        else if(s.equals("error"))
            return errorScore;
        else if(s.equals("none"))
            return noneScore;
        else
            return unknownScore;
    }

    public void setPASSScore(int i){
        passScore = i;
    }

    public void setUNKNOWNScore(int i){
        unknownScore = i;
    }
    
    public void setNONEScore(int i){
        noneScore = i;
    }

    public void setFAILScore(int i){
        failScore = i;
    }

    public void setNEUTRALScore(int i){
        neutralScore = i;
    }

    public void setSOFTFAILScore(int i){
        softfailScore = i;
    }

    public int getSOFTFAILScore(){
        return softfailScore;
    }

    public int getUNKNOWNScore(){
        return unknownScore;
    }
    
    public void setTRUSTEDPASSScore(int i){
        trustedPassScore = i;
    }

    /*
     * Reads score values from "result" elements with "name" and "score" attributes.
     */
     public void parseTree(Node docNode) {
     	NamedNodeMap nnm;
     	String scoreText = null;
     	String resultName = null;
     	
     	
    // A Document node passes on to its root element; text, comment and other node types match
    // neither case and are skipped.
    switch (docNode.getNodeType()) {    
     
     
     case Node.ELEMENT_NODE: { 
      String tagName = docNode.getNodeName().trim();
      if(tagName == "result"){
      	Node node;
      	nnm = docNode.getAttributes();
      	// Example: for attributes name="fail" score=" -5 ", the first pass records the name and
      	// continues, and the second pass trims the score and sets failScore to -5.
      	for(int i = 0; i < nnm.getLength(); i++){     		
      		node = nnm.item(i);
      		
      		if(node.getNodeName() == "name"){
      			resultName = node.getNodeValue();      			
      		}
      		   		
          	if(node.getNodeName() == "score"){
      			scoreText = node.getNodeValue();
      		}
      		
      		// wait until both the name and the score have been read
      		if(resultName == null || scoreText == null){
      			// Once both values are known, each later attribute repeats the same assignment, so
      			// attribute order does not change the outcome.
      			continue;
      		}
      		
      		// Matching here ignores case, unlike getScore, and a name outside these seven sets
      		// nothing; a score that is not an integer throws NumberFormatException and stops the
      		// whole walk.
      		if(resultName.equalsIgnoreCase("pass")){
      			passScore = Integer.parseInt(scoreText.trim());
      		}

      		else if(resultName.equalsIgnoreCase("fail")){
      			failScore = Integer.parseInt(scoreText.trim());
      		}

      		else if(resultName.equalsIgnoreCase("neutral")){
      			neutralScore = Integer.parseInt(scoreText.trim());
      		}

      		else if(resultName.equalsIgnoreCase("softfail")){
      			softfailScore = Integer.parseInt(scoreText.trim());
      		}
      				
      		else if(resultName.equalsIgnoreCase("error")){
      			errorScore = Integer.parseInt(scoreText.trim());
      		}
      				
      		else if(resultName.equalsIgnoreCase("none")){
      			noneScore = Integer.parseInt(scoreText.trim());
      		}
      				
      		else if(resultName.equalsIgnoreCase("unknown")){
      			unknownScore = Integer.parseInt(scoreText.trim());
      		}
      	
      	
      	}
  		// Logs the last name and score read from this element; either is null when that attribute
  		// was absent.
  		LoggingFW.log(Level.DEBUG_INT, this, " key " + resultName + " value " + scoreText);
      
      }
      
      // Children of every element are walked, not only those of result elements, so results at any
      // depth are read; a later result with the same name overwrites the earlier score.
      NodeList childNodes = docNode.getChildNodes();
      if (childNodes!=null){
       for (int i=0; i<childNodes.getLength(); i++){
        parseTree(childNodes.item(i));
       }
      }
      break;
      }
      
       case Node.DOCUMENT_NODE:{
        parseTree(((Document)docNode).getDocumentElement());     
       }    
     }

    }
 

    public void setERRORScore(int i){
        errorScore = i;
    }
}
