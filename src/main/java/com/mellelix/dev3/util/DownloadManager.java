/*
 * Adds each task to a shared list, runs it on one of three daemon threads, removes it from the
 * list when it ends and posts onTaskFinished to the main thread. The list holds only unfinished
 * tasks, so cancelAll reaches exactly those. Every access is synchronized on the list because
 * workers and callers touch it from different threads.
 */
package com.mellelix.dev3.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs download tasks on a few background threads. The listener hears of each task once, on the
 * main thread, so the callbacks run one at a time and after the main-thread code that queued them.
 */
public class DownloadManager {
    private final DownloadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<DownloadTask> tasks = new ArrayList<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "download");
            // Daemon threads do not keep the JVM alive while a download is running.
            thread.setDaemon(true);
            return thread;
        }
    });

    public DownloadManager(DownloadListener listener) {
        this.listener = listener;
    }

    public void enqueue(final DownloadTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.download();
                } finally {
                    synchronized (tasks) {
                        // Removed before the callback is posted, so by the time the listener runs,
                        // cancelAll no longer touches this task.
                        tasks.remove(task);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTaskFinished(task);
                        }
                    });
                }
            }
        });
    }

    // Queued tasks finish at once and running ones stop; each still reports to the listener.
    public void cancelAll() {
        synchronized (tasks) {
            for (DownloadTask task : tasks) {
                task.cancel();
            }
        }
    }
}
