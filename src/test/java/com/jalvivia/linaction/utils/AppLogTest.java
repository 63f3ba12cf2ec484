/*
 * Checks that AppLog, with debug on and external storage mounted, writes each record as "Debug|",
 * its head line and then the message into a logcat file under getLogcatPath; tearDown resets the
 * static flag and stream so other tests start clean.
 */
package com.jalvivia.linaction.utils;

import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

    @After
    public void tearDown() {
        AppLog.readDebug = false;
        AppLog.fos = null;
    }

    @Test
    public void writesDebugRecordWithCallerToTheLogcatFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppLog.readDebug = true;
        AppLog.log("camera woke");
        String head = AppLog.logHead.get(AppLog.logHead.size() - 1);
        String text = new String(Files.readAllBytes(new File(AppLog.LogcatFilePath).toPath()));
        assertTrue(text, text.startsWith("Debug|" + head + "\ncamera woke\n"));
        assertTrue(AppLog.LogcatFilePath.startsWith(AppLog.getLogcatPath()));
    }
}
