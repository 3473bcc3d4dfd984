package com.velronia.xeams.plugin;

/**
 * A third party's plug-in as a profile names it: a filter that scores a message whose subject is
 * marked "[ad]", and an event sink that takes 100 off the final score of a message whose subject
 * is marked "[partner]".
 */
public class AdSubjectFilter extends CustomFilter implements EventSink {

	public String getFilterName() {
		return "Ad subject";
	}

	public String getFilterDescription() {
		return "Scores messages whose subject is marked as an advertisement";
	}

	public int parseMessage(EmailMessage message, StringBuffer ruleResults, SMProfile profile, MessageDetail msgDetail) {
		if (message.getSubject() == null || message.getSubject().indexOf("[ad]") < 0) {
			return 0;
		}
		printScoreString(ruleResults, weight, "Subject is marked as an advertisement");
		return weight;
	}

	public int handleEntry(EmailMessage emailMessage, SMProfile smProfile, int senderAddressCode) {
		return 0;
	}

	public int handleExit(EmailMessage emailMessage, int rpScore, SMProfile smProfile, int rpStatus) {
		return emailMessage.getSubject().indexOf("[partner]") >= 0 ? rpScore - 100 : rpScore;
	}
}
