package com.velronia.xeams.remote;

/**
 * Runnable class which checks for dead slaves at regular intervals and if it
 * finds them, then removes those from list of slaves.
 * 
 */
final class MasterHeartbeat implements Runnable {
  private MasterFacade facade;

  MasterHeartbeat(MasterFacade facade) {
    this.facade = facade;
  }

  public final void run() {
    // Run it every 5 seconds
    while (true) {
      try {
        Thread.sleep(5000);
        facade.removeDeadSlaves();
      } catch (InterruptedException e) {
      }
    }
  }
}
