/*
 * Exercises two log singletons. LogFileManager writes category log files under a folder and zips
 * that folder; LogStatisticsManager posts P2P statistics to the HTTP host named by the system
 * property xm.log.host. tearDown nulls both instance fields and clears that property, so every
 * test builds fresh managers.
 */
package com.xm.xm_log_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class LogLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;

    @After
    public void tearDown() {
        // Nulling instance makes the next get() or getInstance() build a new manager, so one
        // test's setLog(true) does not carry over into the next.
        LogFileManager.instance = null;
        LogStatisticsManager.instance = null;
        System.clearProperty("xm.log.host");
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void writesCategoryLogAndZipsTheFolder() throws Exception {
        LogFileManager logs = LogFileManager.get();
        File dir = tmp.newFolder("logs");
        logs.setLog_dir(dir.getPath());
        logs.putMqttLog("not yet");
        // While logging is off, writes are dropped and not even the category folder is created.
        assertFalse(new File(dir, "mqtt").exists());

        logs.setLog(true);
        logs.putMqttLog("connect ok");
        File[] files = new File(dir, "mqtt").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith("_1.txt"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath())).contains("connect ok\n"));

        // the zip lies beside the folder it packs
        assertEquals(new File(tmp.getRoot(), "logs.zip").getPath(), logs.toZip());
        try (ZipFile zip = new ZipFile(logs.toZip())) {
            assertEquals(1, zip.size());
            assertTrue(zip.getEntry("mqtt/" + files[0].getName()) != null);
        }
    }

    @Test
    public void uploadsP2PStatisticsOnceWhileValid() throws Exception {
        List<String> posts = Collections.synchronizedList(new ArrayList<>());
        // Port 0 binds a free port. The handler records each request's URI and body, then answers
        // 200 with no body (-1).
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            posts.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        System.setProperty("xm.log.host", "http://127.0.0.1:" + server.getAddress().getPort());

        LogStatisticsManager stats = LogStatisticsManager.getInstance();
        // No P2P info exists while statistics are off.
        assertNull(stats.getLogP2PInfo());
        stats.closeP2PInfo(1); // disabled: nothing

        stats.setLog(true);
        stats.getLogP2PInfo().getTest().setValid(true);
        stats.getLogP2PInfo().getP2p().setP2p_platform("PPCS");
        stats.closeP2PInfo(1);
        // The second close must not post again.
        stats.closeP2PInfo(2);
        long end = System.currentTimeMillis() + 5000;
        while (posts.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra 200 ms gives a second post time to show up before the count is checked.
        Thread.sleep(200);
        assertEquals(1, posts.size());
        assertTrue(posts.get(0), posts.get(0).startsWith("/v1/log/EventP2P {"));
        assertTrue(posts.get(0).contains("\"p2p_platform\":\"PPCS\""));
    }
}
