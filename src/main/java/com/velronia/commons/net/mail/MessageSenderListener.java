package com.velronia.commons.net.mail;

 public interface MessageSenderListener {

     /**
      * Sets the attempt number.
      * @param attempt the attempt number
      */
     void setAttemptNumber( int attempt );

     /**
      * Sets the MX priority.
      * @param m_priority the MX priority
      */
     void setMXPriority( int m_priority );

     /**
      * Sets the actual host.
      * @param host the actual host
      */
     void setActualHost( String host );
     
}
