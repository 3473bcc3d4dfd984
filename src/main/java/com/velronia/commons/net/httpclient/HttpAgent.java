/*
 * Wraps a commons-httpclient client in a GET helper that fetches pages, images, raw bytes or whole
 * files to disk. Each fetch first calls openConnection, which creates a GetMethod, stores it in
 * the method field and executes it. The getters, body readers and disconnect all act on that
 * stored request. The static helpers build their own agent, run openConnection, read the response
 * and call disconnect on every exit path. setCustomHeaders and setProxy are hooks for subclasses
 * to adjust requests before they run.
 */
package com.velronia.commons.net.httpclient;

import com.velronia.commons.contract.DownloadFileStatus;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

public class  HttpAgent {
    
    protected static String authString;
    static {
        authString = null;
    }
    
    /**
     * Closed by disconnect when set; no shown method assigns it.
     */
    protected InputStream inputStreamFromServer = null;
    protected HttpClient theClient;
    /**
     * The request from the most recent openConnection call; it is replaced on each call, including
     * on each manual redirect.
     */
    protected HttpMethod method;
    
    /**
     * The same millisecond value is used as both the connection timeout and the read timeout.
     */
    public HttpAgent(int ms) {
        theClient = new HttpClient();
        theClient.setConnectionTimeout(ms);
        theClient.setTimeout(ms);
    }
    
    public void disconnect() {
        try {
            if(inputStreamFromServer != null) inputStreamFromServer.close();
        } catch(IOException ioe) {
            // This is not worthy of the caller to get upset over
        }
        // Releasing the connection lets the client reuse it; getMethod and the getters still
        // return the released request afterwards.
        if(method != null) method.releaseConnection();
    }
    
    public String fetchHtml(String urlString) throws VelroniaException  {
        return fetchHtml(urlString, false);
    }
    
    /**
     * The body is read whatever the status code, so an error page comes back as text.
     */
    public String fetchHtml(String urlString, boolean onlyFetchIfTextIsInResponseHeader) throws VelroniaException  {
        try {
            openConnection(urlString);
            if(onlyFetchIfTextIsInResponseHeader) {
                String contentType = getContentType();
                // getContentType returns an empty string when the header is missing, so a response
                // with no Content-Type also yields an empty result here.
                if(!contentType.toLowerCase().startsWith("text")) {
                    return "";
                }
                return method.getResponseBodyAsString();
            } else {
                return method.getResponseBodyAsString();
            }
        } catch(Exception e) {
            // Any failure, including one from openConnection, is rethrown as a VelroniaException
            // carrying only the message text.
            throw new VelroniaException("Unable to fetch url " + urlString + " - ERROR: " + e.getMessage());
        }
    }
    
    public byte[] fetchImage(String urlString) throws VelroniaException {
        try {
            openConnection(urlString);
            // Unlike fetchHtml, this check is case-sensitive and returns null rather than an empty
            // value.
            if(method.getResponseHeader("Content-Type") == null ||
                    !method.getResponseHeader("Content-Type").getValue().startsWith("image")) {
                return null;
            }
            return method.getResponseBody();
        } catch(Exception e) {
            throw new VelroniaException("Unable to fetch url " + urlString + ". " + e.getMessage());
        }
    }
    
    /**
     * Downloads a file from the specified URL and saves at the specified file name
     */
    public static boolean downloadFile(File fileNameToSaveAs, String urlString) {
        return downloadFile(fileNameToSaveAs, urlString, null, null);
    }
    
