package com.velronia.xeams.rulesengine.bayesian;

import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.xeams.cluster.ClusterManager;
import com.velronia.xeams.config.AppConfig;

import app.common.CommonUtils;

import scheduler.ScheduledTask;
import scheduler.TaskScheduler;

import java.io.File;

/**
 * Holds the spam and ham word lists for one profile and, as a scheduled task, writes them back to
 * disk on each run.
 */
public final class BayesianManager implements ScheduledTask
{
  private String spamWordsPath = AppConfig.getConfigPath() + "SpamWords";
  private String hamWordsPath = AppConfig.getConfigPath() + "HamWords";
  private WordList hamList;
  private WordList spamList;
  
  private int profileId;
  private int maxWordCount, minWordCount;
  
  private static BayesianManager instance = null;
  
  
  public BayesianManager ( final int profileId, final int minWordCount, final int maxWordCount  )
  {
    this.profileId = profileId;
    this.minWordCount = minWordCount;
    this.maxWordCount = maxWordCount;
    LoggingFW.log ( 10000, this, "Loading Bayesian Manager for profile " + profileId );
      
    // The same suffix is rebuilt in saveWords; the two must stay identical or saved lists would
    // not be found on the next load.
    String postFix = "_" + CommonUtils.padStringR(this.profileId + "", 3, '0') + ".dat";
    File spamFN = new File( spamWordsPath  + postFix);
    File hamFN = new File( hamWordsPath + postFix );
    spamList = new WordList( this.profileId, true);
    hamList = new WordList( this.profileId, false);
    
    spamList.setMaxWordCount(maxWordCount);
    spamList.setMinWordCount(minWordCount);
    hamList.setMaxWordCount(maxWordCount);
    hamList.setMinWordCount(minWordCount);
    
    // A missing file leaves that list empty instead of failing construction.
    if ( spamFN.exists() ){    
      spamList.loadFromFile(spamWordsPath  + postFix);
      LoggingFW.log ( 10000, this, "Corpus Count: " + spamList.getCorpusCount());
    }
    if ( hamFN.exists() ){    
      hamList.loadFromFile(hamWordsPath  + postFix);    
    }
    
    // Only these program values register for periodic saving; other instances load the lists but
    // are never saved on schedule.
    if ( AppConfig.CURRENT_PROG == 1 || AppConfig.CURRENT_PROG == 2 ){
      TaskScheduler.getInstance().register( this );
    }
  }

  
  public BayesianClassifier createClassifier( final int windowSize, final int minSpamCount, final int minGoodCount ){
    // Every classifier gets the fixed last argument 0.70; only the window and count limits vary
    // per call.
    return new BayesianClassifier( this.hamList, this.spamList, windowSize, minSpamCount, minGoodCount, 0.70);
  }
  
  
  @Override
  public void finalize() {
    LoggingFW.log( 10000, this, "Cleaning up Bayesian Manager");
  }


  public WordList getHamList() {
    return hamList;
  }

  
  // =============================
  // For Scheduled Task
  @Override
  public String getScheduledTaskName() {
    return "Bayesian Manager. Profile Id " + this.profileId;
  }

  
  /**
   * Does nothing until getInstance has created an instance; otherwise it always rebuilds profile 1
   * from disk, keeping the previous word limits.
   */
  public static void reload(){
    if ( instance == null ){
      return;
    }
    instance = new BayesianManager(1, instance.minWordCount, instance.maxWordCount);
  }
  
  
  // Default profile is 1.
  public static BayesianManager getInstance ( final int minWordCount, final int maxWordCount ) 
  {
    if ( instance == null ){
      instance = new BayesianManager( 1, minWordCount, maxWordCount);
    }
    
    return instance;
  }
  
  
  public WordList getSpamList() {
    return spamList;
  }

  
  /**
   * Zero or negative days purges nothing and returns 0; the purge is not saved to disk here.
   */
  public int purgeWords( final int noOfDays ){
    if ( noOfDays <= 0 ){
      return 0 ;
    }
    
    int noOfGoodWordsPurged = hamList.purgeOlderThan( noOfDays );
    LoggingFW.log( 20000, this, "Total good words purged are " + noOfGoodWordsPurged );
    
    int noOfSpamWordsPurged = spamList.purgeOlderThan( noOfDays );
    int totalNoOfWordsPurged = noOfGoodWordsPurged + noOfSpamWordsPurged;
    LoggingFW.log( 20000, this, "Total good and spam words purged are " + totalNoOfWordsPurged );
    return totalNoOfWordsPurged;
  }

  // =============================
  // For Scheduled Task
  @Override
  public void runScheduledTask( final boolean cancelRequest ) {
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
    
    if ( ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_SLAVE ){
      return;
    }
    
    if ( AppConfig.CURRENT_PROG == 1 || AppConfig.CURRENT_PROG == 2 || AppConfig.CURRENT_PROG == 3 ){   
      String postFix = "_" + CommonUtils.padStringR(this.profileId + "", 3, '0') + ".dat";
      LoggingFW.log ( 10000, this, "Saving WordList...");      
      hamList.saveToFile( hamWordsPath + postFix );
      spamList.saveToFile( spamWordsPath + postFix );
      
      // Both files are written before either is distributed, so the master always sends a matching
      // pair.
      if ( ClusterManager.getInstance().getRole() == ClusterManager.ClusterRole.CR_MASTER ){
        ClusterManager.getInstance().distributeFile(hamWordsPath + postFix, 16 );
        ClusterManager.getInstance().distributeFile(spamWordsPath + postFix, 17 );
      }
    }
  }
}
