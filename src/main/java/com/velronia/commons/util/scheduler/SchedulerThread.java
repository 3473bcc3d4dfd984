package com.velronia.commons.util.scheduler;

import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

/**
 * Loop that sleeps for wakeupInterval, then runs all tasks unless suspended, and records the
 * timing.
 */
final class SchedulerThread implements Runnable{

    private ScheduledTaskManager manager =null;
    SchedulerThread(ScheduledTaskManager m){
        manager  = m;
    }

    public final void run(){
        while (true){
            // Compute the expected time of next run ( VERY loosely estimated)
            manager.nextRunTime = System.currentTimeMillis()+ ScheduledTaskManager.wakeupInterval;

            // Sleep till time for the first run.
            try{ Thread.sleep( ScheduledTaskManager.wakeupInterval );}catch(InterruptedException e){};

            // Also note that, while the thread is in sleep, another thread can change the
            // value of the sleep time. Also note that, the value returned from System.currentTime
            // when the thread re-awakens may be less that "nextRunTime" as calculated above.

            // Check the suspension flag (post-sleep).
            if (manager.suspended){
                LoggingFW.log(Level.INFO_INT,this,"Scheduler is suspended");
                // A suspended cycle skips the run and leaves the timing figures untouched.
                continue;
            }

            // Taken before the run so the difference below is the run's duration.
            manager.lastRanAt = System.currentTimeMillis();
            // The next sleep starts only after this returns, so each cycle lasts the interval plus
            // the run time.
            manager.runAllNow(false);

            // At the end of running all jobs ...
            manager.totalTimeForLastRun = System.currentTimeMillis() - manager.lastRanAt;
            // maxRunTime starts at 0, so the first completed run always sets it.
            if (manager.totalTimeForLastRun > manager.maxRunTime){
                manager.maxRunTime    = manager.totalTimeForLastRun;
                manager.maxRunOccurredAt = manager.lastRanAt;
            }
        }
    }
}
