package com.velronia.xeams.rulesengine.antivirus;

import com.velronia.commons.util.DigestUtils;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import com.velronia.xeams.util.AppConfig;
import com.velronia.xeams.util.EmailAttachment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Finds known viruses by the MD5 signature of the content. The signatures are read once from
 * virusFP.hdb in the config folder, one "md5:size:name" line each (the ClamAV hash signature
 * format); blank lines and lines starting with '#' are skipped.
 */
public class FingerprintScanner {

	private static final String dataFilePath = AppConfig.getConfigPath() + "virusFP.hdb";

	/** "md5:size" -> virus name */
	private static final Hashtable signatures = readData();

	/**
	 * Returns the virus the attachment matches, or null if its signature is not listed.
	 */
	public static ScanResult scan(EmailAttachment att) {
		byte[] bytes = att.getBytes();
		String name = (String) signatures.get(DigestUtils.bytesToHexString(DigestUtils.md5(bytes)) + ":" + bytes.length);
		return name == null ? null : new ScanResult(name);
	}

	private static Hashtable readData() {
		Hashtable table = new Hashtable(499);
		File file = new File(dataFilePath);
		if (!file.exists())
			return table;

		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					line = line.trim();
					if (line.length() == 0 || line.startsWith("#"))
						continue;
					// Lines with fewer than three fields are skipped
					String[] fields = line.split(":");
					if (fields.length >= 3)
						table.put(fields[0].toLowerCase() + ":" + fields[1], fields[2]);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, "FingerprintScanner", "Error reading virus signatures. " + e.getMessage());
		}
		return table;
	}
}
