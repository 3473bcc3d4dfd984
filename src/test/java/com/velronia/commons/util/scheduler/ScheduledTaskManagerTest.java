package com.velronia.commons.util.scheduler;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class ScheduledTaskManagerTest {

	/** Records when it starts and takes 100 ms */
	static class SlowTask implements ScheduledTask {
		final List<Long> starts = new Vector<Long>();

		public String getScheduledTaskName() {
			return "slow";
		}

		public void runScheduledTask(boolean force) {
			starts.add(System.currentTimeMillis());
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

	@Test
	public void runsTheTasksEachIntervalAfterTheLastRunEndsUnlessSuspended() throws Exception {
		ScheduledTaskManager.wakeupInterval = 300;
		ScheduledTaskManager manager = ScheduledTaskManager.getInstance();
		manager.register(new ScheduledTask() {
			public String getScheduledTaskName() {
				return "failing";
			}

			public void runScheduledTask(boolean force) {
				throw new IllegalStateException("fails every time");
			}
		});
		SlowTask task = new SlowTask();
		manager.register(task);

		Thread.sleep(2000);
		// no run starts while suspended; the one under way ends within 100 ms
		manager.setSuspension(true);
		Thread.sleep(500);
		List<Long> starts = task.starts;
		int count = starts.size();
		// the failing task before it does not keep it from running
		assertTrue(count >= 2 && count <= 5);
		for (int i = 1; i < count; i++) {
			// the interval is slept after the run ends
			assertTrue(starts.get(i) - starts.get(i - 1) >= 390);
		}
		long last = starts.get(count - 1);
		assertTrue(manager.getLastRanAt() <= last && last - manager.getLastRanAt() < 50);
		assertTrue(manager.getTotalTimeForLastRun() >= 100 && manager.getMaxRunTime() >= manager.getTotalTimeForLastRun());
		assertTrue(manager.getNextRunTime() > manager.getLastRanAt());

		Thread.sleep(800);
		assertEquals(count, starts.size());
		manager.setSuspension(false);
		Thread.sleep(800);
		assertTrue(starts.size() > count);
	}
}
