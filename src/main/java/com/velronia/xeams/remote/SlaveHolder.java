/*
 * Master-side record of one slave, holding its ID, remote stub, status and contact timestamps.
 * Equality is by slave ID only.
 */
package com.velronia.xeams.remote;

import com.velronia.xeams.webfront.EngineStatusHolder;

/**
 * A slave holder, including engine status holder
 *
 */
final class SlaveHolder {
  int slaveId;
  EngineStatusHolder status;
  long createdTime, machineIp;
  long lastContactTime;
  RemoteSlaveFacade slave;
  boolean bayesianSent;

  SlaveHolder() {
    createdTime = System.currentTimeMillis();
    bayesianSent = false;
  }

  final boolean isAlive() {
    //If last contact was less than 60 seconds ago
    if (this.lastContactTime + (10 * 6000) > System.currentTimeMillis())
      return true;
    return false;
  }

  @Override
  public final boolean equals(Object object) {
    if (object instanceof SlaveHolder) {
      if (this.slaveId == ((SlaveHolder) object).slaveId)
        return true;
      else
        return false;
    } else {
      return false;
    }
  }
}
