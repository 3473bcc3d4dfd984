package com.velronia.xeams.webfront.servlet;

import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.server.DefaultTailProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The log tail's files: those of the server's logs folder in place of the default location.
 */
public class LogTailProvider extends DefaultTailProvider {

	private static final File LOGS = new File("logs");

	public LogFileHolder[] fetchFileList(HttpServletRequest req) {
		File[] files = LOGS.listFiles();
		List<LogFileHolder> list = new ArrayList<LogFileHolder>();
		for (int i = 0; files != null && i < files.length; i++) {
			LogFileHolder f = new LogFileHolder();
			f.setFileDisplayName(files[i].getName());
			f.setFileKey("DefaultFB" + getKeyDelimiter() + files[i].getName());
			list.add(f);
		}
		return list.toArray(new LogFileHolder[list.size()]);
	}

	protected File getFileFromKeyValue(String fileKeyValue) {
		// The default checks the key and the file name
		File file = super.getFileFromKeyValue(fileKeyValue);
		return file == INVALID_FILE ? file : new File(LOGS, file.getName());
	}
}
