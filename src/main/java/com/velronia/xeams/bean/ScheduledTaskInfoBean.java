package com.velronia.xeams.bean;

import java.util.List;

/**
 * A display snapshot of the task scheduler, filled by ResourceBean.getSchedulerInfoBean. Every
 * value except the task names is already formatted text, and nothing is parsed or validated here.
 */
public class ScheduledTaskInfoBean
{
	private List<String> taskNames;
	private String lastRanAt;
	private String nextRunTime;
	private String maxRunTime;
	private String maxRunOccurredAt;
	private String totalTimeForLastRun;
	private String statusStr;

	/**
	 * @return the lastRanAt
	 */
	public String getLastRanAt() {
		return lastRanAt;
	}
	/**
	 * @return the maxRunOccurredAt
	 */
	public String getMaxRunOccurredAt() {
		return maxRunOccurredAt;
	}
	/**
	 * @return the maxRunTime
	 */
	public String getMaxRunTime() {
		return maxRunTime;
	}
	/**
	 * @return the nextRunTime
	 */
	public String getNextRunTime() {
		return nextRunTime;
	}
	/**
	 * @return the statusStr
	 */
	public String getStatusStr() {
		return statusStr;
	}
	/**
	 * @return the taskNames
	 */
	public List<String> getTaskNames() {
		return taskNames;
	}
	/**
	 * @return the totalTimeForLastRun
	 */
	public String getTotalTimeForLastRun() {
		return totalTimeForLastRun;
	}
	/**
	 * @param lastRanAt the lastRanAt to set
	 */
	public void setLastRanAt(String lastRanAt)
	{
		this.lastRanAt = lastRanAt;
	}
	/**
	 * @param maxRunOccurredAt the maxRunOccurredAt to set
	 */
	public void setMaxRunOccurredAt(String maxRunOccurredAt)
	{
		this.maxRunOccurredAt = maxRunOccurredAt;
	}
	/**
	 * @param maxRunTime the maxRunTime to set
	 */
	public void setMaxRunTime(String maxRunTime)
	{
		this.maxRunTime = maxRunTime;
	}
	/**
	 * @param nextRunTime the nextRunTime to set
	 */
	public void setNextRunTime(String nextRunTime)
	{
		this.nextRunTime = nextRunTime;
	}
	/**
	 * @param statusStr the statusStr to set
	 */
	public void setStatusStr(String statusStr)
	{
		this.statusStr = statusStr;
	}
	/**
	 * @param taskNames the taskNames to set
	 */
	public void setTaskNames(List<String> taskNames)
	{
		// Stores the caller's list reference itself, so later changes to that list show through
		// this bean.
		this.taskNames = taskNames;
	}

	/**
	 * @param totalTimeForLastRun the totalTimeForLastRun to set
	 */
	public void setTotalTimeForLastRun(String totalTimeForLastRun) {
		this.totalTimeForLastRun = totalTimeForLastRun;
	}

}
