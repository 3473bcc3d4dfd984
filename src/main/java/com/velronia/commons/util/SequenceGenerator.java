/*
 * Keeps named integer counters in one process-wide instance, loaded from a serialized Hashtable
 * file and written back by save(). The first getInstance call fixes the file for the whole
 * process. Construction runs load(), which starts an auto-save thread and registers a shutdown
 * hook, each given this instance, and then reads the file. The methods that change values are
 * synchronized on the instance. currentNumber and getAllSequenceNames read the table without that
 * lock.
 */
package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class SequenceGenerator {

	private static SequenceGenerator instance = null;
	
	/**
	 * A relative path, so it resolves against the working directory; getInstance(String) replaces
	 * it with its argument.
	 */
	private String fileName = "sequence.dat";

	// Key-string, value=integer
	private Hashtable sequences;

	/**
	 * Equals 600000 ms; it is package-private, so other classes in this package can read it.
	 */
	long autoSaveInterval = 10*60*1000L; //10 minutes

	
	public static synchronized SequenceGenerator getInstance(){
		if(instance == null){
			instance = new SequenceGenerator();
		}
		return instance;
	}
	
	/**
	 * If an instance already exists, sequenceFile is ignored and the file already loaded stays in
	 * use.
	 */
	public static synchronized SequenceGenerator getInstance(String sequenceFile){
		if(instance==null){
			instance = new SequenceGenerator(sequenceFile);
		}
		return instance;
	}
	
	/**
	 * An interactive console editor that lists every sequence and then raises the one named
	 * through ensureNumber, so a smaller value leaves it unchanged; a non-integer ends the loop.
	 */
	public static void main(String[] args) {
		for(;;){
			List names = SequenceGenerator.getInstance().getAllSequenceNames();
			System.out.println("------------------------------------------");
			for(int i=0; i<names.size();i++){
				System.out.println(names.get(i) + " = " + SequenceGenerator.getInstance().currentNumber((String) names.get(i)));
			}
			System.out.println("------------------------------------------");
			String sequenceName = TGlob.prompt("Enter sequence name to change its value or x to exit: ", "x");
			if(sequenceName.equalsIgnoreCase("x")){
				break;
			}
			String newValue = TGlob.prompt("Enter new value: ", "0");
			try {
				int number = Integer.parseInt(newValue);
				SequenceGenerator.getInstance().ensureNumber(sequenceName, number);
			} catch (Exception e) {
				System.out.println("Invalid integer.");
				break;
			}
		}
		System.out.println("Done...");
		// Exiting runs the shutdown hook registered in load().
		System.exit(0);
	}
	
	private SequenceGenerator() {
		super();
		load();
	}
	
	/**
	 * To create a singleton, use the getInstance(String) static method
	 * @param sequenceFile
	 */
	private SequenceGenerator(String sequenceFile) {
		super();
		this.fileName = sequenceFile;
		load();
	}
	
	/**
	 * Returns 0 for an unknown name without creating it, so an absent sequence and one holding 0
	 * look the same.
	 */
	public int currentNumber(String sequenceName){
		Integer i = (Integer)sequences.get(sequenceName);
		if( i == null){
			return 0;
		}
		return i.intValue();
	}
	
	/**
	 * This guarantees that the sequence number is at least the given value
	 * @param sequenceName
	 * @param value
	 */
	public synchronized void ensureNumber(String sequenceName, int value){
		Integer  i = (Integer)sequences.get(sequenceName);
		if( i == null){
			i = new Integer(value);
			sequences.put(sequenceName ,i);
			return ;
		}

		// Only raises a value, never lowers it. A value above Integer.MAX_VALUE - 2, such as
		// 2147483646, is stored as 1 instead. The new-name branch above stores the value as given,
		// without this check.
		if(i.intValue() < value){
			int val = value;
			if(value > Integer.MAX_VALUE - 2){ //Wrap around
				val = 1; 
			}
			sequences.put(sequenceName , new Integer(val));
		}		
	}

	public List getAllSequenceNames(){
		List names = new ArrayList();
		for(Enumeration e = this.sequences.keys() ; e.hasMoreElements() ;) {
			 names.add(e.nextElement().toString());
		}		
		return names;
	}
	
	/**
	 * Initializes the sequence file and a thread which saves it periodically
	 */
	@SuppressWarnings("unchecked")
	private void load(){
		SequenceAutoSaver runable = new SequenceAutoSaver(
				this);
		Thread thread = new Thread(runable);
		thread.start();
		
		
		// Registering a shutdown hook so we can save the cache properly.
		SequenceShutdownHook cleanup = new SequenceShutdownHook(
				this);
		Runtime.getRuntime().addShutdownHook(new Thread(cleanup));


		
        // A missing file is not an error: the sequences simply start empty.
        File f = new File(fileName);
		if(!f.exists()){
			sequences = new Hashtable(11);
			return;
		}
        
		try {
			sequences = (Hashtable) TGlob.deserializeObjectFromFile(false, f.getAbsolutePath());
			// A null result is treated as corruption, and the file is deleted so that a later save
			// writes a fresh one.
			if(sequences==null){
				LoggingFW.log(Level.WARN_INT, this, "Sequence file " + fileName  + " appears to be corrupted. Reinitalizing it.");
				f.delete();
				sequences = new Hashtable(11);
			}
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, "Could not initialize Sequence. " + e.getMessage());
			sequences = new Hashtable(11);
		} catch (ClassNotFoundException e) {
			LoggingFW.log(Level.WARN_INT, this, "Could not initialize Sequence. " + e.getMessage());
			sequences = new Hashtable(11);
		} catch (Exception e) {
			LoggingFW.log(Level.WARN_INT, this, "Could not initialize Sequence. " + e.getMessage());
			sequences = new Hashtable(11);
		}
		
	}

	/**
	 * Returns the incremented number for the given sequence
	 * @param sequenceName
	 * @return the number
	 */
	public synchronized int nextNumber(String sequenceName){
		// A new name starts at 1. Otherwise the value is incremented and wraps to 1 once it would
		// exceed MAX_VALUE - 2: from 2147483645, the next value 2147483646 becomes 1, so
		// 2147483645 is the largest number ever returned.
		Integer  i = (Integer)sequences.get(sequenceName);
		if( i == null){
			sequences.put(sequenceName ,new Integer(1));
			return 1;
		}
		int val =i.intValue() + 1;
		if(val > Integer.MAX_VALUE - 2){ //Wrap around
			val = 1; 
		}
		sequences.put(sequenceName , new Integer(val));
		return val; 
	}
	
	/**
	 * Saves the sequence file
	 * @return true if successful, false otherwise
	 */
	public synchronized boolean save() {
		// Failures are logged and returned as false rather than thrown, so callers must check the
		// result.
		try {
			TGlob.serializeObjectToFile(false, sequences, fileName);
			return true;
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to Sequence. " + e.getMessage());
		} catch (Exception e) {
			LoggingFW.log(Level.WARN_INT, this, "Unable to Sequence. " + e.getMessage());
		}
		return false;
	}
	
	/**
	 * Unlike ensureNumber, this sets the value unconditionally, so it can lower a sequence.
	 */
	public synchronized void setSequenceNumber(String sequenceName, int number){
		Integer i = (Integer)sequences.get(sequenceName);
		if( i == null){
			i = new Integer(number);
			sequences.put(sequenceName ,i);
		} else  {
			sequences.put(sequenceName ,new Integer(number));
		}
	}
	
}
