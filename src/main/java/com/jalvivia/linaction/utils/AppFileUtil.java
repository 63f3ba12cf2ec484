/*
 * Builds and creates this app's storage folders, writes text, JPEG bitmaps and file copies into
 * them, deletes old files by age, totals and formats their sizes, publishes images and videos to
 * the system media store or scanner, and hands text to the clipboard or a file to a share chooser.
 * Every folder path goes through getAppRootPath or getSdRootPath, which append the fixed root
 * folder plus a subfolder and create it on demand. Two pieces of static state are shared:
 * mContext, which init must set before getAppRootPath runs on Android 10 and later, and mScanner,
 * the single scanner connection refreshVideo keeps open until its scan completes.
 */
package com.jalvivia.linaction.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.jalvivia.linaction.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class AppFileUtil {
    public final static String IMAGE_TYPE = "image/*";
    public final static String VIDEO_TYPE = "video/mp4";
    public final static String VIDEOS_TYPE = "video/*";

    /**
     * Prefix appended to every app and public-directory path, so each folder below is a subfolder
     * of it.
     */
    private static String App_Path_Root = "/xm_demo";
    public static String App_Path_Temporary = "/.temporary";    // 本软件的临时文件目录
    private static String App_Path_Picture = "/.Picture";       // 本软件的图片目录
    private static String App_Path_Video = "/.Video";           // 本软件的视频目录
    private static String App_Path_Picture_Open = "/PictureOpen";   // 本软件的图片目录(open)
    private static String App_Path_Video_Open = "/VideoOpen";           // 本软件的视频目录(open)
    public static String App_Path_Log = "/log";             // 本软件的日志目录
    /**
     * Set only by init; getAppRootPath dereferences it on Android 10 and later, so calling that
     * path before init fails there.
     */
    public static Context mContext;
    /**
     * Non-null only while a refreshVideo connection is open; onScanCompleted clears it so a later
     * call can open a new one.
     */
    private static MediaScannerConnection mScanner;
    public static void init(Context context) {
        mContext = context;
    }

    /**
     * 获取本APP 根目录
     * @param path
     * @return
     */
    public static String getAppRootPath(String path) {
        // Below Android 10 the folder sits under the shared external storage root and an empty
        // string comes back if storage is not mounted; from Android 10 on it is the app-specific
        // external files folder. A null path yields the root itself, while "/.Picture" yields
        // ".../xm_demo/.Picture".
        boolean sdCardExist = false;
        String app_path = App_Path_Root;
        if (path != null) {
            app_path += path;
        }
        String AppPath = "";
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);//判断sd卡是否存在
            if (sdCardExist) {
                AppPath = Environment.getExternalStorageDirectory().toString() + app_path;
                File AppFiles = new File(AppPath);
                if (!AppFiles.exists()) {
                    boolean created = AppFiles.mkdirs();
                    AppLog.log(2, "------>创建目录:" + created);
                }
            }
        } else {
            // getExternalFilesDir takes the whole "/xm_demo/..." string as its type, so the folder
            // ends up nested inside the app's own external files area.
            File file = mContext.getExternalFilesDir(app_path);
            if (!file.exists()) file.mkdirs();
            AppPath = file.getAbsolutePath();
        }
        return AppPath;
    }

    /**
     * 获取sd卡 根目录
     * @param sd
     * @param path
     * @return
     */
    public static String getSdRootPath(String sd, String path) {
        // Builds "<public dir>/xm_demo<path>" and creates it if absent; a null sd falls back to
        // the Movies directory, and a null path gives just the root folder.
        String app_path = App_Path_Root;
        if (path != null) {
            app_path += path;
        }
        if (sd == null) {
            sd = Environment.DIRECTORY_MOVIES;
        }
        String AppPath = Environment.getExternalStoragePublicDirectory(sd).toString() + app_path;
        File AppFiles = new File(AppPath);
        if (!AppFiles.exists()) {
            AppLog.log(2, "------>创建目录" + AppPath);
            AppFiles.mkdirs();
        }
        return AppPath;
    }

    // 获取SD卡 Movies 目录中的 VideoOpen目录
    public static String getSdVideoPath(){
        return getSdRootPath(Environment.DIRECTORY_MOVIES,App_Path_Video_Open);
    }

    // 获取SD卡 Pictures 目录中的 PictureOpen目录
    public static String getSdPicturePath(){
        return getSdRootPath(Environment.DIRECTORY_PICTURES,App_Path_Picture_Open);
    }

    /**
     * @param open true:使用SD卡根目录文件夹 false:使用本软件目录文件夹
     * @return // app存放图片的目录
     */
    public static String getPicturePath(boolean open) {
        return getAppRootPath(open ? App_Path_Picture_Open : App_Path_Picture);
    }

    /**
     * @param open true:使用SD卡根目录文件夹 false:使用本软件目录文件夹
     * @param sn   设备序列号
     * @return // 设备预览图的路径
     */
    public static String getPicturePreviewPathForSn(boolean open, String sn) {
        // Returns only the expected file name, sn plus ".jpg", inside the chosen picture folder;
        // the file itself is not checked or created.
        return getPicturePath(open) + File.separator + sn + ".jpg";
    }

    /**
     * @param open true:使用SD卡根目录文件夹 false:使用本软件目录文件夹
     * @return // app存放视频的目录
     */
    public static String getVideoPath(boolean open) {
        return getAppRootPath(open ? App_Path_Video_Open : App_Path_Video);
    }

    /**
     * @return // app存放临时文件的目录
     */
    public static String getTemporaryPath() {
        return getAppRootPath(App_Path_Temporary);
    }

    /**
     * 存储 文本
     *
     * @param path
     * @param text
     */
    public static void saveText(String path, String text) {
        // Overwrites any existing file with the text encoded in the platform default charset;
        // failures are printed and swallowed, so the caller cannot tell that nothing was written.
        File mfile = new File(path);
        try {
            Log.e("tag", "-------" + mfile.exists());
            try (FileOutputStream f = new FileOutputStream(mfile)) {
                f.write(text.getBytes());
                f.flush();
            }
            Log.e("tag", "-------" + "ok");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 保存 image
     *
     * @param bit
     * @param pathName
     */
    public static String saveBitmap(Context context, Bitmap bit, String pathName, boolean Open) {
        // Always writes the file into the app's picture folder first; the returned value is that
        // file path, never a media store Uri.
        String path = getPicturePath(Open) + File.separator + pathName;
        saveBitmap(bit, path);
        if (Open) {
            // 如果是图库可见的，需要刷新图库
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 on, a second copy is inserted through MediaStore under
                // Pictures/xm_demo with pathName as its display name; earlier versions instead ask
                // the scanner to index the file just written.
                saveBitmapApi_30(context, bit, Environment.DIRECTORY_PICTURES + App_Path_Root, pathName);
            } else {
                refreshMedia(context, path);
            }
        }
        return path;
    }
    /**
     * 保存 image 000
     *
     * @param bit      位图
     * @param pathName 带路径的文件名 每固件存在相同的文件
     */
    public static boolean saveBitmap(Bitmap bit, String pathName) {
        AppLog.log("----:" + bit.getByteCount());
        // Larger bitmaps get harsher JPEG compression: above 3 MiB quality 10, above 2 MiB 20,
        // above 1 MiB 30, otherwise 100. For example 1920x1080 at 4 bytes per pixel reports
        // 8,294,400 bytes and is saved at quality 10.
        int qualityLevel = bit.getByteCount() > 3 * 1024 * 1024 ? 10 : bit.getByteCount() > 2 * 1024 * 1024 ? 20 : bit.getByteCount() > 1024 * 1024 ? 30 : 100;
        return saveBitmap(bit, pathName, qualityLevel);
    }

    /**
     * 保存 image 0001
     *
     * @param MyBmp   位图
     * @param pathName   带路径的文件名 每固件存在相同的文件
     * @param qualityLevel 图片显示等级 值为0 到 100 ，数值越小越模糊、画质越差 大于 30 基本看不出差别
     */
    public static boolean saveBitmap(Bitmap MyBmp, String pathName, int qualityLevel) {
        // Returns true only after compress, flush and close run without an IOException; the
        // boolean result of compress itself is not checked here.
        File mfile = new File(pathName);
        boolean ret = false;
        try {
            FileOutputStream f = new FileOutputStream(mfile);
            MyBmp.compress(Bitmap.CompressFormat.JPEG, qualityLevel, f);
            f.flush();
            f.close();
            ret = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (IOException e) {
            ret = false;
            e.printStackTrace();
        }
        return ret;
    }


/*-------------------------- android 10 权限点  -------------------------------*/

    /**
     * 此方法是 Android 10 的 保存文件到新路径 如果在 9(10以下) 版本中使用请注意
     *
     * @param context       保存文件时 的 context
     * @param mMyBmp        保存文件时 的 bitmap
     * @param relativePath  保存文件时 的 Environment.XXX + “/自己文件夹名”
     * @param displayName   保存文件时 的 自己命名的标题
     * @return              返回 是否 保存成功
     */
    private static boolean saveBitmapApi_30(Context context, Bitmap mMyBmp, String relativePath, String displayName) {
        // Media store dates are in seconds, hence every division of the millisecond timestamp by
        // 1000.
        long timeStamp = System.currentTimeMillis();

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, relativePath);//保存到这个路径下 Environment.DIRECTORY_PICTURES
        //保存完成后的名字 应当根据需求命名，例如用ID当名字 ContentUris.parseId(itemUri)??
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");//jpeg格式
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, timeStamp / 1000);//添加图片的时间
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, timeStamp / 1000);//添加图片的时间
        // Marks the row as expiring one day later, so a pending row left behind by an interrupted
        // write can be removed by the system.
        values.put(MediaStore.Images.ImageColumns.DATE_EXPIRES, (timeStamp + DateUtils.DAY_IN_MILLIS) / 1000);//过期时间 设为1天后
        // While IS_PENDING is 1 the entry stays hidden from other apps until the bytes are fully
        // written.
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);//标记 保存时记为1 完成时赋值为0

        ContentResolver resolver = context.getContentResolver();
        final Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // 往 uri 指向的相册内插入数据
            try (final OutputStream outputStream = resolver.openOutputStream(uri)) {
                // Quality 100 is fixed here, unlike the size-based level used for the file copy; a
                // false result from compress is turned into an IOException so the failure branch
                // runs.
                if (!mMyBmp.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {// 按照JPEG格式写入
                    throw new IOException("Failed to compress");
                }
            }
            // 更新 resolver
            values.clear();
            values.put(MediaStore.Images.ImageColumns.IS_PENDING, 0);//完成并刷新媒体库 取消标记
            values.putNull(MediaStore.Images.ImageColumns.DATE_EXPIRES);// 覆盖之前创建的 “过期时间”
            resolver.update(uri, values, null, null);
            return true;
        } catch (IOException e) {
            // The delete(Uri, Bundle) overload exists only from Android 11, so on Android 10 a
            // failed insert is left pending until it expires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(uri, null);
            }
            return false;
        }
    }

    /**
     * 此方法是 刷新本地视频
     *
     * @param context  保存文件时 的 context
     * @param filePath 保存文件时 的 全路径
     */
    public static void refreshVideo(Context context, final String filePath) {
        // On Android 10 and later the file is first copied into the Movies collection and a scan
        // broadcast is sent for the new Uri; the scanner connection below runs on every version.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = insertFileIntoMediaStore(context, new File(filePath).getName(), filePath);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        // Only one connection exists at a time; a call made while an earlier connection is still
        // open skips this block and does not start a scan of its own path.
        if (mScanner == null) {
            MediaScannerConnection.MediaScannerConnectionClient client = new MediaScannerConnection.MediaScannerConnectionClient() {
                public void onMediaScannerConnected() {
                    // Guards against the connect callback arriving after onScanCompleted has
                    // already cleared the shared connection.
                    if (mScanner == null)
                        return;
                    mScanner.scanFile(filePath, VIDEO_TYPE);//通过后面 可以指定文件类型
                }

                public void onScanCompleted(String path, Uri uri) {
                    // Only the scan of this call's own path closes the connection, so unrelated
                    // completion callbacks leave it open.
                    if (path.equals(filePath)) {// 判断时候完成，并且判断是指定的文件，否则内存泄露
                        //断开
                        mScanner.disconnect();
                        mScanner = null;
                    }
                }
            };
            MediaScannerConnection conn = new MediaScannerConnection(context, client);
            try {
                //启动扫描
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stored after connect is requested; the connect callback reads mScanner to start the
            // scan.
            mScanner = conn;
        }
    }

    private static Uri insertFileIntoMediaStore(Context context, String filename, String filePath) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        // Both the display name and the description are set to the bare file name; the MIME type
        // is fixed to video/mp4 whatever the file holds.
        contentValues.put(MediaStore.Video.Media.DISPLAY_NAME, filename);
        contentValues.put(MediaStore.Video.Media.DESCRIPTION, filename);
        contentValues.put(MediaStore.Video.Media.MIME_TYPE, VIDEO_TYPE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/");
        }

        Uri external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Uri insertUri = resolver.insert(external, contentValues);
        // May receive a null Uri if the insert failed, in which case saveFile returns at once and
        // that null is also returned to refreshVideo.
        saveFile(insertUri, resolver, filePath);
        return insertUri;
    }

    /**
     * 刷新图库
     *
     * @param context 上下文
     * @param path    图片地址
     */
    public static void refreshMedia(Context context, String path) {
        // Null or empty paths are ignored. A null MIME type lets the scanner judge the type from
        // the file extension, and each completed scan is followed by a scan-file broadcast for the
        // returned Uri.
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String[] filePaths = new String[]{path};
        MediaScannerConnection.scanFile(context, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {  // 类型为 null 意思为 按文件的扩展名来匹配
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Intent refresh = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                refresh.setData(uri);
                context.sendBroadcast(refresh);
            }
        });
    }
