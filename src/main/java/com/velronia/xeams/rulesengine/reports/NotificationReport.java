package com.velronia.xeams.rulesengine.reports;

/**
 * Runs in a new thread and sends the e-mail summary report to the users.
 * This class invokes for each user, user.sendNotificationMail() which takes place 
 * in the same thread.
 * 
 */
public class NotificationReport {

	/**
	 * Runs a new Thread to notify all Users
	 * @param force  Whether to force the program to send notification, despite it
	 * 				has been already sent
	 * @param userId If not null, notification is sent to this user only;
	 * 				 otherwise it is sent to all
	 */
	public void notifyAllUsers(boolean force, String userId) {
		// Returns at once; each call starts a separate thread, so calls can overlap.
		NotificationTask task = new NotificationTask(this, force, userId);
		new Thread(task).start();
	}

}
