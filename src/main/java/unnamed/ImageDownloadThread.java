/*
 * Repeatedly downloads an image from url with the query appended and passes each image's bytes to
 * app.updateImageData, on a worker thread that sleeps between sessions. signalRequest starts a
 * session, and run then calls downloadImage back to back for as long as requested stays true,
 * retrying once after a redirect or a failed status. A session ends when abortDownload clears
 * requested or when more than five errors have been counted, after which run waits again. The
 * connection, stream, byte buffer and flags are fields shared between run and the unsynchronized
 * abortDownload and shutdown.
 */
package unnamed;

import lanvirel.PSFX;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Thread to actually download the images.
 */
public class ImageDownloadThread extends Thread {

    private PSFX app;
    private String url;
    private HttpConnection connection;
    private DataInputStream input;

    /**
     * Reused by every buildUrl call instead of allocating a new buffer per download.
     */
    private StringBuffer urlBuffer;

    /**
     * Kept across downloads and emptied in downloadImage's finally block; closed only when run
     * exits.
     */
    private ByteArrayOutputStream imageBuffer = null;
    private String query;
    private byte[] imageData;

    private boolean running;
    private boolean cancelled;
    /**
     * True from signalRequest until abortDownload or the error limit clears it; run keeps
     * downloading while it is set.
     */
    private boolean requested;
    /**
     * Set by downloadImage for any 3xx or other non-200 status, telling run to try once more with
     * the possibly updated url.
     */
    private boolean redirected;
    private boolean isImage;
    /**
     * Reset only before run waits, so it counts errors over a whole session; successful downloads
     * do not lower it.
     */
    private int errorCount;

    /**
     * Build a new ImageDownloadThread instance.
     * @param url The url to use for the thread.
     * @param app The PSFX instance.
     */
    public ImageDownloadThread(PSFX app, String url) {

        this.app = app;
        this.url = url;

        // Must be true before the thread starts, otherwise run returns at once.
        running = true;
    }

    /**
     * Produces url, then "?", then query; for example, url "base" and query "a=1" give "base?a=1".
     */
    private String buildUrl() {

        if (urlBuffer == null) {

            urlBuffer = new StringBuffer();

        } else {

            // delete clamps its end to the current length, so passing the capacity clears the
            // whole buffer.
            urlBuffer.delete(0, urlBuffer.capacity());
        }

        urlBuffer.append(url);
        urlBuffer.append('?');
        urlBuffer.append(query);

        return urlBuffer.toString();
    }

    /**
     * Stop any current download and close connection.
     */
    public void abortDownload() {

        cancelled = true;
        // Clearing requested ends run's download loop after the current pass.
        requested = false;

        // Local copies: downloadImage nulls the fields itself when it is done with them.
        DataInputStream input = this.input;
        HttpConnection connection = this.connection;

        try {

            if (input != null) {

                input.close();
            }

            if (connection != null) {

                connection.close();
            }

        } catch (IOException ioe) {

            app.addLogEntry("ImageThread Cancel error: " + ioe.getMessage());
        }
    }

    /**
     * Switches only when the current url contains ":8080"; for any other url it changes nothing,
     * and the retry in run repeats the same request.
     */
    private void useFallbackUrl() {

        if (url.indexOf(":8080") != -1) {

            url = "http://www.snapshot-host.example/j2me2/snapshot.php"; 
        }
    }

    /**
     * Kick start the the download thread as opposed to starting a new thread.
     */
    public synchronized void signalRequest() {

        // Blocks while a session runs, because run holds the monitor for the whole loop; the
        // signal takes effect after that session ends.
        requested = true;

        notify();
    }

    /**
     * Whether a download has been requested.
     * @return True if requested, otherwise false.
     */
    public boolean isRequested() {

        return requested;
    }

