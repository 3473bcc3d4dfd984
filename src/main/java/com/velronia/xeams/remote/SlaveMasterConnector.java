/*
 * Background loop on a slave that keeps its link to the master. Every 10 seconds it registers when
 * no master is known, then pings the master and, on a good reply, records the contact time and
 * flushes queued file holders. It reads and writes the SlaveFacade's fields directly (terminated,
 * masterAlive, masterFacade, slaveId, totalFailureCount, lastContactTime), so those fields are the
 * state it shares with the facade's RMI-facing methods. The loop ends only when terminated is set.
 */
package com.velronia.xeams.remote;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.webfront.EngineStatusHolder;

import java.rmi.RemoteException;

final class SlaveMasterConnector implements Runnable {

  private SlaveFacade facade;

  SlaveMasterConnector(SlaveFacade facade) {
    this.facade = facade;
  }

  public final void run() {
    LoggingFW.log(Level.INFO_INT, this, new StringBuilder("Connecting to master server in ").append(SMFrontResourceHandler.getProductName()).append(" cluster.").toString());

    // terminated is checked again after the sleep and after the connect attempt, so terminateSlave
    // stops the loop before another registration or ping starts.
    while (!facade.terminated) {
      try {
        Thread.sleep(10000);
      } catch (InterruptedException e1) {

      }

      if (facade.terminated)
        break;

      // If no connection yet with master, try to connect.
      if (!this.facade.masterAlive) {
        this.facade.connectToMasterIfEnabled();
      }

      if (facade.terminated)
        break;

      if (this.facade.masterFacade != null && this.facade.masterAlive) {

        try {
          long start = System.currentTimeMillis();
          EngineStatusHolder holder = new EngineStatusHolder();
          // A fresh EngineStatusHolder is sent with each ping; a reply other than 1 or 0 leaves
          // all state unchanged.
          int retval = this.facade.masterFacade.ping(this.facade.slaveId, holder);

          long elapsed = (System.currentTimeMillis() - start);

          // 1 means master is up and knows this slave; 0 means master is up
          // but no longer knows this slave.
          if (retval == 1) {
            this.facade.totalFailureCount = 0;
            this.facade.masterAlive = true;
            this.facade.lastContactTime = System.currentTimeMillis();

            LoggingFW.log(Level.DEBUG_INT, this.facade, new StringBuilder("Server is alive. Ping reply back in ").append(elapsed).append(" ms.").toString());
            start = System.currentTimeMillis();
            this.facade.flushQueues();
            LoggingFW.log(Level.DEBUG_INT, this.facade, new StringBuilder("All queues flushed in ").append((System.currentTimeMillis() - start)).append(" ms.").toString());
          } else if (retval == 0) {
            LoggingFW.log(Level.INFO_INT, this.facade,
                    "Server is alive but returned a death certificate for the slave. Will have to give birth to a new slave child.");
            LoggingFW.log(Level.DEBUG_INT, this.facade, new StringBuilder("Server is alive. Ping reply back in ").append(elapsed).append(" ms.").toString());
            // Clearing masterAlive makes the next cycle call connectToMasterIfEnabled, which
            // registers again and receives a new slave ID.
            this.facade.masterAlive = false;
          }
        } catch (RemoteException e) {
          LoggingFW.log(Level.WARN_INT, this.facade,
                  new StringBuilder("Could not get a ping reply from the master server. Will assume that it is dead. ").append(e.getMessage()).toString());
          // The failure count only grows here and is reset on a successful ping; this loop does
          // not act on its value.
          this.facade.totalFailureCount++;
          this.facade.masterAlive = false;
        } catch (NullPointerException e) {
          LoggingFW.log(Level.WARN_INT, this.facade,
                  new StringBuilder("Could not get a ping reply from the master server. Will assume that it is dead. NPE: ").append(e.getMessage()).toString(), e);
          this.facade.totalFailureCount++;
          this.facade.masterAlive = false;
        }
      } else {
        LoggingFW.log(Level.INFO_INT, this.facade, "Could not connect to the master server in the cluster.");
      }
    }
  }
}
