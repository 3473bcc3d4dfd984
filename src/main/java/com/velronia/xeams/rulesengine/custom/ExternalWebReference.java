package com.velronia.xeams.rulesengine.custom;

import com.velronia.commons.fileupload.PatternUtil;
import com.velronia.xeams.plugin.CustomFilter;
import com.velronia.xeams.plugin.EmailMessage;
import com.velronia.xeams.plugin.MessageDetail;
import com.velronia.xeams.plugin.SMProfile;
import com.velronia.xeams.rulesengine.FormattedEmail;

import java.util.List;

public class ExternalWebReference extends CustomFilter {

	@Override
	public int parseMessage(EmailMessage msgObject, final StringBuffer buffer, final SMProfile profile,
			final MessageDetail messageDetail) {
		final FormattedEmail email = (FormattedEmail) msgObject;

		final String body = email.getMainBody();
		if (body == null) {
			return 0;
		}

		int refCount = 0;
		final String trimmed = email.getTrimmedBody();
		// A trimmed body under 10 characters returns 0, so a nine-character text never earns the
		// weight.
		if (trimmed == null || trimmed.length() < 10) {
			return 0;
		}

		// Iterating the anchors takes time, so bodies of 200KB or more rely
		// on the regex checks only.
		if (body.length() < 204800) {
			final List refList = email.getHiddenAnchors();

			// A null anchor list leaves refCount at 0, the same as finding no anchors.
			if (refList != null) {
				refCount = refList.size();
			}
		}

		if (refCount > 0 || PatternUtil.containsPattern(body, "https?://")
				|| PatternUtil.containsPattern(body, "<img [\\s\\S]*src=(.)*cid:")) {
			return 0;
		}

		this.printScoreString(buffer, this.weight, "No external web references found.");

		return this.weight;

	}

	@Override
	public String getFilterName() {
		return "External Web Reference";
	}

	@Override
	public String getFilterDescription() {
		return "This filter checks if there is a reference to any website in the email."
				+ " Almost every spam message refers to an external web site that is selling a product "
				+ "or server. If no external references are found that email should get some credit. <b>IMPORTANT</b> "
				+ "This filter should be assigned a negative score.";
	}

}
