/*
 * A single no-argument callback, so a lambda can react to deleted downloads.
 */
package com.jalbeza.audio;

/**
 * Told by an AudioView after it deleted downloaded audio files.
 */
public interface FileDeleteListener {
    void onFileDeleted();
}
