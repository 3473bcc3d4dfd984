package com.velronia.xeams.rulesengine.reports;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.users.User;
import com.velronia.xeams.users.UserManager;

import java.util.List;

/**
 * Sends the e-mail summary report to users in a separate thread.
 */
final class NotificationTask implements Runnable {

	private NotificationReport parent;
	
	/**
	 * Whether to forcefully send the notification, regardless of whether it has been sent already
	 */
	private final boolean force;
	
	/**
	 * If not null, e-mail summary report is sent to this particular user only
	 */
	private final String email;
	
	/**
	 * Constructor
	 */
	NotificationTask(NotificationReport parent, boolean force, String email) {
		super();
		this.parent = parent;
		this.force = force;
		this.email = email;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	public final void run() {
		
		// The user list is saved once at the end, even when nothing was sent.
		List users = UserManager.getInstance().getAllUsers();
		for (int i = 0; i < users.size(); i++) {
			User user = (User) users.get(i);
			
			// If email is specified, send summary report to that particular user only
			if (this.email != null)
				if (!user.getEmail().equalsIgnoreCase(this.email))
					continue;
			
			long time = System.currentTimeMillis();
			// Without force, users already notified since today's midnight are skipped.
			if (!force && user.getLastNotificationDate() > TGlob.calculateMidnightTime()) {
				LoggingFW.log(Level.INFO_INT, this.parent, "Notification email to " + user.getEmail() + " has already been sent. Won't send it the second time");
			}
			else {
				if (user.sendNotificationMail(this.force)) {
					LoggingFW.log(Level.INFO_INT, this.parent, "Email summary report sent to " + user.getEmail() + " in " + 
							(System.currentTimeMillis() - time) + " ms.");
					// The date is only advanced when sending succeeded, so failed users are
					// retried on the next run.
					user.setLastNotificationDate(System.currentTimeMillis());
				}
			}
		}		
		UserManager.getInstance().saveUserInfo();
	}
}
