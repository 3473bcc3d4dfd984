/*
 * Carries one snapshot of engine activity: the latest message's subject, spam reason, score and
 * status, running counts of good, spam and possible-spam messages, the profile id, the server
 * start time, and the JVM's free and total memory. The constructor fills everything except the
 * profile id, and it reads the memory figures from Runtime at that moment. The plain setters can
 * change the other values afterwards, but the two memory fields have no setters. It implements
 * Serializable so a snapshot can be written out as an object.
 */
package com.velronia.xeams.rulesengine;

import java.io.Serializable;

/**
 * Contains info about what kind of emails arrive when.
 */
public class EngineMonitor implements Serializable { 

   /**
    * Fixed so that a serialized snapshot still deserializes after recompiling, as long as the
    * field layout stays compatible.
    */
   static final long serialVersionUID = -7898900426163343494L;

   String subject;

   String spamReason;

   int score;

   int status; 

   /**
    * Not set by the constructor, so it stays 0 until setProfileId is called.
    */
   int profileId;

   /**
    * Both are byte counts taken from Runtime when the object was built; later reads return those
    * values, not the current ones.
    */
   long freeMemory;
   long totalMemory;

   int totalGood;

   /**
    * Total number of spams processed.
    */
   int totalSpam;

   /**
    * Total number of possible spams processed.
    */
   int totalPossibleSpam;

	/**
	 * Indicates time the server started
	 */
	long serverRunningSince;



   /**
    * Captures the current free and total memory of the runtime. The eighth argument is not used.
    */
   public EngineMonitor(String subject, String spamReason, int status, int score, 
      int totalGood, int totalSpam, int totalPossibleSpam, int reserved, long serverRunningSince) { 
      // The constructor takes status before score, the reverse of the field order above, so
      // swapping them at a call site still compiles.
      this.subject = subject;
      this.spamReason = spamReason;
      this.status = status;
      this.score = score;
      this.totalGood = totalGood;
      this.totalSpam = totalSpam;
      this.totalPossibleSpam = totalPossibleSpam;
      this.serverRunningSince = serverRunningSince;

      freeMemory = Runtime.getRuntime().freeMemory();
      totalMemory = Runtime.getRuntime().totalMemory();

   }


   public long getFreeMemory() {
      return freeMemory;
   }


   public int getScore() {
      return score;
   }


   public String getSpamReason() {
      return spamReason;
   }


   public int getStatus() { 
      return status;
   }


   public String getSubject() { 
      return subject;
   }


   public int getTotalGood() {
      return totalGood;
   }


   public long getTotalMemory() { 
      return totalMemory;
   }


   public int getTotalPossibleSpam() {
      return totalPossibleSpam;
   }


   public int getTotalSpam() {
      return totalSpam;
   }


   public void setScore(int aScore) {
      score = aScore;
   }


   public void setSpamReason(String theReason) {
      spamReason = theReason;
   }


   public void setStatus(int number) { 
      status = number;
   }


   public void setSubject(String theSubject) { 
      subject = theSubject;
   }


   public void setTotalGood(int number) {
      totalGood = number;
   }


   public void setTotalPossibleSpam(int number) {
      totalPossibleSpam = number;
   }


   public void setTotalSpam(int number) {
      totalSpam = number;
   }


   public int getProfileId() {
      return profileId;
   }


   public void setProfileId(int profile) {
      this.profileId = profile;
   }

	public long getServerRunningSince() {
		return serverRunningSince;
	}

	public void setServerRunningSince(long serverRunningSince) {
		this.serverRunningSince = serverRunningSince;
	} 
}
