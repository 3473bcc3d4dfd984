package com.velronia.xeams.rulesengine.bayesian;

import static org.junit.Assert.*;

import com.velronia.xeams.TestServer;
import com.velronia.xeams.rulesengine.EmailCheckResult;
import com.velronia.xeams.rulesengine.FormattedEmail;
import com.velronia.xeams.rulesengine.REProfileManager;
import com.velronia.xeams.rulesengine.RulesProfile;
import com.velronia.xeams.util.AppConfig;

import org.junit.BeforeClass;
import org.junit.Test;

public class BayesianTest {

	private static final String SPAM = "cheap pills discount pharmacy offer order today";
	private static final String HAM = "meeting agenda minutes project budget review";

	@BeforeClass
	public static void layOut() throws Exception {
		new TestServer().layOut();
		AppConfig.CURRENT_PROG = AppConfig.PROG_XEAMS;
	}

	private static void train(BayesianManager manager, int times) {
		for (int i = 0; i < times; i++) {
			manager.getSpamCorpus().learn(SPAM);
			manager.getHamCorpus().learn(HAM);
		}
	}

	private static FormattedEmail email(String body) {
		return new FormattedEmail(("From: alice@example.org\r\nSubject: hello\r\n\r\n" + body + "\r\n").getBytes());
	}

	@Test
	public void theProfileLearnsThenScoresMessages() {
		RulesProfile profile = REProfileManager.getInstance().getProfile(1);
		train(profile.getBayesianManager(), 5);
		profile.setBayesianStatus(RulesProfile.BAYESIAN_LEARNING);
		profile.setBayesianLearningCurve(9);

		// Ten messages learned are past the learning curve: the filter is now enabled
		StringBuffer reason = new StringBuffer();
		int spamScore = profile.validateBayesian(email("Great offer: cheap pills from our pharmacy"), reason, new EmailCheckResult(), true);
		assertEquals(RulesProfile.BAYESIAN_ENABLED, profile.getBayesianStatus());
		assertTrue(spamScore > 60);
		assertTrue(reason.toString(), reason.toString().startsWith(spamScore + ";Baysian analysis suggests there is a  <b>") && reason.indexOf("chance this message is junk") > 0);

		reason.setLength(0);
		int hamScore = profile.validateBayesian(email("The minutes of the budget meeting"), reason, new EmailCheckResult(), true);
		assertTrue(hamScore < -60);
		assertTrue(reason.toString(), reason.indexOf("chance this message is good") > 0);

		assertEquals(0, profile.validateBayesian(email("Unrelated words everywhere here"), new StringBuffer(), new EmailCheckResult(), true));
		assertEquals(0, profile.validateBayesian(email("cheap"), new StringBuffer(), new EmailCheckResult(), true));
	}

	@Test
	public void wordListsAreSavedReadBackAndTrimmed() throws Exception {
		BayesianManager manager = new BayesianManager(5, 3, 25);
		train(manager, 5);
		manager.getSpamCorpus().learn("rarely seen words");
		manager.saveWords();

		BayesianManager reread = new BayesianManager(5, 3, 25);
		assertEquals(6, reread.getSpamCorpus().getCorpusCount());
		assertEquals(5, reread.getHamCorpus().getCorpusCount());
		assertEquals(manager.getSpamCorpus().getWordCount(), reread.getSpamCorpus().getWordCount());
		assertTrue(reread.createClassifier(10, 2, 3).classify(SPAM) > 0.9);
		assertTrue(reread.createClassifier(10, 2, 3).classify(HAM) < 0.1);
		assertEquals(0.5, reread.createClassifier(10, 2, 3).classify("nothing known"), 0);

		// Words seen fewer than five times go
		reread.trim(5);
		assertEquals(0, reread.getSpamCorpus().getCount("rarely"));
		assertEquals(5, reread.getSpamCorpus().getCount("pharmacy"));
	}
}
