/*
 * Reads and writes whole files as byte arrays. Any failure is logged under one tag and reported as
 * false or null instead of being thrown.
 */
package com.jalbeza.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class FileUtil {

    /**
     * Writes the bytes, replacing the file. Returns false when writing fails.
     */
    public static boolean writeFile(File file, byte[] bytes) {
        // Opening the stream truncates an existing file, and try-with-resources closes the stream
        // on every path.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bytes);
            return true;
        } catch (Throwable e) {
            Log.e("utilkit", file.getAbsolutePath(), e);
        }
        return false;
    }

    /**
     * Returns the whole file, or null when it cannot be read.
     */
    public static byte[] readDataFile(File file) {
        try {
            // The whole file is held in memory at once.
            return Files.readAllBytes(file.toPath());
        } catch (Throwable e) {
            Log.e("utilkit", file.getAbsolutePath(), e);
        }
        return null;
    }
}
