/*
 * Keeps a spam word list and a ham word list for one profile. Each list is loaded from its own
 * .dat file under the config path when that file exists, and both are written back when the
 * scheduler runs the manager. Callers normally reach the shared profile-1 instance through
 * getShared. They then build classifiers over both lists, or trainers that feed whole message
 * files into one list. reload replaces the shared instance with a freshly loaded one that keeps
 * the word-count limits, so references taken earlier keep the old lists. On a cluster master each
 * save also sends both serialized lists to the slaves.
 */
package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.remote.MasterFacade;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.util.AppConfig;

import java.io.File;
import java.io.IOException;

public final class BayesianManager implements ScheduledTask
{
  /**
   * Base paths only; the constructor and saveWords append the same profile suffix, so the files
   * read at startup are the ones later overwritten.
   */
  private String spamWordsPath = AppConfig.getConfigPath() + "SpamWords";
  private String hamWordsPath = AppConfig.getConfigPath() + "HamWords";
  private WordList hamList;
  private WordList spamList;
  
  private int profileId;
  private int maxWordCount, minWordCount;
  
  /**
   * Set only by getShared and reload; constructing a manager directly does not touch it.
   */
  private static BayesianManager instance = null;
  
  
  public BayesianManager ( final int profileId, final int minWordCount, final int maxWordCount  ) throws VelroniaException
  {
    this.profileId = profileId;
    this.minWordCount = minWordCount;
    this.maxWordCount = maxWordCount;
    LoggingFW.log ( Level.DEBUG_INT, this, "Loading Bayesian Manager for profile " + profileId );
      
    // Suffix is the profile id padded to three characters with '0' by TGlob.padStringR, wrapped in
    // "_" and ".dat".
    String postFix = "_" + TGlob.padStringR(this.profileId + "", 3, '0') + ".dat";
    File spamFN = new File( spamWordsPath  + postFix);
    File hamFN = new File( hamWordsPath + postFix );
    spamList = new WordList( this.profileId, true);
    hamList = new WordList( this.profileId, false);
    
    spamList.setMaxWordCount(maxWordCount);
    spamList.setMinWordCount(minWordCount);
    hamList.setMaxWordCount(maxWordCount);
    hamList.setMinWordCount(minWordCount);
    
    // A missing file is not an error: that list stays as constructed, with only its limits set.
    if ( spamFN.exists() ){    
      spamList.loadFromFile(spamWordsPath  + postFix);
      LoggingFW.log ( Level.DEBUG_INT, this, "Corpus Count: " + spamList.getCorpusCount());
    }
    if ( hamFN.exists() ){    
      hamList.loadFromFile(hamWordsPath  + postFix);    
    }
    
    // Only these program types register for periodic saves; other programs still load the lists,
    // and saveWords runs there only when called directly.
    if ( AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS || AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS ){
      ScheduledTaskManager.getInstance().register( this );
    }
  }

  
  public BayesianClassifier createClassifier( final int interestingWordCount, final int maxRepeat, final int minStringLength ){
    // Every classifier gets the fixed last argument 0.70; only the window and word limits vary
    // per call.
    return new BayesianClassifier( this.hamList, this.spamList, interestingWordCount, maxRepeat, minStringLength, 0.70);
  }
  
  
  @Override
  public void finalize() {
    LoggingFW.log( Level.DEBUG_INT, this, "Cleaning up Bayesian Manager");
  }


  public WordList getHamList() {
    return hamList;
  }


  public WordList getHamCorpus() {
    return hamList;
  }


  /**
   * Learns message files as ham.
   */
  public Trainer getHamTrainer() {
    return new Trainer( hamList );
  }


  /**
   * Learns message files as spam.
   */
  public Trainer getQuarantineTrainer() {
    return new Trainer( spamList );
  }

  
  // =============================
  // For Scheduled Task
  @Override
  public String getScheduledTaskName() {
    return "Bayesian Manager. Profile Id " + this.profileId;
  }

  
  /**
   * Does nothing until getShared has created an instance; if the new constructor throws, the old
   * instance stays and the error is logged.
   */
  public static void reload(){
    if ( instance == null ){
      return;
    }
    try {
      instance = new BayesianManager(1, instance.minWordCount, instance.maxWordCount);
    } catch ( VelroniaException e ) {
      LoggingFW.log( Level.ERROR_INT, instance, e.getMessage() );
    }
  }
  
  
  // Default profile is 1.
  public static BayesianManager getShared ( final int minWordCount, final int maxWordCount ) throws VelroniaException
  {
    // The limits matter only on the first call; later calls return the existing instance whatever
    // limits they pass.
    if ( instance == null ){
      instance = new BayesianManager( 1, minWordCount, maxWordCount);
    }
    
    return instance;
  }
  
  
  public WordList getSpamList() {
    return spamList;
  }


