/*
 * Holds the phishing URL fragments and victim patterns read from two local .dat files under the
 * config path. Each scheduled run refreshes both files from the update server. loadLists fills new
 * collections and then swaps them into the volatile fields, so readers see either the old list or
 * the new one as a whole. URLs are handed out as a copied list; victims are handed out as an
 * enumeration over the current Vector.
 */
package com.velronia.xeams.rulesengine.custom;

import com.velronia.xeams.util.XeamsHttpAgent;
import com.velronia.xeams.util.SMFrontResourceHandler;

import com.velronia.xeams.util.AppConfig;

import com.velronia.commons.util.TGlob;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import com.velronia.commons.util.scheduler.ScheduledTask;
import com.velronia.commons.util.scheduler.ScheduledTaskManager;

public class AntiPhishingUpdate implements ScheduledTask {

	private static final String localUrlsPath = AppConfig.getConfigPath()
			+ "antiphishing.dat";

	private static final String remoteUrlsSource = SMFrontResourceHandler.getUpdateURL()
			+ "antiphishing.dat";

	private static final String localVictimsPath = AppConfig.getConfigPath()
			+ "pvictims.dat";

	private static final String remoteVictimsSource = SMFrontResourceHandler.getUpdateURL()
			+ "pvictims.dat";

	private static AntiPhishingUpdate instance = null;

	/**
	 * Initial capacities only; the sets grow as entries are read.
	 */
	private volatile HashSet<String> urlSet = new HashSet<String>(1009);

	private volatile Vector<String> victimList = new Vector<String>(100);

	private AntiPhishingUpdate() {
		loadLists();
		ScheduledTaskManager.getInstance().register(this);
	}

	private boolean refreshFiles() {

		boolean success = true;

		// Each file is overwritten only when its download returned text; a failed or empty
		// download keeps the previous local copy.
		String urls = XeamsHttpAgent.fetchUrlThroughProxy(remoteUrlsSource);
		if ((urls != null) && (urls.length() > 0)) {
			TGlob.saveToFile(new File(localUrlsPath), urls);
		} else {
			success = false;
		}

		String victims = XeamsHttpAgent.fetchUrlThroughProxy(remoteVictimsSource);
		if ((victims != null) && (victims.length() > 0)) {
			TGlob.saveToFile(new File(localVictimsPath), victims);
		} else {
			success = false;
		}

		// Lists reload only when both downloads succeeded, so a single failure leaves the
		// in-memory lists unchanged.
		if (success)
			loadLists();

		return true;
	}

	public Enumeration<String> getAllVictims() {
		return victimList.elements();
	}

	/**
	 * Copies into a new list so callers iterate a snapshot, in HashSet iteration order.
	 */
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
		// If either file is missing, both are fetched; after a full success refreshFiles calls
		// loadLists, which then finds the files and loads them, and loading continues here as
		// well.
		if (!urls.exists() || !victims.exists()) {
			refreshFiles();
		}

		HashSet<String> newUrlSet = new HashSet<String>(1009);
		Vector<String> newVictimList = new Vector<String>(100);

		TGlob.fillSetWithFileEntries(newUrlSet, urls);
		// The victims file may still be missing after a failed download; the victim list then
		// stays empty.
		if (victims.exists()) {
			TGlob.fillSetWithFileEntries(newVictimList, victims);
		}
		// Whole references are swapped only after filling, so a reader never sees a half-filled
		// collection.
		urlSet = newUrlSet;
		victimList = newVictimList;
	}
}
