/*
 * Static helpers built on java.io.File: sizes, name parts, copying, and recursive deleting or
 * measuring of folders. Failures come back as return values rather than exceptions: false from
 * copy and delete, 0 from sizes. The recursive helpers walk the tree depth first through
 * listFiles, whose null result for a plain file or a missing path ends each branch.
 */
package com.syrenex.app.ui.picker.imagepicker.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * File helpers of the picker, the cache cleaner and the share and save jobs. Missing files count
 * as empty: their size is 0 and deleting them does nothing.
 */
public class FileUtils {

    private FileUtils() {
    }

    /**
     * Size in bytes, 0 when the file does not exist.
     */
    public static long getFileSize(String path) {
        return new File(path).length();
    }

    /**
     * Size for logs, e.g. "512B", "1.50KB", "12.30MB".
     */
    public static String getFormattedSize(String path) {
        long size = getFileSize(path);
        // Thresholds are powers of 1024: 1023 stays "1023B", and 1536 gives 1536 / 1024.0 =
        // "1.50KB".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            // Locale.US keeps the decimal separator a dot whatever the device language is.
            return String.format(Locale.US, "%.2fKB", size / 1024.0);
        } else if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.2fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.2fGB", size / (1024.0 * 1024 * 1024));
    }

    /**
     * Text after the last dot of the file name, without the dot; "" when the name has none.
     */
    public static String getExtension(String path) {
        return getExtension(new File(path));
    }

    public static String getExtension(File file) {
        String name = file.getName();
        // Only the last suffix counts: "a.tar.gz" gives "gz", ".nomedia" gives "nomedia", and a
        // name ending in a dot gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * File name without its extension.
     */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "a.tar", and ".nomedia" gives "".
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * Copies source over target; false when the source can't be read or the target written.
     */
    public static boolean copyFile(String source, String target) {
        return copyFile(new File(source), new File(target));
    }

    public static boolean copyFile(File source, File target) {
        // try-with-resources closes both streams on every path; opening the target creates it or
        // truncates the existing file.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            // A read may fill less than the buffer, so only n bytes are written; -1 marks the end.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // false when nothing was deleted, for example a missing file or a folder that still has
        // contents.
        return new File(path).delete();
    }

    /**
     * Deletes the folder at path with everything in it.
     */
    public static void deleteRecursive(String path) {
        File dir = new File(path);
        // Children go first because File.delete does not remove a non-empty folder.
        clearContents(dir);
        dir.delete();
    }

    /**
     * Deletes everything in dir and keeps dir itself; null or a missing folder does nothing.
     */
    public static void clearContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearContents(child);
            }
            // The result of delete is ignored: an entry that won't go stays, and the loop carries
            // on.
            child.delete();
        }
    }

    /**
     * Bytes of all files under the folder at path.
     */
    public static long folderSize(String path) {
        return treeSize(new File(path));
    }

    /**
     * Bytes of all files under file (or of file itself); 0 for null or a missing file.
     */
    public static long treeSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        // No listing means a plain file, measured by its length, or a missing one, whose length is
        // 0.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += treeSize(child);
        }
        return size;
    }
}
