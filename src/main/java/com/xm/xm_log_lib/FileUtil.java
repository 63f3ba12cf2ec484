/*
 * Deletes a file, or a directory with everything under it, catching every exception and reporting
 * it only by printing a stack trace.
 */
package com.xm.xm_log_lib;

import java.io.File;

public final class FileUtil {

    public static void deleteRecursively(File f) {
        if (f == null) {
            return;
        }
        try {
            // Children go first since a non-empty directory cannot be deleted; a path that is
            // neither file nor directory is left alone.
            if (f.isFile()) {
                // 普通文件直接在下面删除
            } else if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (File file : files) {
                    deleteRecursively(file);
                }
            } else {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            f.delete();
        } catch (Exception e) {

        }
    }

}
