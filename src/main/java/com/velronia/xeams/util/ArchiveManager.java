/*
 * Archives or deletes old messages in the spam, possible-spam and good folders. archiveIfDue runs
 * archiveMessages for the three folders at most once every 24 hours and keeps the last run time in
 * lastRunTime. archiveMessages gathers a folder's message dates with collectDates. For each date
 * older than AppConfig's archive-after days, it either moves that day's files into a per-day zip
 * in the folder's archives sub folder or deletes them, depending on the type's archive setting,
 * and then drops the day from the message file cache. beginWork creates the single instance and
 * starts an ArchiveWorker thread.
 */
package com.velronia.xeams.util;

import com.velronia.commons.exception.InvalidInputException;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.DirectoryIO;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.Zipper;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.rulesengine.EmlFileNameFilter;
import com.velronia.xeams.rulesengine.MessageFileHolder;
import com.velronia.xeams.rulesengine.RulesProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;

public class ArchiveManager {

	/**
	 * Set once by beginWork; while it is non-null, later beginWork calls return without starting
	 * another thread.
	 */
	static ArchiveManager instance = null;

	static long workInterval = 120000L;
	/**
	 * Time of the last archiving pass in milliseconds; 0 means no pass has run, which archiveIfDue
	 * treats as due.
	 */
	long lastRunTime = 0;

	private ArchiveManager() {

	}

	final void archiveMessages(String folder, String prefix, int msgType) {

		File msgFolder = new File(folder);
		String[] datesWithMessages = (String[]) collectDates(msgFolder, msgType)
				.toArray(new String[0]);

		// Types other than SPAM, POSSIBLE_SPAM and GOOD are always zipped, since zip starts true.
		boolean zip = true;
		if (msgType == RulesProfile.SPAM) {
			zip = AppConfig.getInstance().isArchiveSpam();
		} else if (msgType == RulesProfile.POSSIBLE_SPAM) {
			zip = AppConfig.getInstance().isArchivePossible();
		} else if (msgType == RulesProfile.GOOD) {
			zip = AppConfig.getInstance().isArchiveGood();
		}
		
		// The archives folder is created before any date is considered; if that fails, nothing is
		// archived or deleted for this type.
		File archiveFolder = new File(folder + "/archives");
		if (!archiveFolder.exists()) {
			if (!archiveFolder.mkdir()) {
				LoggingFW.log(Level.ERROR_INT, this,
						"Could not create folder for ArchiveData");
				return;
			}
		}

		int daysAfterWhichToArchive = AppConfig.getInstance().getArchiveAfter();
		GregorianCalendar dateOld = new GregorianCalendar();
		// Only dates strictly before this moment are handled; with getArchiveAfter 7 the cut-off
		// is exactly seven days before now.
		dateOld.add(Calendar.DAY_OF_MONTH, -daysAfterWhichToArchive);
		for (int i = 0; i < datesWithMessages.length; i++) {
			try {
				Date dateToConsider = TGlob
						.dateStrToDate(datesWithMessages[i]);
				if (dateToConsider.before(dateOld.getTime())) {
					if (zip) {
						zipMessages(folder, prefix, archiveFolder,
								datesWithMessages[i]);
					} else {
						deleteMessages(folder, datesWithMessages[i]);
					}
					// The cache is cleared for the day even when zipMessages logged an error,
					// because zipMessages catches its own exceptions.
					MessageFileCacheManager.getInstance()
							.removeMessagesForADay(datesWithMessages[i],
									msgType);
				}
			} catch (InvalidInputException e) {
				// Do nothing, the file did not have a valid date
				continue;
			}
		}
	}

