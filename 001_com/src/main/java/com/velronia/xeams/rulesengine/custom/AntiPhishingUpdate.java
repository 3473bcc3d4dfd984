package com.velronia.xeams.rulesengine.custom;

import app.profile.ContentFetcher;
import app.profile.ProductInfo;

import com.velronia.xeams.config.AppConfig;

import app.common.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import scheduler.ScheduledTask;
import scheduler.TaskScheduler;

/**
 * Singleton holding the phishing URL set and victim list, loaded from local files and refreshed
 * from the update server on each scheduled run.
 */
public class AntiPhishingUpdate implements ScheduledTask {

	private static final String localUrlsPath = AppConfig.getConfigPath()
			+ "antiphishing.dat";

	private static final String remoteUrlsSource = ProductInfo.getUpdateBaseUrl()
			+ "antiphishing.dat";

	private static final String localVictimsPath = AppConfig.getConfigPath()
			+ "pvictims.dat";

	private static final String remoteVictimsSource = ProductInfo.getUpdateBaseUrl()
			+ "pvictims.dat";

	private static AntiPhishingUpdate instance = null;

	/**
	 * The set drops duplicate entries; getAllUrls hands out a copy rather than this set.
	 */
	private HashSet<String> urlSet = new HashSet<String>(1009);

	private Vector<String> victimList = new Vector<String>(100);

	private AntiPhishingUpdate() {
		loadLists();
		TaskScheduler.getInstance().register(this);
	}

	/**
	 * Local files are overwritten only with non-empty downloads, and the lists reload only when
	 * both downloads succeed; the result is always true.
	 */
	private boolean refreshFiles() {

		boolean success = true;

		String urls = ContentFetcher.fetchUrl(remoteUrlsSource);
		if ((urls != null) && (urls.length() > 0)) {
			CommonUtils.saveToFile(new File(localUrlsPath), urls);
		} else {
			success = false;
		}

		String victims = ContentFetcher.fetchUrl(remoteVictimsSource);
		if ((victims != null) && (victims.length() > 0)) {
			CommonUtils.saveToFile(new File(localVictimsPath), victims);
		} else {
			success = false;
		}

		if (success)
			loadLists();

		return true;
	}

	public Enumeration<String> getAllVictims() {
		// This enumerates the live vector, not a copy.
		return victimList.elements();
	}

	public List<String> getAllUrls() {
		List<String> tmpList = new ArrayList<String>(urlSet.size());
		for (String urlPattern : urlSet) {
			tmpList.add(urlPattern);
		}
		return tmpList;
	}

	public static AntiPhishingUpdate getInstance() {
		if (instance == null)
			instance = new AntiPhishingUpdate();
		return instance;
	}

	// =========================
	// For Scheduled Task
	public String getScheduledTaskName() {
		return "Anti Phishing Update";
	}

	// =========================
	// For Scheduled Task
	public void runScheduledTask(boolean cancel) {
		if (cancel == true)
			return;
		refreshFiles();
	}

	private void loadLists() {

		// If files do not exist, download from remote location.
		File urls = new File(localUrlsPath);
		File victims = new File(localVictimsPath);
		// If a file is missing this downloads both, and a successful refresh calls loadLists
		// again; once both files exist that inner call goes straight to reading them.
		if (!urls.exists() || !victims.exists()) {
			refreshFiles();
		}

		urlSet.clear();
		victimList.clear();

		CommonUtils.fillSetWithFileEntries(urlSet, urls);
		// The victim file is read only if it exists after any refresh.
		if (victims.exists()) {
			CommonUtils.fillSetWithFileEntries(victimList, victims);
		}
	}
}
