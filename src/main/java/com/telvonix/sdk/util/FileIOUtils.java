/*
 * Plain java.io helpers for checking, creating, deleting, listing, renaming, reading, writing and
 * hashing files by path. Expected failures come back as return values (false, null, an empty list
 * or ""), and caught IOExceptions are only printed to the stack trace. Writing goes through
 * createOrExistsFile, so parent directories exist before the stream opens. Reading and hashing
 * both stream the file in BUFFER_SIZE chunks. Directory removal shares the private
 * deleteRecursively walk, and no state is kept between calls.
 */
package com.telvonix.sdk.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件读写工具。
 * Logging is left out here on purpose: the file log (TPFLog -> PluginLog -> LogToFileSaver)
 * calls into this class, so logging from it would loop.
 */
public class FileIOUtils {

    /**
     * Chunk size for the read loops in readAll and getFileMd5; a 20,000-byte file is read in
     * passes of 8192, 8192 and 3616 bytes.
     */
    private static final int BUFFER_SIZE = 8192;

    public static boolean isFileExists(String filePath) {
        // isFile is false both for a missing path and for a directory, so a directory path does
        // not count as an existing file here.
        return filePath != null && new File(filePath).isFile();
    }

    public static boolean isDirExists(String dirPath) {
        return dirPath != null && new File(dirPath).isDirectory();
    }

    /**
     * Creates the directory and its parents.
     *
     * @return true if it exists afterwards
     */
    public static boolean createDir(String dirPath) {
        if (dirPath == null) {
            return false;
        }
        File dir = new File(dirPath);
        // isDirectory is checked first because mkdirs returns false when the directory already
        // exists; if a regular file sits at the path, both are false and so is the result.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the file (and its parent directories) unless it already exists.
     *
     * @return true if the file exists afterwards
     */
    public static boolean createOrExistsFile(File file) {
        if (file == null) {
            return false;
        }
        // An existing path is accepted only when it is a file; a directory with that name makes
        // the call fail rather than being replaced.
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        // Parents are made first because createNewFile throws an IOException when the parent
        // directory is missing.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return true if the file is gone afterwards (a missing file counts as deleted)
     */
    public static boolean deleteFile(String filePath) {
        return filePath != null && deleteFile(new File(filePath));
    }

    /**
     * @return true if the file is gone afterwards (a missing file counts as deleted)
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        // A directory at the path gives false, since only regular files are deleted here;
        // deleteDir handles directories.
        return !file.exists() || (file.isFile() && file.delete());
    }

    /**
     * Deletes the directory with everything in it.
     *
     * @return true if it is gone afterwards (a missing directory counts as deleted)
     */
    public static boolean deleteDir(String dirPath) {
        return dirPath != null && deleteRecursively(new File(dirPath));
    }

    /**
     * Deletes every entry directly in the directory except the one named keepName (with its
     * contents when it is a directory).
     *
     * @return true if every other entry was deleted; a missing directory counts as done
     */
    public static boolean deleteFilesInDirWithFilter(String dirPath, String keepName) {
        if (dirPath == null) {
            return false;
        }
        File[] children = new File(dirPath).listFiles();
        // listFiles returns null for a missing, non-directory or unreadable path, and that counts
        // as nothing left to delete.
        if (children == null) {
            return true;
        }
        boolean ok = true;
        for (File child : children) {
            // keepName is compared with the bare entry name, not a path; a null keepName keeps
            // nothing.
            if (!child.getName().equals(keepName)) {
                // &= lets the loop try every other entry after a failure, while the result stays
                // false once any deletion has failed.
                ok &= deleteRecursively(child);
            }
        }
        return ok;
    }

    /**
     * @return the entries directly in the directory that the filter accepts; empty when the
     * directory is missing
     */
    public static List<File> listFilesInDirWithFilter(String dirPath, FileFilter filter) {
        List<File> list = new ArrayList<>();
        if (dirPath == null) {
            return list;
        }
        File[] children = new File(dirPath).listFiles();
        if (children == null) {
            return list;
        }
        for (File child : children) {
            // A null filter accepts every entry.
            if (filter == null || filter.accept(child)) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * Renames (moves) a file or directory; the destination must not exist.
     */
    public static boolean renameFile(String srcPath, String destPath) {
        if (srcPath == null || destPath == null) {
            return false;
        }
        File src = new File(srcPath);
        File dest = new File(destPath);
        // The call refuses to overwrite: an existing destination, like a missing source, gives
        // false before anything is touched.
        if (!src.exists() || dest.exists()) {
            return false;
        }
        File parent = dest.getParentFile();
        // The destination's parent folders are made first so the rename has somewhere to land.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        // The result of renameTo is returned unchanged; nothing is copied as a fallback.
        return src.renameTo(dest);
    }

    /**
     * @return the UTF-8 content of the file, or null when it is missing or cannot be read
     */
    public static String readFile2String(String filePath) {
        if (!isFileExists(filePath)) {
            return null;
        }
        try (InputStream in = new FileInputStream(filePath)) {
            // The whole file is collected before decoding, so a multi-byte UTF-8 character split
            // across two buffer reads still decodes correctly.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes content as UTF-8, replacing the file and creating its parent directories.
     */
    public static boolean writeFileFromString(String filePath, String content) {
        if (filePath == null || content == null) {
            return false;
        }
        File file = new File(filePath);
        // An existing file is reused here, while a directory at the path makes the write fail.
        if (!createOrExistsFile(file)) {
            return false;
        }
        // append=false truncates the file, so the old content is replaced rather than extended;
        // the stream closes on both the success and the failure path.
        try (OutputStream out = new FileOutputStream(file, false)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * @return the file's MD5 as 32 lower-case hex digits, or "" when the file is missing or
     * unreadable (so it never equals a real MD5)
     */
    public static String getFileMd5(String filePath) {
        if (!isFileExists(filePath)) {
            return "";
        }
        try (InputStream in = new FileInputStream(filePath)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            while ((len = in.read(buffer)) != -1) {
                md.update(buffer, 0, len);
            }
            // toHex gives upper-case digits, hence toLowerCase; the 16 digest bytes become 32
            // characters.
            return TPFMd5.toHex(md.digest()).toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories. A missing file
     * counts as deleted, and the first failure stops the walk and leaves the remaining entries in
     * place.
     */
    private static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            // listFiles can return null for an unreadable directory; the loop is then skipped, and
            // the final delete decides the result.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // Grows to hold the whole stream, so that the caller can decode all the bytes in one go.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }
}
