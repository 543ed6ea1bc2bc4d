/*
 * Fetches one url with HttpURLConnection and streams it to localPath in 8 KiB chunks, then sets
 * result or error for the caller to read after download returns. cancel sets a flag that download
 * checks before connecting and between reads. download runs on a worker thread, so the flag and
 * the outcome fields are volatile for the main thread to see.
 */
package com.mellelix.dev3.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Downloads one url into a local file. On success getResult() is the local path and getError() is
 * null; on an HTTP error, an exception or a cancel, getResult() is null, getError() tells why and
 * no file is left behind.
 */
public class DownloadTask {
    private static final AtomicLong nextId = new AtomicLong(1);
    /**
     * AtomicLong gives each task its own id even when tasks are created on several threads.
     */
    private final Long id = nextId.getAndIncrement();
    private final String url;
    private final String localPath;
    private volatile boolean cancelled = false;
    private volatile String result;
    private volatile String error;

    public DownloadTask(String url, String localPath) {
        this.url = url;
        this.localPath = localPath;
    }

    public Long getId() {
        return id;
    }

    public String getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    void cancel() {
        cancelled = true;
    }

    void download() {
        if (cancelled) {
            // A task cancelled while still queued ends without opening a connection or touching
            // the file.
            error = "cancelled";
            return;
        }
        File file = new File(localPath);
        boolean fileOpened = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 ends here, and the finally still disconnects.
                error = "HTTP " + code;
                return;
            }
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(file);
                // Set once the file exists, so an error before this point leaves whatever is at
                // localPath untouched.
                fileOpened = true;
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // A cancel between reads leaves a partial file, which is deleted here.
            if (cancelled) {
                error = "cancelled";
                file.delete();
                return;
            }
            result = localPath;
        } catch (Exception e) {
            error = e.toString();
            if (fileOpened) file.delete();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