    /**
     * Downloads a file from the specified URL and saves at the specified file name.
     * If there's no error, this function will return TRUE; otherwise, it returns FALSE
     */
    public static boolean downloadFile(File fileNameToSaveAs, String urlString, StringBuffer errorDetail, DownloadFileStatus downloadStatus) {

        // All resources start null so the finally block can tell which ones were actually opened.
        HttpAgent agent = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            agent = new HttpAgent(60000);
            agent.openConnection(urlString);
            int code = agent.getResponseCode();
            // Only 2xx is treated as success; a 304 or a 404, for example, returns false before
            // any file is created.
            if(code < 200 || code >= 300) {
                if(errorDetail != null) errorDetail.append("Server returned a " + agent.getResponseCode() + " code for response");
                return false;
            }
            int fs = agent.getContentLength();
            // getContentLength returns 0 when the header is missing, so fs is 0 for unknown sizes
            // and the final size check always passes.
            if(fs < 0) fs = 0;
            is = agent.getInputStream();
            bis = new BufferedInputStream(is);
            fos = new FileOutputStream(fileNameToSaveAs);
            bos = new BufferedOutputStream(fos);
            int totalBytes = 0;
            byte[] buf = new byte[4096];
            int bytesRead;
            long count = 0;
            while((bytesRead = bis.read(buf)) != -1) {
                totalBytes += bytesRead;
                bos.write(buf, 0, bytesRead);
                // Progress is reported every 15th read, so at most every 15 times 4096, or 61440,
                // bytes; a null downloadStatus skips all reporting.
                if(downloadStatus!= null && ++count % 15 == 0) {
                    downloadStatus.updateDownloadStatus(fs, totalBytes);
                }
            }
            LoggingFW.log(Level.DEBUG_INT, "HttpAgent", "Total bytes download: " + totalBytes);
            bos.flush();
            bos.close();
            fos.close();
            agent.disconnect();
            // A final report with the total as both the expected and the received size signals
            // completion even when fs was 0.
            if(downloadStatus!= null) downloadStatus.updateDownloadStatus(totalBytes,  totalBytes);
            // If the header said 10000 bytes but the stream ended after 8192, the method appends
            // the mismatch to errorDetail and falls through to return false.
            if(totalBytes >= fs) {
                return true;
            } else {
                if(errorDetail != null) {
                    errorDetail.append("Download ended prematurely. Expected size: " + fs + ", downloaded size: " + totalBytes);
                }
            }
        } catch (VelroniaException e) {
            LoggingFW.log(Level.WARN_INT, "HttpAgent", "Could not download resource: " + fileNameToSaveAs.getName() + ". Error detail: " + e.getMessage());
            if(errorDetail != null) errorDetail.append("Error downloading " + fileNameToSaveAs.getName() + ". Details: " + e.getMessage());
        } catch (IOException e) {
            LoggingFW.log(Level.WARN_INT, "HttpAgent", "Could not download resource: " + fileNameToSaveAs.getName() + ". Error detail: " + e.getMessage());
            if(errorDetail != null) errorDetail.append("Error downloading " + fileNameToSaveAs.getName() + ". Details: " + e.getMessage());
        } finally {
            try {
                if(bos != null) bos.close();
            } catch(IOException ioe) {
                // Nothing more can be done here
            }
            try {
                if(fos != null) fos.close();
            } catch(IOException ioe) {
                // Nothing more can be done here
            }
            if(agent != null) agent.disconnect();
        }
        return false;
    }
    
    public static boolean downloadFile(String fileNameToSaveAs, String urlString) {
        return downloadFile(new File(fileNameToSaveAs), urlString);
    }
    
    public static String fetchUrl(String urlString) throws VelroniaException {
        // Uses a 10-second timeout, shorter than the 60 seconds used by downloadFile.
        HttpAgent agent = new HttpAgent(10000);
        String s;
        try {
            s = agent.fetchHtml(urlString);
        } finally {
            // Disconnecting in finally releases the connection even when fetchHtml throws.
            agent.disconnect();
        }
        return s;
    }
    
    /**
     * Fetches an URL and verifies if the content length matches the length of the data that was fetched.
     * If this didin't match, this function will throw an Exception.
     */
    public static byte[] fetchUrlWithVerification(String urlString) throws VelroniaException {
        HttpAgent agent = new HttpAgent(10000);
        byte[] ba = null;
        try {
            agent.openConnection(urlString);
            int cl = agent.getContentLength();
            int status = agent.getResponseCode();
            // Only codes above 300 are rejected, so 300 itself and any 1xx or 2xx code pass
            // through.
            if(status > 300) {
                throw new VelroniaException("Unable to fetch " + urlString + ". Status code = " + status);
            }
            ba = agent.method.getResponseBody();
            // A missing Content-Length gives cl = 0, which skips the check; for example, a header
            // of 500 with 480 bytes received throws.
            if(cl > 0 && cl != ba.length) {
                throw new VelroniaException("Content length did not match. Expected length = " + cl + ", actual length = " + ba.length + ", URL = " + urlString);
            }
        } catch (Exception e) {
            // This also catches the VelroniaExceptions thrown above and rewraps them with the same
            // message but without the original cause.
            throw new VelroniaException(e.getMessage());
        } finally {
            agent.disconnect();
        }
        return ba;
    }

    //  Getter methods 
    
    public HttpClient getHttpClient() {
        return theClient;
    }    

    public int getContentLength() {
        // Returns 0 both when no request has been made and when the server sent no Content-Length.
        if(method == null || method.getResponseHeader("Content-Length") == null) return 0;
        return Integer.parseInt(method.getResponseHeader("Content-Length").getValue());
    }
    
    public String getContentType() {
        String contentType = "";
        if(method != null) {
            contentType = method.getResponseHeader("Content-Type") == null ? "" : method.getResponseHeader("Content-Type").getValue(); 
        }
        return contentType;
    }
    
    /**
     * Returns the response body stream of the last opened connection.
     */
    public InputStream getInputStream() throws IOException {
        // Requires a prior openConnection; the stream belongs to the stored request and is
        // released by disconnect.
        return method.getResponseBodyAsStream();
    }
    
    public InputStream getInputStream(String urlString) throws VelroniaException {
        // The request is held only in this local variable, so the method field, the getters and
        // disconnect still refer to the previous request.
        HttpMethod method = new GetMethod(urlString);
        method.setFollowRedirects(true);
        try {
            theClient.executeMethod(method);
            return method.getResponseBodyAsStream();
        } catch (HttpException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        } 
    }
    
    public HttpMethod getMethod() {
        return method;
    }
    
    public int getResponseCode() {
        if(method == null) return 0;
        return method.getStatusCode();
    }
    
    public void openConnection(String urlString) throws VelroniaException {
        openConnection(urlString, 0);
    }
    
    protected void openConnection(String urlString, int redirectAttemptCount) throws VelroniaException {
        // Counts 0 to 5 are allowed, so up to five manual cross-host redirects are followed; the
        // call with count 6 throws.
        if(redirectAttemptCount > 5) {
            throw new VelroniaException("Unable to fetch url after 5 redirects. Giving up.");
        }
        method = new GetMethod(urlString);
        method.setFollowRedirects(true);
        method.setStrictMode(false);
        // Called after the new method is stored and before it runs, so an overriding subclass can
        // add headers to this exact request.
        setCustomHeaders();
        
        // Now execute the method
        try {
            theClient.executeMethod(method);
            // Automatic redirects stay on the same host; if the final URI's host differs from the
            // requested one, the Location header is followed by a recursive call.
            if(!method.getURI().getHost().equalsIgnoreCase(new URI(urlString, true).getHost())) {
                // Follow a redirect to another host manually
                Header h = method.getResponseHeader("location");
                if(h != null) {
                    String locationUrl = h.getValue();
                    if(locationUrl != null && locationUrl.length() > 0) {
                        // The recursive call replaces the method field, so after it returns the
                        // agent reflects the last hop.
                        openConnection(locationUrl, ++redirectAttemptCount);
                    }
                }
            }
        } catch (HttpException e) {
            throw new VelroniaException(e.getMessage(), e);
        } catch (UnknownHostException e) {
            // The exception message holds only the host name, so a prefix is added to make the
            // error readable.
            throw new VelroniaException("Unknown host " + e.getMessage(), e);
        } catch (IOException e) {
            throw new VelroniaException(e.getMessage(), e);
        }
    }
    protected void setCustomHeaders() {
        // Does nothing here; derived classes may override it to add headers.
    }
    /**
     * Sets the proxy host and credentials (if authentication is required). If username/password
     * combination is not required, pass in empty string or NULL.
     */
    protected void setProxy(String host, int port, String username, String password) {
        // A null or empty host leaves the client's proxy settings unchanged.
        if(host == null || host.length() == 0) return;
        theClient.getHostConfiguration().setProxy(host, port);
        if(username != null && username.length() > 0) {
            UsernamePasswordCredentials creds = new UsernamePasswordCredentials(username, password);
            
            // A null realm and host register these credentials as the default for any proxy
            // authentication challenge.
            theClient.getState().setProxyCredentials(null,null, creds);       
        }
    }
    /**
     * Demonstration entry point that downloads a file with length checking, saves it, fetches two
     * pages, then prints the final host, path and headers of another request.
     */
    public static void main(String[] args) {
	// This agent only gets its timeout set; the first fetch uses the static helper, which creates
	// its own agent.
	HttpAgent agent  = new HttpAgent(5000);
	agent.theClient.setTimeout(5000);
	try {
	    byte[] ba = fetchUrlWithVerification("http://www.vendor.example/files/WinSQL46Upgradea.zip");
	    TGlob.saveBytesToFile("c:\\WinSQL46UpgradeDownloaded.zip" , ba);
	    
	} catch(VelroniaException e) {
	    e.printStackTrace();
        }
	// The same agent is reused after each disconnect because every fetch creates a new request
	// through openConnection.
	agent = new HttpAgent(5000);
        try {
            String html = agent.fetchHtml("http://web.offers.example/alqth9nhutslktmid2e8qv9b1", true);
            System.out.println(html);
            agent.disconnect();
            html = agent.fetchHtml("http://t.tracker.example/a/4574/b/2127/c/5120/u/USER@MAIL.EXAMPLE?http://ads.example/c/4737/CD2131/&dp=0&l=0&p=0");
            System.out.println(html);
            agent.disconnect();
            
            
            agent.openConnection("http://www.vendor.example/files/WinSQL45.zip");
            // After openConnection has followed any redirects, the stored request shows where the
            // response actually came from.
            System.out.println("Path = " + agent.method.getHostConfiguration().getHostURL() + " - " + agent.method.getPath());
            
            Header[] headers = agent.method.getResponseHeaders();
            for(int i=0; i< headers.length; i++) {
                System.out.print(headers[i].toString());
            }
            
            agent.disconnect();
        } catch (VelroniaException e) {
            e.printStackTrace();
        }
    }
}
