/*
 * Runs HTTP GET requests one at a time on a long-lived worker thread and hands each response
 * string to the app. A caller stores the url, request id and status flag with setRequest, then
 * wakes the thread with signalRequest. run holds the object's monitor except while waiting; it
 * calls fetchData, follows at most one redirect, and reports through app.dataReceivedGet.
 * abortRequest closes the open stream and connection from another thread, and the finished and
 * cancelled flags carry request state between the caller's thread and run.
 */
package unnamed;

import lanvirel.PSFX;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// Class to send http request
public class HttpGetThread extends Thread {
    
    /**
     * Looked up once when the class is initialised and shared by all instances.
     */
    private static final String sendingText = Messages.getMessage("SENDING");
    private static final String readingText = Messages.getMessage("READING");

    private PSFX app;
    private StatusListener listener;
    private HttpConnection connection;
    private InputStream inputStream;
	
    private String url;
        
    /**
     * Cleared only by shutdown; run checks it after every wake so it can leave its loop instead of
     * fetching.
     */
    private boolean running;
    /**
     * Set by abortRequest; when it is still true after a fetch, run reports "No Response" instead
     * of the fetched result.
     */
    private boolean cancelled;
    /**
     * True from signalRequest until run has served that request or abortRequest clears it, so it
     * marks a pending request; shutdown uses it to decide whether to abort.
     */
    private boolean finished;
    private int requestId;
    
    private boolean showStatus;

    private String response;

    public HttpGetThread(PSFX app, StatusListener listener) {

        this.app = app;
        this.listener = listener;

        // Must be true before the thread starts, otherwise run returns at once.
        this.running = true;
    }

    public void abortRequest() {

        // Set before the streams are closed, so run already sees the cancel when the interrupted
        // fetch returns.
        cancelled = true;
        finished = false;

        // Local copies: fetchData nulls the fields itself when it is done with them.
        InputStream inputStream = this.inputStream;
        HttpConnection connection = this.connection;

        try {

            if (inputStream != null) {

                inputStream.close();
            }

            if (connection != null) {

                connection.close();
            }

        } catch (IOException ioe) {
        
            app.addLogEntry("HttpGetThread Cancel error: " + ioe.getMessage());
        }
    }

    /**
     * Blocks while run is fetching, because run owns the monitor then, so a signal given during a
     * fetch takes effect after that fetch ends.
     */
    public synchronized void signalRequest() {

        finished = true;
        // Clears a cancel left by an earlier abortRequest so the new request's result is
        // delivered.
        cancelled = false;

        notify();
    }

    public boolean isFinished() {
        
        return finished;
    }
    
    /**
     * Returns the body of a 200 response, or the marker "redirect" after storing the Location
     * header in url for a 3xx status. It returns null for a null url, any other status or any
     * caught error.
     */
    private String fetchData() {
        
        // Abort network operation immediately

        if (url == null) {

            return null;
        }

        String result = null;

        StringBuffer buffer = null;

        int contentLength = 0;
        int singleChar = 0;

        try {

            // Status updates are sent only for requests made with showStatus set.
            if (showStatus) {

                listener.setStatus(sendingText);
            }

            connection = (HttpConnection)Connector.open(url);
            
            if (connection != null) {
    
                // For an HttpConnection this sends the request and waits for the status line.
                final int httpStatus = connection.getResponseCode();
                
                if (httpStatus == HttpConnection.HTTP_OK) {

                    // Have to wait for message length.

                    contentLength = (int)connection.getLength();

                    inputStream = connection.openInputStream();

                    if (showStatus) {

                        listener.setStatus(readingText);
                    }

                    if (inputStream != null) {

                        buffer = new StringBuffer();

                        if (contentLength < 0) {

                            // -1 indicates a chunking server, read until end of stream.

                            while ((singleChar = inputStream.read()) != -1) {

                                // Each byte becomes one char of the same value 0 to 255, so the
                                // body is read as single-byte text and multi-byte characters are
                                // not decoded.
                                buffer.append((char)singleChar);
                            }

                        } else {

                            // Stops early at end of stream, so a short body gives a shorter string
                            // rather than an error: 5 declared bytes with 3 sent give 3 chars.
                            for (int i=0; i<contentLength; i++) {

                                singleChar = inputStream.read();

                                if (singleChar == -1) {

                                    break;
                                }

                                buffer.append((char)singleChar);
                            }
                        }

                        result = buffer.toString();
                    }

                } else if (httpStatus >= 300 && httpStatus <= 307) {

                    // Replaces url for good; the follow-up fetch in run uses it, and if the header
                    // is absent url becomes null and that fetch returns null.
                    url = connection.getHeaderField("Location");

                    // Tell 'run'
                    
                    result = "redirect";
                }
            }

        } catch (IOException ioe) {
			
            app.addLogEntry("HttpGetThread readData error: " + ioe.getMessage());

        } catch (OutOfMemoryError oome) {

            app.addLogEntry("HttpGetThread readData error: " + oome.toString());

        } catch (RuntimeException re) {

            // Connector.open rejects a relative or malformed url, or a denied permission, this way.
            app.addLogEntry("HttpGetThread readData error: " + re.toString());

        } finally {

            // Closing and nulling the fields on every path means a later abortRequest finds
            // nothing left to close.
            try {

                if (inputStream != null) {

                    inputStream.close();
                    inputStream = null;
                }

                if (connection != null) {

                    connection.close();
                    connection = null;
                }

            } catch (IOException ioe) {

                System.out.println(ioe.getMessage());
            }
            
            if (buffer != null) {

                buffer = null;
            }
        }

        return result;
    }
    
    /**
     * run holds this monitor except while inside wait(), so signalRequest, and shutdown's notify,
     * block until the thread is idle.
     */
    public synchronized void run() {

        // Each pass waits for a signal, fetches, and reports one result for the request id set by
        // setRequest.
        while (running) {
	
            try {

                app.addLogEntry("HttpGetThread Waiting...");
                
                // Cleared before waiting, so a cancel from an earlier request cannot suppress the
                // next result.
                cancelled = false;                
                // A request signalled before the thread first got here is served without waiting.
                if (!finished) {

                    wait();
                }

            } catch (InterruptedException ie) {
				
                app.addLogEntry("HttpGetThread interrupted error: " + ie.getMessage());
            }

            // After shutdown's notify, running is false and the loop ends without fetching.
            if (running) {
                
                response = fetchData();
                
                if (!cancelled) { // User still waiting

                    // Only one redirect is followed; a second 3xx passes the "redirect" marker on
                    // to the app as the response.
                    if (response != null && response.equals("redirect")) {
                        
                        response = fetchData();
                    }

                    // response is null here when the request failed or got a status that is
                    // neither 200 nor 3xx.
                    app.dataReceivedGet(response, requestId);
                    
                } else {
                    
                    app.dataReceivedGet("No Response", requestId);
                }

                // Set while the monitor is still held, so no signalRequest can slip in before the
                // next wait.
                finished = false;
            }
        }
    }

    /**
     * Not synchronized; call it before signalRequest, since run reads url, requestId and
     * showStatus only after it wakes.
     */
    public void setRequest(String url, int requestId, boolean showStatus) { 

		this.url = url;
		this.requestId = requestId;
		
		this.showStatus = showStatus;
	}

    /**
     * If no request is pending, the thread is idle in wait and the notify lets it exit; otherwise
     * shutdown blocks until the current fetch ends.
     */
    public void shutdown() { 

        running = false;

        // Aborted before taking the monitor, which run holds until its fetch ends.
        if (finished) {

            abortRequest();
        }

        synchronized (this) {

            notify();
        }
    }
}
