/*
 * Copies an existing image or video file into the shared Pictures or Movies collection and reports
 * success as a boolean. Both public methods go through saveToAlbum. On Android 10 and later it
 * inserts a MediaStore row and streams the bytes into it. On earlier versions it copies into the
 * public directory and then asks the media scanner to index the copy. Any exception is logged and
 * turned into false.
 */
package com.lorsatec.jsw_visual_doorbell_dgm.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.jalvivia.linaction.utils.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 保存文件到系统相册: copies a file into the shared gallery and says whether it worked.
 */
public class SaveFileUtil {

    /**
     * Images fall back to image/png only when the file's extension gives no MIME type; videos fall
     * back the same way to video/mp4.
     */
    public static boolean saveImageToLocalPhotosAlbum(Context context, String path) {
        return saveToAlbum(context, path, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, "image/png");
    }

    public static boolean saveVideoToLocalPhotosAlbum(Context context, String path) {
        return saveToAlbum(context, path, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, "video/mp4");
    }

    private static boolean saveToAlbum(Context context, String path, Uri collection, String dir, String defaultMime) {
        // A null path, a missing file or a directory is rejected before any storage is touched.
        File src = path == null ? null : new File(path);
        if (src == null || !src.isFile()) {
            AppLog.log("SaveFileUtil file not found: " + path);
            return false;
        }
        String ext = MimeTypeMap.getFileExtensionFromUrl(src.getName());
        // The type comes from the extension: a.jpg gives image/jpeg, while a name with no
        // extension gives null, so the default is used.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // 先以待定状态插入，写完后再公开
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, src.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime == null ? defaultMime : mime);
                // RELATIVE_PATH places the item under the chosen standard directory, such as
                // Pictures or Movies.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(collection, values);
                // insert returns null when the provider refuses the row; nothing has been written
                // at that point.
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(src, out);
                } catch (Exception e) {
                    // Deletes the half-written pending row so no partial entry remains, then
                    // rethrows so the outer catch logs it and returns false.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                // Runs after try-with-resources has closed the stream, so the bytes are flushed
                // before the item is published.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
            } else {
                // Legacy storage path. The result of mkdirs is ignored; if the directory cannot be
                // made, FileOutputStream throws and the method returns false.
                File album = Environment.getExternalStoragePublicDirectory(dir);
                album.mkdirs();
                // Keeps the source's file name, so an existing file of that name in the album is
                // overwritten.
                File dest = new File(album, src.getName());
                try (OutputStream out = new FileOutputStream(dest)) {
                    copy(src, out);
                }
                // 通知图库刷新
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest)));
            }
            return true;
        } catch (Exception e) {
            AppLog.log("SaveFileUtil save failed: " + e);
            return false;
        }
    }

    private static void copy(File src, OutputStream out) throws Exception {
        try (InputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of file; with the 8 KB buffer, a 20 KB file is copied in
            // three reads.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }
}