  public WordList getSpamCorpus() {
    return spamList;
  }


  /**
   * Drops the words seen fewer than occurrenceCount times from both lists; not saved to disk here.
   */
  public void trim( final int occurrenceCount ){
    // Both lists use the same threshold, and their removed counts are summed for the log.
    int totalNoOfWordsTrimmed = hamList.trim( occurrenceCount ) + spamList.trim( occurrenceCount );
    LoggingFW.log( Level.INFO_INT, this, "Total good and spam words trimmed are " + totalNoOfWordsTrimmed );
  }

  
  public int purgeWords( final int noOfDays ){
    // Zero or negative ages purge nothing and return 0 without touching either list.
    if ( noOfDays <= 0 ){
      return 0 ;
    }
    
    int noOfGoodWordsPurged = hamList.purgeOlderThan( noOfDays );
    LoggingFW.log( Level.INFO_INT, this, "Total good words purged are " + noOfGoodWordsPurged );
    
    int noOfSpamWordsPurged = spamList.purgeOlderThan( noOfDays );
    int totalNoOfWordsPurged = noOfGoodWordsPurged + noOfSpamWordsPurged;
    LoggingFW.log( Level.INFO_INT, this, "Total good and spam words purged are " + totalNoOfWordsPurged );
    return totalNoOfWordsPurged;
  }

  // =============================
  // For Scheduled Task
  @Override
  public void runScheduledTask( final boolean cancelRequest ) {
    // A cancel request skips the save entirely.
    if ( cancelRequest ){
      return;
    }
    saveWords();
  }  

  
  public void saveWords(){
    // Profiles 0 and 99 are never written to disk.
    if ( this.profileId == 0  || this.profileId == 99 ){
      return;
    }
    
    // Slaves in the cluster configuration do not save words
    
    if ( AppConfig.getInstance().isClusterSlaveEnabled() ){
      return;
    }
    
    if ( AppConfig.CURRENT_PROG == AppConfig.PROG_XEAMS || AppConfig.CURRENT_PROG == AppConfig.PROG_POP_XEAMS || AppConfig.CURRENT_PROG == AppConfig.PROG_WEB_XEAMS ){   
      String postFix = "_" + TGlob.padStringR(this.profileId + "", 3, '0') + ".dat";
      LoggingFW.log ( Level.DEBUG_INT, this, "Saving WordList...");      
      hamList.saveToFile( hamWordsPath + postFix );
      spamList.saveToFile( spamWordsPath + postFix );
      
      // Ham is sent first with the spam flag false, then spam with true, each with its total and
      // unique word counts; the total is narrowed to int. If the first send throws IOException,
      // the second is not attempted.
      if ( AppConfig.getInstance().isClusterMasterEnabled() ){
        try {
          MasterFacade.getInstance().sendBayesianUpdateToSlaves( TGlob.serializeObjectToBytes(true, hamList), this.profileId, false, (int) hamList.getTotalWords(), hamList.getTotalUniqueWords() );
          MasterFacade.getInstance().sendBayesianUpdateToSlaves( TGlob.serializeObjectToBytes(true, spamList), this.profileId, true, (int) spamList.getTotalWords(), spamList.getTotalUniqueWords() );
        } catch ( IOException e ) {
          LoggingFW.log( Level.ERROR_INT, this, "Unable to send the word lists to the slaves. " + e.getMessage() );
        }
      }
    }
  }


  /**
   * Learns whole message files into one word list; the master uses it for the messages its slaves
   * quarantined or released.
   */
  public static final class Trainer
  {
    private final WordList list;

    /**
     * Package-private; instances come from getHamTrainer or getQuarantineTrainer, which bind the
     * trainer to the ham or spam list.
     */
    Trainer( final WordList list ){
      this.list = list;
    }

    /**
     * Reads the whole file, parses it as an email and learns only its Bayesian body; a read
     * failure is logged and nothing is learned.
     */
    public void learn( final String messageFileName ){
      try {
        list.learn( new FormattedEmail( TGlob.readFileToBytes( messageFileName ) ).getBayesianBody() );
      } catch ( IOException e ) {
        LoggingFW.log( Level.ERROR_INT, this, "Unable to learn from " + messageFileName + ". " + e.getMessage() );
      }
    }
  }
}
