/*
 * Robolectric tests of the shared utilities: the dialogs, toast throttling, app file paths with
 * saving, copying and sharing, date helpers, Glide loading, account storage, the app bridge, MD5,
 * the bitmap cache and memory logging. Most helpers are singletons or static holders that need
 * init(app) or MMKV.initialize before use, so each test initialises what it touches. Tests that
 * change static state, such as AppLog's flag and stream, put it back in a finally block.
 */
package com.jalvivia.linaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvivia.linaction.dialog.LoadingDialog;
import com.jalvivia.linaction.dialog.ProductDialog;
import com.jalvivia.linaction.inteface.AppBridgeListener;
import com.jalvivia.linaction.utils.AccountManager;
import com.jalvivia.linaction.utils.AppBridge;
import com.jalvivia.linaction.utils.AppFileUtil;
import com.jalvivia.linaction.utils.AppLog;
import com.jalvivia.linaction.utils.BitmapNativeManager;
import com.jalvivia.linaction.utils.DateUtlis;
import com.jalvivia.linaction.utils.GlideUtils;
import com.jalvivia.linaction.utils.LibSpUtils;
import com.jalvivia.linaction.utils.MD5Utils;
import com.jalvivia.linaction.utils.MMKVUtils;
import com.jalvivia.linaction.utils.MemoryManager;
import com.jalvivia.linaction.utils.ToastUtils;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LinactionTest {
    /**
     * The Robolectric application, used as the context for the helpers under test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadingAndTipsDialogsShowTheirTextAndReportTheButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // LoadingDialog is a static singleton; instance() reads back the dialog that showDialog
        // opened.
        LoadingDialog.showDialog(activity, "Saving");
        assertTrue(LoadingDialog.instance().isShowing());
        TextView loading = LoadingDialog.instance().getDialog().findViewById(R.id.tv_loading);
        assertEquals("Saving", loading.getText().toString());
        LoadingDialog.dismissDialog();
        assertFalse(LoadingDialog.instance().isShowing());

        int[] pressed = {-1};
        // Two buttons; the test expects their views to take ids counting up from R.id.tv_id1, so
        // "Retry" is tv_id1 + 1, drawn in the error colour.
        ProductDialog dialog = new ProductDialog.Build().buttons(new String[]{"Cancel", "Retry"})
                .msg("Connection timed out").build(activity);
        dialog.setProductDialogListener(id -> pressed[0] = id);
        dialog.show();
        TextView retry = dialog.findViewById(R.id.tv_id1 + 1);
        assertEquals("Retry", retry.getText().toString());
        assertEquals(activity.getColor(R.color.color_text_error), retry.getCurrentTextColor());
        // No tips text was given, so the tips view is expected to be gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_tips).getVisibility());
        assertEquals("Connection timed out", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        retry.performClick();
        // The listener receives the button's index, 1 for the second button.
        assertEquals(1, pressed[0]);
    }

    @Test
    public void toastShowsTextAndDropsRepeatsWithinASecond() throws Exception {
        // The toast helper needs the application context before it can show anything.
        ToastUtils.init(app);
        ToastUtils.showToast("Saved");
        // A second toast within one second is dropped, so the count stays at 1 and the text is
        // still "Saved".
        ToastUtils.showToast("Again");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Saved", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Just over one second, so the next toast falls outside the repeat window.
        Thread.sleep(1001);
        ToastUtils.showToast("Again");
        assertEquals("Again", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }

    @Test
    public void appFilesGoUnderTheAppRootAndVideosReachTheGallery() throws Exception {
        AppFileUtil.init(app);
        // The picture folder is expected to sit in the app's external files directory; the preview
        // path adds the serial number and ".jpg", so "sn1" gives ".../sn1.jpg".
        String pictures = AppFileUtil.getPicturePath(false);
        assertEquals(new File(app.getExternalFilesDir("/xm_demo/.Picture").getPath()), new File(pictures));
        assertEquals(pictures + "/sn1.jpg", AppFileUtil.getPicturePreviewPathForSn(false, "sn1"));

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        String path = AppFileUtil.saveBitmap(app, bitmap, "shot.jpg", false);
        byte[] jpeg = Files.readAllBytes(new File(path).toPath());
        // The first two bytes are the JPEG start-of-image marker, so the bitmap was written as
        // JPEG.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        File video = new File(AppFileUtil.getVideoPath(false), "clip.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // refreshVideo is expected both to insert a MediaStore row named after the file and to
        // broadcast a media scanner intent.
        AppFileUtil.refreshVideo(app, video.getPath());
        assertEquals("clip.mp4", shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Video.Media.DISPLAY_NAME));
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    }

    @Test
    public void copyingAFileByPathLeavesNeitherFileOpen() throws Exception {
        File from = new File(app.getCacheDir(), "from.bin");
        File to = new File(app.getCacheDir(), "to.bin");
        Files.write(from.toPath(), new byte[]{1, 2, 3});
        AppFileUtil.copyFile(from.getPath(), to.getPath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(to.toPath()));
        List<String> open = new ArrayList<>();
        // On Linux each entry in /proc/self/fd is a link to a file the process has open; a link
        // still pointing at either file would mean a stream was left open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                open.add(Files.readSymbolicLink(fd.toPath()).toString());
            } catch (IOException closed) {
            }
        }
        // Canonical paths, because the links resolve to real paths.
        assertFalse(open.contains(from.getCanonicalPath()));
        assertFalse(open.contains(to.getCanonicalPath()));
    }

    @Test
    public void sharingASavedFileOpensTheShareSheetWithItsContentUri() throws Exception {
        AppFileUtil.init(app);
        File video = new File(AppFileUtil.getVideoPath(false), "share.mp4");
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // For an existing file the helper returns true and starts a chooser that wraps a send
        // intent carrying a content URI and the given type.
        assertTrue(AppFileUtil.shareFile(activity, video.getPath(), "video/mp4"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.jalvivia.guangyi.fileProvider", uri.getAuthority());
        assertEquals("video/mp4", share.getType());

        // For a missing file it returns false and starts nothing.
        assertFalse(AppFileUtil.shareFile(activity, new File(video.getParent(), "gone.mp4").getPath(), "video/mp4"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dateHelpersNameMonthsAndFormatToday() {
        // Month 3 and day 5 give "Mar 5"; the month list is zero-based, so index 11 is December.
        assertEquals("Mar 5", DateUtlis.getCurrentMonth(app, 3, 5));
        assertEquals("December", DateUtlis.getMonthItems(app).get(11));
        assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), DateUtlis.getCurrentTimeYMD());
        // Month numbers here start at 1, and 2024 is a leap year, so February has 29 days.
        assertEquals(29, DateUtlis.getMonthLastDay(2024, 2));
    }

    @Test
    public void glideLoadsAFileIntoAnImageViewThroughGrayscale() throws Exception {
        File png = new File(app.getCacheDir(), "red.png");
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GlideUtils.init(app);
        ImageView imageView = new ImageView(app);
        // Laying out the view gives it a 16x16 size, so Glide has a target size without a layout
        // pass.
        imageView.layout(0, 0, 16, 16);
        GlideUtils.loadBlackImage(png.getPath(), imageView);
        // the placeholder shows first; the loaded image is the 16 px one
        for (int i = 0; i < 100 && !(imageView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) imageView.getDrawable()).getBitmap().getWidth() == 16); i++) {
            // Waits up to 100 times 50 ms, about 5 s, idling the main looper so Glide's result
            // reaches the view.
            Thread.sleep(50);
            idle();
        }
        // Robolectric's legacy graphics record the grayscale paint's filter in the bitmap's description
        Bitmap shown = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        assertTrue(shadowOf(shown).getDescription().contains("with ColorMatrixColorFilter"));
    }

    @Test
    public void accountsKeepTheLastFiveNewestFirstAcrossRestarts() {
        // MMKV must be initialised before AccountManager or MMKVUtils use it.
        MMKV.initialize(app);
        // The counts below assume the list holds only the accounts this test adds.
        AccountManager.get().gc();
        for (int i = 0; i < 6; i++) {
            AccountManager.get().add(new AccountManager.AccountData(86, "cn", "China", "a" + i, "p"));
        }
        // Adds "a3" again with a new password.
        AccountManager.get().add(new AccountManager.AccountData(86, "cn", "China", "a3", "new"));
        AccountManager.get().gc();
        // After a0 to a5 the five newest are a5, a4, a3, a2, a1 and a0 is gone; re-adding a3 moves
        // it to the front, giving a3(new), a5, a4, a2, a1.
        assertEquals(5, AccountManager.get().getSize());
        assertEquals("new", AccountManager.get().getAccountList().get(0).password);
        assertEquals("a5", AccountManager.get().getAccountList().get(1).account);
        assertNull(AccountManager.get().getAccount("a0"));

        LibSpUtils.saveSendCodeTime();
        // The send time is expected under key_send_code_time in the "USER_INFO" preferences.
        assertTrue(app.getSharedPreferences("USER_INFO", Context.MODE_PRIVATE).getLong("key_send_code_time", 0) > 0);
        // The device store is expected to be per user id: "k" written for u1 is absent under u2
        // and is back under u1.
        MMKVUtils.setUser_id("u1");
        MMKVUtils.getAppDevice().putString("k", "v1");
        MMKVUtils.setUser_id("u2");
        assertNull(MMKVUtils.getAppDevice().decodeString("k"));
        MMKVUtils.setUser_id("u1");
        assertEquals("v1", MMKVUtils.getAppDevice().decodeString("k"));
    }

    @Test
    public void bridgeHandsCallsToTheHostListener() {
        // host[0] receives the code MD5 and host[1] the version.
        String[] host = new String[2];
        // AppBridge is expected to hand each call to the listener given to init and return its
        // answer.
        AppBridge.getInstance().init(new AppBridgeListener() {
            public void onLoginSucceed(int id, String account, String password) { }
            public void onLoginOut() { }
            public String getToken() { return "token1"; }
            public void setHost(String codeMd5, String version) { host[0] = codeMd5; host[1] = version; }
            public void onWebViewCallback(int id, Map<String, Object> data) { }
            public void onNotificationToLive(String data) { }
            public boolean checkHttpResult(Object obj) { return "ok".equals(obj); }
        });
        assertEquals("token1", AppBridge.getInstance().getToken());
        AppBridge.getInstance().setHost("md5", "1.2");
        assertEquals("1.2", host[1]);
        assertTrue(AppBridge.getInstance().checkHttpResult("ok"));
    }

    @Test
    public void md5GivesTheFullAndTheMiddleDigest() {
        // The 32-character MD5 hex of "abc"; the short form is characters 8 to 23 of it.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.getMD5Value32("abc"));
        assertEquals("3cd24fb0d6963f7d", MD5Utils.getMD5Value("abc"));
    }

    @Test
    public void bitmapCacheEvictsTheLeastUsedWhenFull() {
        BitmapNativeManager cache = new BitmapNativeManager();
        // Fills the cache with 20 one-pixel bitmaps, b0 to b19.
        for (int i = 0; i < 20; i++) {
            cache.addBitmapCache("b" + i, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }
        // Reading b0 makes it recently used, so adding b20 is expected to evict b1, now the least
        // used.
        cache.getBitmapCache("b0");
        cache.addBitmapCache("b20", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        assertTrue(cache.isContainKey("b0"));
        assertFalse(cache.isContainKey("b1"));
        assertTrue(cache.isContainKey("b20"));
    }

    @Test
    public void memoryInfoGoesToTheLog() {
        // The memory helper needs the application context before it can read memory figures.
        MemoryManager.getInstance().init(app);
        // Turns on AppLog's debug recording for this call only; the finally block turns it off and
        // clears the stream so other tests start clean.
        AppLog.readDebug = true;
        try {
            MemoryManager.getInstance().logMemoryInfo();
        } finally {
            AppLog.readDebug = false;
            AppLog.fos = null;
        }
        // Expects maxMemory three entries from the end and freeMemory last, with one entry between
        // them.
        int n = AppLog.logDescription.size();
        assertTrue(AppLog.logDescription.get(n - 3).startsWith("--->>>maxMemory= "));
        assertTrue(AppLog.logDescription.get(n - 1).startsWith("--->>>freeMemory= "));
    }
}
