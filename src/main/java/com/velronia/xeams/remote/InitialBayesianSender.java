/*
 * Pushes the master's full ham and spam word lists for one rule profile to a single registered
 * slave, as a task run off the caller's thread. It looks the slave up by ID through the master
 * facade and skips with a warning when the slave is missing or its last contact is stale.
 * Otherwise it serializes both lists, sends each through the slave's remote updateBayesianDatabase
 * and logs the elapsed time. An IOException from serialization or the remote calls is logged, not
 * rethrown.
 */
package com.velronia.xeams.remote;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.bayesian.WordList;

import java.io.IOException;

final class InitialBayesianSender implements Runnable {

  private MasterFacade facade;
  private final int ruleID, slaveID;

  InitialBayesianSender(MasterFacade facade, int slaveID, int ruleID) {
    this.facade = facade;
    this.slaveID = slaveID;
    this.ruleID = ruleID;
  }

  public final void run() {
    try {
      SlaveHolder slaveHolder;

      if ((slaveHolder = facade.getSlaveHolderById(slaveID)) != null) {
        if (slaveHolder.isAlive()) {
          long start = System.currentTimeMillis();

          WordList hamWordList = REProfileManager.getInstance().getProfile(ruleID).getBayesianManager().getHamList();
          WordList spamWordList = REProfileManager.getInstance().getProfile(ruleID).getBayesianManager().getSpamList();

          byte[] hamListBytes = TGlob.serializeObjectToBytes(true, hamWordList);
          byte[] spamListBytes = TGlob.serializeObjectToBytes(true, spamWordList);

          // Ham goes first with isSpam false and spam second with isSpam true; both calls pass
          // forceUpdate true and the list's word counts, with the total narrowed to int.
          slaveHolder.slave.updateBayesianDatabase(hamListBytes, ruleID, false, (int) hamWordList.getTotalWords(), hamWordList.getTotalUniqueWords(), true);
          slaveHolder.slave.updateBayesianDatabase(spamListBytes, ruleID, true, (int) spamWordList.getTotalWords(), spamWordList.getTotalUniqueWords(), true);

          LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Successfull sent initial Bayesian database in ").append((System.currentTimeMillis() - start)).append(" ms.").toString());
        } else {
          LoggingFW.log(Level.WARN_INT, this, new StringBuilder("Unable to send initial bayesian update as the slave is either null or not alive. Slave ID = ").append(slaveID).toString());
        }
      } else {
        LoggingFW.log(Level.WARN_INT, this, new StringBuilder("Unable to send initial bayesian update as the slave is either null or not alive. Slave ID = ").append(slaveID).toString());
      }
    } catch (IOException e) {
      LoggingFW.log(Level.WARN_INT, this, new StringBuilder("Unable to send initial bayesian update. Slave ID = ").append(slaveID).append(", error: ").append(e).toString());
    }
  }
}