    /**
     * Returns the body of a 200 response. It returns null, raising errorCount by one, for a
     * missing url or query, a 3xx or other status, or a caught error; a 200 whose stream can't be
     * opened gives null without counting. It also sets isImage from the content type, which
     * decides whether run uses the bytes.
     */
    private byte[] downloadImage() {

        // Both describe this response alone.
        redirected = false;
        isImage = false;

        if (url == null || query == null) {

            errorCount++;
            return null;
        }

        byte[] response = null;

        int contentLength = 0;

        try {

            // abortDownload can close the connection only once it has been stored here.
            connection = (HttpConnection)Connector.open(buildUrl());

            if (connection != null) {

                final int httpStatus = connection.getResponseCode();

                if (httpStatus == HttpConnection.HTTP_OK) {

                    contentLength = (int)connection.getLength();
                    String contentType = connection.getType();

                    input = connection.openDataInputStream();

                    // Make sure it really is an image.

                    if (contentType != null && contentType.indexOf("image") != -1) {

                        // Any content type containing "image" passes; a missing type leaves
                        // isImage false, and run discards the data.
                        isImage = true;
                    }

                    if (input != null) {

                        if (imageBuffer == null) {

                            imageBuffer = new ByteArrayOutputStream();
                        }

                        byte[] buffer = new byte[1024];
                        int bytesRead = 0;

                        // getLength gives -1 when no Content-Length was sent, so the body is read
                        // until end of stream.
                        if (contentLength < 0) {

                            while ((bytesRead = input.read(buffer)) != -1) {

                                imageBuffer.write(buffer, 0, bytesRead);
                            }

                        } else {

                            int remaining = contentLength;

                            while (remaining > 0) {

                                // Never asks for more than the bytes still declared; a length of
                                // 2500 is read in chunks of at most 1024, 1024 and 452 bytes.
                                bytesRead = input.read(buffer, 0, Math.min(buffer.length, remaining));

                                if (bytesRead == -1) {

                                    // A body shorter than declared goes through the IOException
                                    // catch, so a partial image is never returned.
                                    throw new EOFException();
                                }

                                imageBuffer.write(buffer, 0, bytesRead);
                                remaining -= bytesRead;
                            }
                        }

                        buffer = null;

                        // toByteArray copies the bytes, so the reset in the finally block leaves
                        // the returned array intact.
                        response = imageBuffer.toByteArray();
                    }

                } else if (httpStatus >= 300 && httpStatus <= 307) {

                    // The retry in run uses this address; a missing header leaves url null, and
                    // that retry fails the null check and counts another error.
                    url = connection.getHeaderField("Location");
                    redirected = true;

                    response = null;

                    errorCount++;

                } else {

                    // Other statuses also set redirected, so run retries once, with the fixed
                    // fallback address where useFallbackUrl applies.
                    useFallbackUrl();
                    redirected = true;

                    response = null;

                    errorCount++;
                }
            }

        } catch (IOException ioe) {

            app.addLogEntry("ImageDownloadThread readData error: " + ioe.getMessage());

            response = null;

            errorCount++;

        } catch (OutOfMemoryError oome) {

            app.addLogEntry("ImageDownloadThread readData error: " + oome.toString());

            response = null;

            errorCount++;

        } catch (RuntimeException re) {

            // Connector.open rejects a relative or malformed url, or a denied permission, this way.
            app.addLogEntry("ImageDownloadThread readData error: " + re.toString());

            response = null;

            errorCount++;

        } finally {

            try {

                if (imageBuffer != null) {

                    // Emptied on every path so the next download starts with zero bytes.
                    imageBuffer.reset();
                }

                if (input != null) {

                    input.close();
                    input = null;
                }

                if (connection != null) {

                    connection.close();
                    connection = null;
                }

            } catch (IOException ioe) {

                System.out.println(ioe.getMessage());
            }
        }

        return response;
    }

    /**
     * The thread wait/notify code.
     */
    public synchronized void run() {

        // Each outer pass waits for a signal and then serves one whole session while holding the
        // monitor.
        while (running) {

            try {

                app.addLogEntry("ImageThread Waiting...");

                cancelled = false;
                // Each session starts with a fresh error budget.
                errorCount = 0;
                // A request signalled before the thread first got here is served without waiting.
                if (!requested) {

                    wait();
                }

            } catch (InterruptedException ie) {

                app.addLogEntry("ImageThread interrupted error: " + ie.getMessage());
            }

            if (running) {

                while (requested) {

                    imageData = downloadImage();

                    // A download cancelled midway is dropped even if it returned data.
                    if (!cancelled) {

                        if (redirected) {

                            // A redirect from this retry is not retried again here; the next pass
                            // downloads from whatever url it stored.
                            imageData = downloadImage();
                        }

                        if (imageData != null && isImage) {

                            app.updateImageData(imageData);
                        }
                    }
                    
                    // Drops the reference so the array can be collected during the next download.
                    imageData = null;

                    // With query null, each pass counts one error, so the sixth pass raises
                    // errorCount to 6 and ends the session; a failed status plus a failed retry
                    // counts two in one pass.
                    if (errorCount > 5) {

                        requested = false;
                        app.addLogEntry("Too many errors: " + errorCount);
                    }
                }
            }
        }

        // Safe to get rid of the buffer here.

        if (imageBuffer != null) {

            // Reached only after shutdown has cleared running.
            try {

                imageBuffer.close();

            } catch (IOException ioe) {

                System.err.println(ioe.getMessage());
            }

            imageBuffer = null;
        }
    }

    /**
     * Set the parameters to send to the get request.
     * @param query The query string.
     */
    public void setQuery(String query) {

        // Not synchronized; the next downloadImage picks up the new value through buildUrl.
        this.query = query;
    }

    /**
     * Kill the thread and cancel any current download.
     */
    public void shutdown() {

        // If no session runs, the thread is in wait, and the notify lets it leave the loop and
        // close the buffer.
        running = false;

        // Aborted before taking the monitor, which run holds for as long as downloads repeat.
        if (requested) {

            abortDownload();
        }

        synchronized (this) {

            notify();
        }
    }
}