/*-------------------------- file 处理部分 -------------------------------*/

    /**
     * 加载本地图片
     * LoadingLocalPicture
     *
     * @param url
     * @return
     */
    public static Bitmap getFileToBitmap(String url) {
        Bitmap bm = null;
        try {
            // decodeFile yields null for a missing or undecodable file; any exception also ends in
            // null, so callers must check for it.
            bm = BitmapFactory.decodeFile(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bm;
    }

    /**
     * 删除文件 包括文件夹
     *
     * @param path
     */
    public static void deleteFile(String path) {
        // An hour of 0 means deleting without any age check.
        deleteFile(path, 0);
    }

    /**
     * 删除hour小时之前的文件  包括文件夹
     *
     * @param path  文件路径
     * @param hour
     */
    public static void deleteFile(String path, int hour) {
        // A null path does nothing; otherwise it defers to the File overload.
        if (path == null) {
            return;
        }
        File file = new File(path);
        deleteFile(file, hour);
    }


    /**
     * 删除文件 包括文件夹
     *
     * @param file
     */
    public static void deleteFile(File file) {
        deleteFile(file, 0);
    }

    /**
     * 删除hour小时之前的文件  包括文件夹
     *
     * @param file 文件 / 文件夹
     * @param hour 前N小时
     */
    public static void deleteFile(File file, int hour) {
        if (file == null) {
            return;
        }
        try {
            // Anything that is neither a file nor a directory, including a path that does not
            // exist, returns at once; a directory's children are handled recursively before the
            // directory itself.
            if (!file.isFile()) {
                if (!file.isDirectory()) {
                    return;
                }
                File[] listFiles = file.listFiles();
                if (listFiles == null) {
                    return;
                }
                for (File f : listFiles) {
                    deleteFile(f, hour);
                }
            }
            // 文件本身 或 已处理完内容的文件夹
            if (hour == 0) {
                file.delete();
            } else {
                // The 60L keeps the product in long arithmetic; for example hour 24 gives
                // 86,400,000 ms, and only entries last modified longer ago than that are removed.
                long delTime = 60L * 60 * 1000 * hour;
                long cTime = System.currentTimeMillis();// 当前时间
                long lastTime = file.lastModified(); // 最后修改时间
                long mTime = cTime - lastTime; //修改时间 到现在 经过时间
                if (mTime > delTime) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制文件
     *
     * @param DiskFilePath 源文件路径 sdcard 那个文件  /sdcard/xxx.txt
     * @param DataFilePath 目的文件路径 data 那个文件 /data/xxx.txt
     */
    public static void copyFile(String DiskFilePath, String DataFilePath) {
        // Both streams are closed by the try block, and failures to open or copy are only printed.
        try (InputStream myInput = new FileInputStream(DiskFilePath);
             OutputStream myOutput = new FileOutputStream(DataFilePath)) {
            copyFile(myInput, myOutput);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制读到的输入文件到 输出流
     *
     * @param myInput  输入
     * @param myOutput 输出
     */
    public static void copyFile(InputStream myInput, OutputStream myOutput) {
        // Copies in 10 KiB chunks until read returns no bytes; the caller owns both streams, which
        // stay open afterwards.
        byte[] buffer = new byte[10 * 1024];
        int length;
        try {
            while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
            myOutput.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 清除缓存 缓存文件一定是 下面的一个文件夹里面的文件
     */
    public static void clearCache() {
        // Removes everything under the app root that has not been modified for more than 24 hours.
        deleteFile(new File(getAppRootPath(null)), 24);
    }

    /**
     * 清除缓存 缓存文件一定是 下面的一个文件夹里面的文件 此方法不能清自定义文件名
     *
     * @param hour
     */
    public static void clearCache(int hour) {
        try {
            deleteFile(new File(getPicturePath(true)), hour);
            // The private picture folder keeps files ten times longer, so hour 2 clears other
            // folders at 2 hours but this one only at 20.
            deleteFile(new File(getPicturePath(false)), hour * 10);
            deleteFile(new File(getVideoPath(false)), hour);
            deleteFile(new File(getVideoPath(true)), hour);
            deleteFile(new File(getAppRootPath("/log")), hour);
            deleteFile(new File(getAppRootPath("/palyback")), hour);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算某个文件的 文件长度 传文件夹的话 会计算 文件夹内所有文件的长度
     *
     * @param file
     * @return
     */
    public static long getFileLength(File file) {

        // Sums the sizes of regular files recursively; a path that is neither a file nor a
        // readable directory adds 0.
        long length = 0;
        if (file.isFile()) {
            length += file.length();
        } else if (file.isDirectory()) {
            File[] listFiles = file.listFiles(); // 遍历这个文件夹的所有文件
            if (listFiles != null) {
                for (File f : listFiles) {
                    length += getFileLength(f);
                }
            }
        }
        return length;
    }

    /**
     * 获取自己内存的缓存大小 转为 适当的单位 B K M G
     *
     * @return
     */
    public static String getCacheSize() {
        // Measures the whole app root tree, so it covers every subfolder clearCache(int) works on.
        return byte2FitMemorySize(getFileLength(new File(getAppRootPath(null))));
    }

    /**
     * 将字节转成  K M G
     *
     * @param byteNum
     * @return
     */
    private static String byte2FitMemorySize(long byteNum) {
        // Negative counts give "0kb"; otherwise the largest 1024-based unit under which the value
        // fits is used with two decimals, so 1536 becomes "1.50KB" and 3,221,225,472 becomes
        // "3.00GB", using the default locale's decimal separator.
        if (byteNum < 0) {
            return "0kb";
        } else if (byteNum < 1024) {
            return String.format(Locale.getDefault(), "%.2fB", (double) byteNum);
        } else if (byteNum < 1048576) {
            return String.format(Locale.getDefault(), "%.2fKB", (double) byteNum / 1024);
        } else if (byteNum < 1073741824) {
            return String.format(Locale.getDefault(), "%.2fMB", (double)
                    byteNum / 1048576);
        } else {
            return String.format(Locale.getDefault(), "%.2fGB", (double)
                    byteNum / 1073741824);
        }
    }

    /**
     * @param path 路径 全路径
     * @param mypxels 位图数组
     * @param w 位图宽
     * @param h 位图高
     * @param qualityLevel 图片显示等级 值为0 到 100 ，数值越小越模糊、画质越差 大于 30 基本看不出差别
     * @return
     */
    public static boolean viewCaptureClick(String path, int[] mypxels, int w, int h, int qualityLevel) {
        BufferedOutputStream bos = null;
        try {
            // mypxels must hold at least w*h values; otherwise createMyBitmap catches the
            // exception, returns null and this method returns false without writing anything.
            Bitmap mbitmap = createMyBitmap(mypxels, w, h); //对于mbitmap的回收
             if (null != mbitmap) {
                 File file_path = new File(path);
                 bos = new BufferedOutputStream(new FileOutputStream(file_path));
                 mbitmap.compress(Bitmap.CompressFormat.JPEG, qualityLevel, bos);
                 bos.flush();
                 bos.close();
                 // The temporary bitmap is recycled only on success; on an exception only the
                 // stream is closed here.
                 mbitmap.recycle();
                 return true;
             }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 根据参数创建 Bitmap
     *
     * @param mypxels
     * @param w
     * @param h
     * @return
     */
    public static Bitmap createMyBitmap(int[] mypxels, int w, int h) {
        try {
            // Reads the pixels from offset 0 with a row stride of w, so the array is taken as
            // tightly packed rows of width w.
            return Bitmap.createBitmap(mypxels, 0, w, w, h, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
           return null;
        }
    }

    /**********************************************  复制部分   ***************************************/
    /**
     * 复制字符至粘贴板
     *
     * @param context
     * @param content
     */
    public static void copyStringClipboard(Context context, String labelStr, String content) {
        // Does nothing if the context, label or content is null.
        if (content != null && context != null && labelStr != null) {
            ClipboardManager cb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText(labelStr, content);
            cb.setPrimaryClip(mClipData);
        }
    }

    /**
     * 获取文件大小
     *
     * @param M 单位
     * @return 1024基 以M/G/T/P知道
     */
    public static String getStorageNice_B(long M) {
        if (M < 1024 * 1024 * 1024) {
            // Multiplying by 10 before the integer divisions and dividing by 10.0f at the end
            // keeps one truncated decimal: 1,572,864 gives 15,728,640, then 15,360, then 15, and
            // finally "1.5MB".
            return M * 10 / 1024 / 1024 / 10.0f + "MB";
        } else {
            return M * 10 / 1024 / 1024 / 1024 / 10.0f + "GB";
        }
    }

    /**
     * 获取文件大小
     *
     * @param M 单位
     * @return 1024基 以M/G/T/P知道
     */
    public static String getStorageNice_M(long M) {
        // M is read as a count already in the first unit; the same times-ten trick keeps one
        // decimal, so 1536 gives 15,360 / 1024 = 15, shown as "1.5" plus the next unit label.
        if (M < 1024) {
            return M + "M";
        } else if (M < 1024 * 1024) {
            return M * 10 / 1024 / 10.0f + "GB";
        } else if (M < 1024 * 1024 * 1024) {
            return M * 10 / 1024 / 1024 / 10.0f + "TB";
        } else {
            return M * 10 / 1024 / 1024 / 1024 / 10.0f + "PB";
        }
    }

    /**
     * 将文件中的数据
     *
     * @param insertUri
     * @param contentResolver
     * @param filePath
     */
    private static void saveFile(Uri insertUri, ContentResolver contentResolver, String filePath) {
        // Silently stops if the insert produced no Uri, the resolver gives no stream, or the
        // source file is missing; in the last case the media store row stays empty.
        if (null == insertUri) {
            return;
        }
        InputStream inputStream = null;
        OutputStream os = null;
        try {
            os = contentResolver.openOutputStream(insertUri);
            if (null == os) {
                return;
            }
            File file = new File(filePath);
            if (!file.exists()) {
                return;
            }
            inputStream = new FileInputStream(file);
            // Copies in 1 KiB chunks until end of stream; the finally block closes the input and
            // flushes and closes the output even after an error.
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, byteCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (null != inputStream) {
                    inputStream.close();
                }
                if (null != os) {
                    os.flush();
                    os.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 分享文件
     *
     * @param context  内容
     * @param OpenPath 本地文件路径
     * @param format   文件格式例如 媒体文件传入 VIDEO_TYPE / VIDEOS_TYPE / IMAGE_TYPE
     */
    public static boolean shareFile(Context context, String OpenPath, String format) {
        File file = new File(OpenPath);
        // Returns false without starting anything when the file does not exist.
        if (file.exists()) {
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.putExtra(Intent.EXTRA_STREAM,
                    android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                            FileProvider.getUriForFile(context, "com.jalvivia.guangyi.fileProvider", file) : Uri.fromFile(file));
            share_intent.setType(format);
            // The chooser is titled with the text_share string; the context needs to be able to
            // start an activity, so an Activity context is the usual choice.
            context.startActivity(Intent.createChooser(share_intent, context.getString(R.string.text_share)));
            return true;
        }
        return false;
    }
}
