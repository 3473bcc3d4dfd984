/*
 * Records three messages for one address on the tracker singleton, checks that the per-user count
 * array has 24 rows, and prints that user's description. Counts from earlier singleton use in the
 * same JVM carry over.
 */
package com.velronia.xeams.util;

import org.junit.Assert;

public class AuthenticatedUserTrackerTest {

    public void setUp() {
    }

    public void tearDown() {
    }

    public void testAddAnEmail() {
    	
    	AuthenticatedUserTracker.getInstance().addAnEmail("user@mail.example");
    	AuthenticatedUserTracker.getInstance().addAnEmail("user@mail.example");
    	AuthenticatedUserTracker.getInstance().addAnEmail("user@mail.example");
    	
		// Only the outer length of the returned array is checked.
		Assert.assertTrue(
			"Array index is NOT 24",
			AuthenticatedUserTracker.getInstance().getMessageCountForAUser("user@mail.example").length == 24
		);
    	
    	AuthenticatedUserTracker.getInstance().printMessageCountForAUser("user@mail.example");
    }

}
