/*
 * Job contract: a name for listings plus a run method with a flag.
 */
package com.velronia.commons.util.scheduler;

public interface ScheduledTask {
String getScheduledTaskName() ;
void runScheduledTask(boolean force);
}
