package com.velronia.xeams.util;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts invalid-recipient attempts per IP. An IP reports as blocked once its count exceeds
 * numAttempts, until its record goes stale after blockedMinutes with no new attempts.
 */
public class DictionaryAttackAlerter {
    private static DictionaryAttackAlerter instance = null;

    /**
     * Any value other than "true" (case-insensitive) disables the alerter. addIP then returns 0
     * and isBlocked returns false.
     */
    private boolean enabled = System.getProperty("dictionary.attack.alerter.enabled", "true").equalsIgnoreCase("true");
    private Hashtable records = new Hashtable();
    /**
     * parseInt throws NumberFormatException on a non-numeric property, so a bad value fails
     * construction of the singleton.
     */
    private int blockedMinutes = Integer.parseInt(System.getProperty("dictionary.attack.alerter.blockedMinutes", "10"));
    private int numAttempts = Integer.parseInt(System.getProperty("dictionary.attack.alerter.numAttempts", "5"));
    /**
     * Starts at construction, so the first cleanup happens only after one full blocked span.
     */
    private long lastCleanupTime = System.currentTimeMillis();


    public static synchronized DictionaryAttackAlerter getInstance() {
        if(instance == null) {
            instance = new DictionaryAttackAlerter();
        }

        return instance;
    }


    private DictionaryAttackAlerter() {

    }

    /**
     * Call this method to specify the IP Address that did not specify the correct email
     * address. It keeps track of the number of times and the timestamp.
     * 
     * @param ip
     * @param count
     * @return Number of times the IP address has been added
     */
    public synchronized int addIP( String ip, int count ) {
        if(!enabled) {
            return 0;
        }

        AttackRecord record;

        // Only the first sighting sets firstSeen. Later calls only move lastSeen and add to count.
        if( (record = (AttackRecord)records.get( ip )) == null ) {
            record = new AttackRecord();
            record.firstSeen = System.currentTimeMillis();
        }

        record.lastSeen = System.currentTimeMillis();
        // The count is added as given, so a count of zero refreshes lastSeen without moving toward
        // the threshold.
        record.count += count;
        records.put( ip, record );

        // Strictly greater. With the default of 5, five invalid addresses give count 5 and no
        // block, and the sixth blocks.
        if(record.count > numAttempts) {
            LoggingFW.log( Level.INFO_INT, this, "Adding " + ip + " in the blocked list due to too many invalid emails addresses" );
        }

        return record.count;
    }


    public int getBlockedSpanInMinutes() {
        return blockedMinutes;
    }


    public int getNumberOfIncorrectAddressesBeforeConsideringAttack() {
        return numAttempts;
    }


    /**
     * This method checks if the given IP address is blocked or not. If an IP address tried
     * to send emails to non-existing accounts, then it is considered to be possible attack.
     * The method checks two conditions, 1) how many times the given IP address attempted
     * to send an email to non-existing account, and 2) how much time has passed since the
     * last such attempt. If this IP address has tried more than the allowed number of times
     * and its record has not yet been removed as stale, then it is blocked (true).
     * 
     * @param ip
     * @param recipient
     */
    public boolean isBlocked( String ip, String recipient ) {
        if(!enabled) {
            return false;
        }

        // Removing the stale records
        removeStaleRecords();

        AttackRecord record;

        // Check if the given IP address tried to send an email for a non-existing address
        if( (record = (AttackRecord)records.get( ip )) == null ) {
            return false;
        }
        else {
            //  Enforce the rule regarding blocked IPs
            boolean blocked;
            // Same threshold as addIP, so the first call that logs in addIP is also the first
            // count that blocks here.
            if( blocked = record.count > numAttempts ) {
                LoggingFW.log( Level.INFO_INT, this, "IP Address: " + ip + " is blocked due to possible dictionary attack. Recipients email: " + recipient );
            }

            return blocked;
        }
    }


    public void printRecords() {
        Enumeration enumeration = records.keys();

        while(enumeration.hasMoreElements()) {
            String ip = (String)enumeration.nextElement();

            AttackRecord record = (AttackRecord)records.get( ip );
            System.out.println( "IP: " + ip + ", First occurrence: " + TGlob.formatDate( record.firstSeen ) + ", Last occurrence: " + TGlob.formatDate( record.lastSeen ) + ", Total count: " + record.count );
        }
    }


    /**
     * This method checks for the stale records (last seen longer ago than the blocked span).
     * It then removes them from the 'blocked' list.
     */
    public synchronized void removeStaleRecords() {
        // Allow the method to run once per blocked span
        if( lastCleanupTime + (60 * 1000L * blockedMinutes) > System.currentTimeMillis() ) {
            // Cleanup runs only from isBlocked and at most once per span. A record can therefore
            // stay blocked from one span to nearly two spans after its last attempt.
            return;
        }

        printRecords();

        Enumeration enumeration = records.keys();

        // Remove the stale records
        while(enumeration.hasMoreElements()) {
            String ip = (String)enumeration.nextElement();

            AttackRecord record = (AttackRecord)records.get( ip );
            // Stale means idle longer than the span. With the default 10 minutes that is lastSeen
            // older than 600000 ms.
            if( record.lastSeen + (60 * 1000L * blockedMinutes) < System.currentTimeMillis() ) {
                LoggingFW.log( Level.INFO_INT, this, "Removing " + ip + " from Dictionary attack block list. ");
                records.remove( ip );
            }
        }

        printRecords();
        // Set after the pass, so the next run waits a full span from the end of this one.
        lastCleanupTime = System.currentTimeMillis();
    }


    /**
     * Changes both the staleness limit and the cleanup interval.
     */
    public void setBlockedSpanInMinutes( int minutes ) {
        blockedMinutes = minutes;
    }


    public void setNumberOfIncorrectAddressesBeforeConsideringAttack( int count ) {
        numAttempts = count;
    }
}
