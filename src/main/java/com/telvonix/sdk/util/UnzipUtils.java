/*
 * Extracts a zip file into a directory. The destination is created first, then each entry is
 * recreated under it: directory entries as directories, file entries by copying the entry stream
 * in 8 KB chunks. Any failure returns false and can leave a partly extracted tree behind.
 * IOExceptions are logged through TPFLog.
 */
package com.telvonix.sdk.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压工具
 */
public class UnzipUtils {

    private static final String TAG = "TPF_Unzip";

    /**
     * Extracts every entry of the zip into destDir (created if missing).
     *
     * @return true if every entry was written
     */
    public static boolean unZipFileTo(String zipFilePath, String destDir) {
        File dest = new File(destDir);
        if (!dest.isDirectory() && !dest.mkdirs()) {
            TPFLog.e(TAG, "cannot create " + destDir);
            return false;
        }
        try (ZipFile zip = new ZipFile(zipFilePath)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is taken as a path relative to dest, so a nested name such as
                // a/b.txt lands in a subfolder.
                File out = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) {
                        return false;
                    }
                    continue;
                }
                // Parent folders are made here too, because a zip need not list directory entries
                // before the files inside them.
                File parent = out.getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    return false;
                }
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream os = new FileOutputStream(out)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            TPFLog.e(TAG, "unzip " + zipFilePath + " failed: " + e.getMessage());
            return false;
        }
    }
}
