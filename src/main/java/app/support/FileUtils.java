package app.support;

import java.io.File;

public class FileUtils {

    /**
     * Depth-first. It stops at the first subdirectory it cannot remove and ignores plain-file
     * delete results.
     */
    public static boolean deleteRecursively(File location) {
        File[] files = location.listFiles();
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
