package profiledb;

import app.profile.ProfileSaver;
import com.velronia.xeams.rulesengine.RulesDataHolder;
import com.velronia.xeams.util.RulesProfileAdapter;

import java.io.File;
import java.sql.Connection;

/**
 * Creates a profile that the database lacks, with its rules, from the profile's own XML file, or
 * from the template's when it has none, as RulesProfileAdapter reads them.
 */
public class ProfileInitializer {

	public void initialize(Connection conn, int templateId, int profileId) {
		boolean ownFile = new File(RulesProfileAdapter.RULES_FILE_NAME + profileId + ".xml").exists();
		RulesDataHolder profile = new RulesDataHolder(ownFile ? profileId : templateId);
		if (new RulesProfileAdapter().readProfile(profile)) {
			profile.setProfileId(profileId);
			new ProfileSaver().saveProfile(profile, conn);
		}
	}
}