	/**
	 * Moves all messages of the given date from the folder into a zip file in the archive folder
	 * @param folder
	 * @param prefix
	 * @param archiveFolder
	 * @param date
	 */
	private void zipMessages(String folder, String prefix, File archiveFolder,
			String date) {
		
		// The archive is named archives/<prefix><date>.zip; archiveIfDue passes an empty prefix,
		// so the name is just <date>.zip.
		String zippedFileName = archiveFolder.getPath() + "/" + prefix + date + ".zip";
		boolean update = false;
		try {
			
			File zippedFile = new File(zippedFileName);
			if ( zippedFile.exists()) {
				update = true;
				LoggingFW.log(Level.DEBUG_INT, this,"Archive file " + zippedFileName + " already exisits. This file will now be modified");
				// An existing zip for the date is unpacked into archives/tmp so its entries can be
				// added back into the rewritten archive next to the new files.
				Zipper.extractZipFile(zippedFileName, archiveFolder.getPath() + "/tmp/" );
			}
			Zipper z = new Zipper(zippedFileName, true);

			z.setDeleteAfterAdding(true);
			z.setPreserveDirectories(false);
			// Selects every file in the message folder whose name contains the date string.
			z.add(folder, "*" + date + "*");
			
			if ( update) {
				z.add(archiveFolder.getPath() + "/tmp/" , "*" + date + "*" );
			}
			
			z.save();
			
			if (update) {
				// tmp folder must be deleted //
				File tmpFile = new File(archiveFolder.getPath() + "/tmp/");
				// Each unpacked file is removed before tmp itself, since File.delete fails on a
				// non-empty directory.
				File[] fileList = tmpFile.listFiles();
				for ( int i =0; i < fileList.length; i++) {
					fileList[i].delete();
				}
				tmpFile.delete();
			}
			
		} catch (VelroniaException | InvalidInputException e) {
			LoggingFW
					.log(Level.WARN_INT, this, e.getMessage(), e);
		} catch (IOException e) {
			LoggingFW.log(Level.WARN_INT, this, e.getMessage(), e);
		}

	}

	public static void beginWork() {
		if (instance != null) {
			return;
		} else {
			instance = new ArchiveManager();
			ArchiveWorker aw = new ArchiveWorker();
			Thread t = new Thread(aw);
			t.start();
		}
	}

	/**
	 * Gathers dates from two sources into a set, so a day found both ways appears once: the date
	 * in each .eml file name, and the name of each sub folder that holds .eml files. The dates are
	 * then sorted as strings.
	 */
	private ArrayList collectDates(File folder, int msgType) {
		ArrayList datesWithMessages = new ArrayList(500);
		File[] files = folder.listFiles(new EmlFileNameFilter());
		LoggingFW
				.log(Level.DEBUG_INT, this, "Archive Data read files at "
						+ new Date().toString() + " of msg folder "
						+ folder.getName() + " of msg type " + msgType
						+ " and encountered " + files.length
						+ " number of files");
		HashSet datesSet = new HashSet(11);
		for (int i = 0; i < files.length; i++) {
			MessageFileHolder mfh = null;
			try {
				// A file name that MessageFileHolder rejects is logged and skipped.
				mfh = new MessageFileHolder(files[i].getName(), msgType);
				datesSet.add(mfh.getFileDate());
			} catch (VelroniaException e) {
				LoggingFW.log(Level.WARN_INT, this, e.getMessage());
			}

		}
		// Messages are saved in one sub folder per day, named by its date: a day folder that
		// still holds messages gives its date. Other folders' names are not dates and are skipped
		// by archiveMessages.
		File[] dayFolders = folder.listFiles();
		for (int i = 0; i < dayFolders.length; i++) {
			String[] messages = dayFolders[i].list(new EmlFileNameFilter());
			if (messages != null && messages.length > 0) {
				datesSet.add(dayFolders[i].getName());
			}
		}
		Iterator iter = datesSet.iterator();
		while (iter.hasNext()) {
			datesWithMessages.add(iter.next());
		}
		Collections.sort(datesWithMessages);
		return datesWithMessages;
	}

	private void deleteMessages(String folder, String date) {
		File folderHandle = new File(folder);
		// A missing folder makes this a silent no-op.
		if (!(folderHandle.isDirectory() && folderHandle.exists())) {
			return;
		}

		// Deletes the files TypedFileFilter accepts for the date, logging each file that cannot be
		// deleted and carrying on.
		File[] files = folderHandle.listFiles(new TypedFileFilter(this, date));
		for (int i = 0; i < files.length; i++) {
			if (!files[i].delete()) {
				LoggingFW.log(Level.WARN_INT, this, "Unable to delete "
						+ files[i].getName());
			}
		}
		// and the day's own folder
		DirectoryIO.delete(new File(folderHandle, date));
	}

	/**
	 * Archives the spam, possible and good folders, at most once a day.
	 */
	void archiveIfDue() {
		// 86400000 ms is 24 hours. The time is recorded before archiving, so a slow or failing
		// pass is not retried until the next day.
		if (lastRunTime == 0 || lastRunTime + 86400000L <= System.currentTimeMillis()) {
			lastRunTime = System.currentTimeMillis();
			archiveMessages(RulesProfile.getFolderName(RulesProfile.SPAM, ""), "", RulesProfile.SPAM);
			archiveMessages(RulesProfile.getFolderName(RulesProfile.POSSIBLE_SPAM, ""), "", RulesProfile.POSSIBLE_SPAM);
			archiveMessages(RulesProfile.getFolderName(RulesProfile.GOOD, ""), "", RulesProfile.GOOD);
		}
	}

}
