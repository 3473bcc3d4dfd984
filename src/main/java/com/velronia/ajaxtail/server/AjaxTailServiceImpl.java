package com.velronia.ajaxtail.server;

import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicy;
import com.velronia.ajaxtail.client.AjaxTailService;
import com.velronia.ajaxtail.client.InitialParamHolder;
import com.velronia.ajaxtail.client.LogFileHolder;
import com.velronia.ajaxtail.client.TailDataHolder;
import com.velronia.commons.util.TGlob;

import javax.servlet.http.HttpServletRequest;

public class AjaxTailServiceImpl extends RemoteServiceServlet 
implements AjaxTailService {

	/* (non-Javadoc)
	 * @see com.google.gwt.user.server.rpc.RemoteServiceServlet#doGetSerializationPolicy(javax.servlet.http.HttpServletRequest, java.lang.String, java.lang.String)
	 * 
	 * When the request URL does not start with the module base URL, the serialization policy
	 * is looked up relative to the request URL instead. This modification is skipped if the
	 * JVM property velronia.skipSerialPolicyModification is set to true.
	 */
	@Override
	protected SerializationPolicy doGetSerializationPolicy(
	HttpServletRequest request, String moduleBaseURL, String strongName) {
		
		// Start off with the actual location of the server
		String url = request.getRequestURL().toString();

		// Check the conditions
		boolean skipModification = System.getProperty("velronia.skipSerialPolicyModification", "false").equals("true");
		boolean underModuleBase = !skipModification && url.toLowerCase().startsWith(moduleBaseURL);
		
		if (skipModification || underModuleBase) {
			return super.doGetSerializationPolicy(
			request, moduleBaseURL, strongName);
		} else {
			int i;
			if ((i = url.lastIndexOf('/')) < url.length())
				url = url.substring(0, i+1);
			return super.doGetSerializationPolicy(request, url, strongName);
		}
	}

	@Override
	public LogFileHolder[] fetchFileList() {
		return TailManager.getInstance().fetchFileList(getThreadLocalRequest());
	}

	@Override
	public InitialParamHolder fetchInitialParameters() {
		return TailManager.getInstance().fetchInitialParameters(getThreadLocalRequest());
	}

	@Override
	public String greetServer(String input) {
		String serverInfo = getServletContext().getServerInfo();
		String userAgent = getThreadLocalRequest().getHeader("User-Agent");
		input = (input == null) ? null : TGlob.fixHtmlString(input);
		userAgent = (userAgent == null) ? null : TGlob.fixHtmlString(userAgent);
		return "Hello, " + input + "!<br><br>I am running " + serverInfo
				+ ".<br><br>It looks like you are using:<br>" + userAgent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.velronia.ajaxtail.client.AjaxTailService#watchFile(java.lang.String, 
	 * java.lang.String, java.lang.String, int, java.lang.String)
	 */
	@Override
	public TailDataHolder watchFile(String tailId, String fileKey, String tailFilter, int linesToDisplay, String highlightPattern) {
		return TailManager.getInstance().watchFile(getThreadLocalRequest(), 
				tailId, fileKey, tailFilter, linesToDisplay, highlightPattern);
	}
}
