package app.support;

import java.io.File;

public class FileUtils {

    /**
     * Depth-first. It stops at the first subdirectory it cannot remove and ignores plain-file
     * delete results.
     */
    public static boolean deleteRecursively(File location) {
        File[] files = location.listFiles();
        // Null for a plain file, a missing path or an unreadable directory.
        if (files == null)
            return false;
        for (File file : files) {
            if (file.isDirectory()) {
                if (!deleteRecursively(file)) {
                    return false;
                }
            } else {
                file.delete();
            }
        }
        return location.delete();
    }
}
