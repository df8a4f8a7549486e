/*
 * Extracts a zip archive entry by entry into a folder, checking each entry's resolved path before
 * anything is written for it.
 */
package com.alnoro.wrenda.commonlibrary.tools.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    /**
     * Unpacks every entry of the zip into the folder, keeping the entries' folders, and closes the
     * zip. An entry whose path would leave the folder is refused with an IOException.
     */
    public static void unZipFileToDir(ZipFile zip, String outDir) throws IOException {
        File root = new File(outDir);
        // The trailing separator makes the prefix test exact: with root /out/data, a path
        // /out/data2/x would pass a bare startsWith but fails here.
        String rootPath = root.getCanonicalPath() + File.separator;
        try (ZipFile zipFile = zip) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(root, entry.getName());
                // Canonical paths resolve ".." parts, so an entry "../x" lands beside the folder
                // and is refused; entries unpacked before it stay on disk.
                if (!target.getCanonicalPath().startsWith(rootPath))
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                // Needed when the zip lists a file without a separate entry for its folder.
                if (parent != null && !parent.exists())
                    parent.mkdirs();
                // An existing file at the target is overwritten from the start.
                try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1)
                        out.write(buffer, 0, n);
                }
            }
        }
    }
}
