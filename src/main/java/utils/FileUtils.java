package utils;

import java.io.File;

public class FileUtils {

    /**
     * Total bytes of the files under dir; 0 for a missing dir.
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getDirSize(f);
            }
        }
        return size;
    }

    /**
     * Deletes everything under dir; dir itself stays, so callers can keep writing into it.
     */
    public static void deleteDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            deleteDir(f);
            f.delete();
        }
    }

    public static long getFreeSpace(String path) {
        return new File(path).getUsableSpace();
    }

    public static boolean mkdirs(File dir) {
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * The least recently modified entry of dir (files only when filesOnly), or null if none.
     */
    public static File oldestFile(File dir, boolean filesOnly) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return null;
        }
        File oldest = null;
        for (File f : files) {
            if (filesOnly && !f.isFile()) {
                continue;
            }
            if (oldest == null || f.lastModified() < oldest.lastModified()
                    || (f.lastModified() == oldest.lastModified() && f.getName().compareTo(oldest.getName()) < 0)) {
                oldest = f;
            }
        }
        return oldest;
    }
}
