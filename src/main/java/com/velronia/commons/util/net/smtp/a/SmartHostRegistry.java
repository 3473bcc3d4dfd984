package com.velronia.commons.util.net.smtp.a;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the smart hosts read from the file set by setFile. A single shared instance is created
 * lazily by getInstance.
 */
public final class SmartHostRegistry {

	private static SmartHostRegistry instance = null;
	/**
	 * A relative path, so it resolves against the working directory of the process.
	 */
	private static File file = new File("smartHosts.dat");
	private List hosts = new ArrayList();

	public static SmartHostRegistry getInstance() {
		if (instance == null) {
			instance = new SmartHostRegistry();
		}
		return instance;
	}

	/**
	 * Must be called before getInstance is called, and before this class
	 * attempts to read the smart host settings in the constructor.
	 */
	public static void setFile(File f) {
		file = f;
	}

	public static File getFile() {
		return file;
	}

	private SmartHostRegistry() {
		// The file is read only here, so a later setFile does not reload an instance that already
		// exists.
		loadFromFile();
	}

	/**
	 * Replaces all current hosts with the host supplied.
	 * 
	 * @param sh
	 *            SmartHost
	 * @param primaryHost
	 *            boolean Currently ignored.
	 */
	public final void replaceHost(SmartHost sh, boolean primaryHost) {
		// After this only one host is kept, and getPrimaryHost returns it.
		hosts.clear();
		hosts.add(sh);

	}

	public final SmartHost getPrimaryHost() {
		if (hosts.size() > 0) {
			return (SmartHost) hosts.get(0);
		}

		return null;
	}

	private void loadFromFile() {
		File f = file;
		if (!f.exists()) {
			return;
		}

		FileReader fr = null;
		try {
			fr = new FileReader(f);
			LineNumberReader lr = new LineNumberReader(fr);
			String line = "";
			hosts.clear();
			while ((line = lr.readLine()) != null) {
				// Lines whose trimmed text starts with # are skipped, including the header save
				// writes. Lines that fail to parse are dropped without a log entry.
				if (line.trim().startsWith("#")) {
					continue;
				}

				SmartHost sh = new SmartHost(line);
				if (sh.isValid()) {
					LoggingFW.log(Level.DEBUG_INT, this, "Adding smart host from line " + lr.getLineNumber());
					hosts.add(sh);
				}
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, "Unable to read smart hosts. " + e.getMessage());
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					// Nothing more to do if the reader cannot be closed.
				}
			}
		}
	}

	public final void clear() {
		hosts.clear();
	}

	public final void save() {
		StringBuffer sb = new StringBuffer();
		sb.append("#Friendly name|Host name|Port|UID|PWD|SSL|STARTSSL|Integrated Authentication\r\n");
		for (int i = 0; i < hosts.size(); i++) {
			SmartHost sh = (SmartHost) hosts.get(i);
			sb.append(sh.toString()).append("\r\n");
		}

		TGlob.saveToFile(file, sb.toString());
	}
}
