package com.velronia.commons.fileutils;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;

import com.velronia.xeams.users.UserEmailHolder;
import com.velronia.xeams.users.UserEmailHolderFactory;

/**
 * The record and index files of a mailbox folder, with the folder's own records (UserEmailHolder).
 */
public class EmailRecordFileTest {

	private static String folder() throws Exception {
		return Files.createTempDirectory("erf").toFile().getPath() + File.separator + "Inbox";
	}

	private static EmailRecordFile open(String folder) throws Exception {
		return new EmailRecordFile(folder, "rw", new UserEmailHolderFactory());
	}

	/**
	 * Appends a message record with its index entry, as UserFolders.saveEmail does.
	 */
	private static void append(EmailRecordFile erf, int lcid, boolean writeIndex) throws Exception {
		UserEmailHolder ueh = new UserEmailHolder();
		ueh.setFileName("00001_0_20240105_" + lcid + ".eml");
		ueh.setMsgType(1);
		ueh.setDeleted(false);
		ueh.setUid(erf.recordCount() + 1);
		erf.appendRecord(ueh, true);
		if (writeIndex) {
			erf.writeIndexEntry(ueh);
		}
	}

	private static String numbers(DiskBackedArray array) {
		String s = "";
		for (int i = 0; i < array.size(); i++) {
			s += array.get(i) + " ";
		}
		return s.trim();
	}

	@Test
	public void appendDeleteAndCompact() throws Exception {
		String folder = folder();
		EmailRecordFile erf = open(folder);
		append(erf, 101, true);
		append(erf, 102, true);
		append(erf, 103, true);
		assertEquals("1 2 3", numbers(erf.readIndex(false)));
		assertEquals(2, erf.findByLcid(102));

		assertTrue(erf.deleteRecord(2));
		assertFalse(erf.deleteRecord(2));
		assertTrue(erf.readRecord(2).isDeleted());
		assertEquals("1 3", numbers(erf.readIndex(false)));
		assertEquals("1 2 3", numbers(erf.readIndex(true)));
		assertEquals(-1, erf.findByLcid(102));

		erf.compact();
		assertEquals(2, erf.recordCount());
		assertEquals("1 2", numbers(erf.readIndex(false)));
		UserEmailHolder moved = (UserEmailHolder) erf.readRecord(2);
		assertEquals(103, moved.getLcid());
		assertEquals(2, moved.getUid());
		assertEquals(2, erf.findByLcid(103));
		erf.close();

		assertEquals(2 * 28, new File(folder + ".dat").length());
		assertEquals(2 * 8, new File(folder + ".idx").length());
		erf = new EmailRecordFile(folder, "r", new UserEmailHolderFactory());
		assertEquals(2, erf.recordCount());
		assertEquals(0, erf.checkIntegrity(new IntegrityReport()));
		erf.close();
	}

	@Test
	public void integrityCheckFindsWhatIsWrong() throws Exception {
		String folder = folder();
		EmailRecordFile erf = open(folder);
		append(erf, 201, true);
		append(erf, 202, true);
		erf.deleteRecord(1);
		IntegrityReport report = new IntegrityReport();
		assertEquals(0, erf.checkIntegrity(report));
		assertEquals(2, report.getTotalEntries());
		assertEquals(1, report.getDeletedEntries());

		// A record without its index entry
		append(erf, 203, false);
		assertEquals(1, erf.checkIntegrity(new IntegrityReport()));

		// Two live records of one message; removing the later one and compacting mends the folder
		erf.writeIndexEntry(erf.readRecord(3));
		append(erf, 202, true);
		assertEquals(-2, erf.checkIntegrity(new IntegrityReport()));
		assertTrue(erf.duplicatesReport().startsWith("Record 4: "));
		erf.compact();
		assertEquals(0, erf.checkIntegrity(new IntegrityReport()));
		assertEquals("1 2", numbers(erf.readIndex(false)));
		erf.close();

		// A data file cut inside a record
		RandomAccessFile dat = new RandomAccessFile(folder + ".dat", "rw");
		dat.setLength(dat.length() - 3);
		dat.close();
		erf = open(folder);
		assertEquals(-3, erf.checkIntegrity(new IntegrityReport()));
		erf.close();
	}

	@Test
	public void indexOfAFolderLargerThanTheFirstMapping() throws Exception {
		EmailRecordFile erf = open(folder());
		for (int i = 1; i <= 1500; i++) {
			UserEmailHolder ueh = new UserEmailHolder();
			ueh.setFileName("00001_0_20240105_" + (1000 + i) + ".eml");
			erf.appendRecord(ueh, false);
			erf.writeIndexEntry(ueh);
		}
		erf.deleteRecord(1);
		DiskBackedArray index = erf.readIndex(false);
		assertEquals(1499, index.size());
		assertEquals(2, index.get(0));
		assertEquals(1500, index.get(1498));
		assertEquals(1498, index.getIndexOfData(1500));
		index.close();
		assertEquals(0, index.size());
		erf.close();
	}
}
