package com.xm.xm_log_lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs a log directory into one zip file, entries named by their path below the directory.
 */
public final class LogZipper {

    /**
     * The zip file may lie inside the directory; it is not packed into itself.
     */
    public static void zipDirectory(String srcDir, String zipPath) throws Exception {
        File src = new File(srcDir);
        File zip = new File(zipPath);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            add(out, src, "", zip.getCanonicalFile());
        }
    }

    private static void add(ZipOutputStream out, File dir, String prefix, File skip) throws Exception {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getCanonicalFile().equals(skip)) {
                continue;
            }
            String name = prefix + f.getName();
            if (f.isDirectory()) {
                add(out, f, name + "/", skip);
                continue;
            }
            out.putNextEntry(new ZipEntry(name));
            try (InputStream in = new FileInputStream(f)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
            out.closeEntry();
        }
    }
}
