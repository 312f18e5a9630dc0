/*
 * Unpacks a zip archive onto disk while keeping every written path inside one target folder. Each
 * entry's path is checked against that folder before anything is created. Directory entries only
 * create folders, and file entries are copied through a fixed buffer.
 */
package com.jalbeza.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Extracts every entry into destDir and returns the files written. An entry that would land
     * outside destDir is refused with an IOException.
     */
    public static List<File> unzipFile(File zipFile, File destDir) throws IOException {
        List<File> files = new ArrayList<>();
        // The trailing separator makes the prefix test below reject a sibling folder whose name
        // merely starts the same way, such as "dest2" next to "dest".
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir, entry.getName());
                // Canonical paths resolve ".." segments and links, so an entry named "../x"
                // resolves outside destPath and fails the check before any folder or file is
                // created.
                if (!file.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("bad zip entry:" + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries need not list their parent folders first, so the parents are created
                // here.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
                // Only regular files are returned; directory entries left the loop at the continue
                // above.
                files.add(file);
            }
        }
        return files;
    }
}
