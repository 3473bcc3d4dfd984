/*
 * Mutable holder pairing a message type with a forwarding address and a recipient string; a new
 * instance has msgType 0 and null strings until the setters run, and nothing here checks the
 * values.
 */
package com.velronia.xeams.rulesengine;

public class ForwarderHolder { 

   private int msgType;

   private String forwardTo;

   private String recipientString; 

   public ForwarderHolder() { 
   }
   

   public String getForwardTo() {
      return forwardTo;
   }

   
   public int getMsgType() {
      return msgType;
   }

   
   public String getRecipientString() { 
      return recipientString;
   }

   
   public void setForwardTo( String forwardTo) {
      this.forwardTo = forwardTo;
   }

   
   public void setMsgType( int msgType) {
      this.msgType = msgType;
   }

   
   public void setRecipientString( String recipientString ) { 
      this.recipientString = recipientString;
   } 
}
