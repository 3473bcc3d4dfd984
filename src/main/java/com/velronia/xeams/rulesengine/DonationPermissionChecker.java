package com.velronia.xeams.rulesengine;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.SMFrontResourceHandler;
import com.velronia.xeams.util.XeamsHttpAgent;

/**
 * Check if we have permission to accept donations
 */
public class DonationPermissionChecker implements ScheduledTask {
	private static DonationPermissionChecker instance = null;
	private boolean donationAccepted = false;
	
	/**
	 * Checks for the donation permission right away if donations
	 * are configured, otherwise schedules itself.
	 */
	private DonationPermissionChecker(){
		// When getDonate is above zero, permission is fetched once here and the task is never
		// registered. Otherwise the scheduler refreshes it through runScheduledTask.
		if ( AppConfig.getInstance().getDonate() > 0 ) {
			fetchDonationPermission();
		} else {
			ScheduledTaskManager.getInstance().register(this);
		}
	}
	
	/** 
	 * Try to fetch a donation permission
	 */
	private void fetchDonationPermission(){
		String urlS = SMFrontResourceHandler.getUpdateURL() + "acceptDonations.txt";
		String value = XeamsHttpAgent.fetchUrlThroughProxy(urlS);
		// A failed or empty fetch keeps the previous value, which is false until a fetch succeeds.
		if ( value == null || value.length() == 0){
			return ;
		}
		// Only "true", ignoring case and surrounding whitespace, grants permission. Any other text
		// turns it off.
		this.donationAccepted = value.trim().equalsIgnoreCase("true");
	}
	
	/**
	 * @return singleton instance
	 */
	public static DonationPermissionChecker getInstance(){
		if (instance == null){
			instance = new DonationPermissionChecker();
		}
		return instance;
	}

	/**
	 * @return Task Name
	 */
	public String getScheduledTaskName() {
		return "Donation Permission Checker";
	}

	/**
	 * Fetch the donation permission from the webserver.
	 */
	public void runScheduledTask(boolean interrupted) {
		// An interrupted run skips the fetch and keeps the current value.
		if ( interrupted ) {
			return ;
		}
		fetchDonationPermission();
	}

	/**
	 * @return true if we are allowed to show the donations on UI, false otherwise
	 */
	public boolean isDonationAccepted() {
		return donationAccepted;
	}

}
