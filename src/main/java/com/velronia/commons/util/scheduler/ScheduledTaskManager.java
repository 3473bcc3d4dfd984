package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * <P>
 * This class is used to run scheduled tasks. This class is a Singleton. <br>
 * The tasks that need to be run should implement the interface {@link ScheduledTask}, and should be registered with this class.
 * </P>
 */

public class ScheduledTaskManager {

  /**
   * The time interval in milliseconds, the scheduler should wake up and run scheduled
   * jobs
   */
  static int wakeupInterval;
  /**
   * Created on the first getInstance call.
   */
  private static ScheduledTaskManager instance = null;


  /**
   * Vector locks each single add, remove or get.
   */
  private Vector tasks;
  long lastRanAt;
  long totalTimeForLastRun;
  long maxRunTime;
  long maxRunOccurredAt;
  long nextRunTime;

  /** Suspend flag. If set to true, scheduler will not run tasks. */
  boolean suspended;
  public static final int IDLE = 0;
  public static final int RUNNING = 1;
  private int status;

  static {
    // 60 * 1000 = 60000 ms.
    wakeupInterval = 60 * 1000; // By default, 1 minute
  }

  private ScheduledTaskManager() {
    tasks = new Vector(10);
    status = IDLE;
    suspended = false;

    // Start the scheduler thread
    SchedulerThread st = new SchedulerThread(this);
    // The first getInstance call therefore starts a scheduler thread whose loop never ends.
    new Thread(st).start();
  }

  public void forceRun() {
    LoggingFW.log(Level.INFO_INT, this, "Forcing scheduled tasks to run.");
    // Runs on the caller's thread and blocks until every task is done. The last-run and max-run
    // figures are not updated.
    runAllNow(false);
    LoggingFW.log(Level.INFO_INT, this, "Forced scheduler completed");

  }

  /**
   * Returns the singleton instance
   */
  public static synchronized ScheduledTaskManager getInstance() {
    if (instance == null)
      instance = new ScheduledTaskManager();
    return instance;
  }

  /**
   * Returns list of names of the registered jobs.
   */
  public List getNamesOfScheduledTasks() {
    List list = new ArrayList(tasks.size());
    for (int i = 0; i < tasks.size(); i++)
      list.add(((ScheduledTask) tasks.get(i)).getScheduledTaskName());
    return list;
  }

  /**
   * Returns the time the job was last ran
   */
  public long getLastRanAt() {
    return lastRanAt;
  }

  /**
   * Returns the time when the longest job was run
   */
  public long getMaxRunOccurredAt() {
    return maxRunOccurredAt;
  }

  /**
   * Returns the maximum time it took to run all jobs so far
   */
  public long getMaxRunTime() {
    return maxRunTime;
  }

  /**
   * Returns the next approximate time to run the jobs
   */
  public long getNextRunTime() {
    return nextRunTime;
  }

  /**
   * Returns the status of the scheduler (IDLE or RUNNING )
   */
  public int getStatus() {
    return status;
  }

  /**
   * Returns string, the status of the scheduler We need to return a string in case
   * there is anything like Suspended
   */
  public String getStatusStr() {
    // Any status other than IDLE is shown as Running.
    String stat = (status == IDLE) ? "Idle" : "Running";
    if (this.suspended)
      stat += " (SUSPENDED)";
    return stat;
  }

  /**
   * Returns the time taken for the execution of the last job
   */
  public long getTotalTimeForLastRun() {
    return totalTimeForLastRun;
  }

  /**
   * Returns the duration between job execution jobs, in milliseconds
   */
  public int getWakeUpInterval() {
    return wakeupInterval;
  }

  /**
   * Returns suspended status
   */
  public boolean isSuspended() {
    return suspended;
  }

  /**
   * Registers a scheduled task
   */
  public void register(ScheduledTask task) {
    // Duplicates and null are accepted. A task added twice runs twice per cycle, and null entries
    // are skipped in runAllNow.
    tasks.add(task);
  }

  /**
   * Removes a scheduled task from the list of registered tasks.
   */
  public void remove(ScheduledTask task) {
    // Removes only the first matching entry.
    tasks.remove(task);
  }

  /**
   * Runs all the scheduled tasks immediately
   */
  public synchronized void runAllNow(boolean inForeground) {

    // Synchronized, so a forced run and a scheduled run never overlap; the second one waits.
    status = RUNNING;
    // The size is read on every pass, so tasks added mid-run are picked up.
    for (int i = 0; i < tasks.size(); i++) {
      try {
        ScheduledTask t = (ScheduledTask) tasks.get(i);
        if (t != null) {
          t.runScheduledTask(inForeground);
          LoggingFW.log(Level.DEBUG_INT, this, "Successfully ran a scheduled task for " + t.getScheduledTaskName());
        }
      }
      // The exception thrown by one of the task runner, should not cause other task
      // runners to terminate
      catch (Exception e) {
        LoggingFW.log(Level.ERROR_INT, this, "Error running scheduled task. " + e.getMessage(), e);
      }
    }
    status = IDLE;
  }

  /**
   * Sets the duration between job execution jobs
   * @param minutes int
   */
  public static void setWakeupTime(int minutes) {
    // Example: 5 minutes gives 300000 ms. The scheduler reads the value before each sleep, so a
    // change waits out the current sleep.
    wakeupInterval = minutes * 60 * 1000;
  }

  /**
   * Sets the suspend flag
   */
  public void setSuspension(boolean flag) {
    // Read only after each sleep. A run already in progress is not stopped.
    suspended = flag;
  }

  /**
   * Waits for all the tasks to complete. @param timeOut - timeout in milliseconds.
   * @return boolean - true if all tasks completed. False otherwise.
   */
  public boolean waitForTasksToComplete(long timeOut) {

    // Returns true at once when no run is in progress.
    if (status != RUNNING)
      return true;

    long startTime = System.currentTimeMillis();
    while (status == RUNNING) {
      try {
        // The deadline is checked before each 200 ms sleep, so the wait can overrun timeOut by up
        // to 200 ms. Interrupts are ignored.
        if ( (System.currentTimeMillis() - startTime) > timeOut)
          return false;

        Thread.sleep(200);
      }
      catch (InterruptedException e) {
        // do nothing
      }
    }
    return true;
  }

}
