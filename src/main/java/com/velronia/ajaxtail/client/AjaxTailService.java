package com.velronia.ajaxtail.client;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

/**
 * The GWT RPC calls of the log tail: the browser lists the log files and watches one of them.
 * The service is at the path "tail" of the module base URL (/ajaxtail/).
 */
@RemoteServiceRelativePath("tail")
public interface AjaxTailService extends RemoteService {

	public String greetServer(String input);

	public LogFileHolder[] fetchFileList();

	public InitialParamHolder fetchInitialParameters();

	public TailDataHolder watchFile(String tailId, String fileKey, String tailFilter, int linesToDisplay, String highlightPattern);
}
