/*
 * A single callback carries every download status, so a receiver switches on args[0] before
 * reading the rest.
 */
package com.jalbeza.audio;

/**
 * Receives TaskRunner statuses on the main thread: args[0] is a TaskRunner.DOWNLOAD_* code,
 * followed by the percent for PROGRESS, the Throwable for ERROR or the file name for FINISH.
 */
public interface DownloadListener {
    void onDownloadStatus(Object... args);
}
