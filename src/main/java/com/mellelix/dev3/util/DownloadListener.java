/*
 * Receives each finished DownloadTask from DownloadManager; getResult and getError tell its
 * outcome.
 */
package com.mellelix.dev3.util;

public interface DownloadListener {
    /**
     * Called once per task on the main thread, whether it succeeded, failed or was cancelled.
     */
    void onTaskFinished(DownloadTask task);
}
