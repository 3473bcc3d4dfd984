/*
 * Exposes a sender's message counts and last communication time, and a score computed from bucket
 * size and threshold.
 */
package com.velronia.xeams.bean;

public interface SenderHistoryBean
{
	
	public int calculateScore( int bucketSize, int threshold );
	
	public String getEmail();
	
	public int getInboundHamCount();
	
	public long getLastCommunicationTime();
	
	public int getInboundPossibleSpamCount();
	
	public int getInboundSpamCount();
	
	public int getOutboundHamCount();
	
}
