/*
 * Exercises the SDK's plugin download module on a local file server. Each test registers bytes on
 * the server and builds a task info with the Url, Path and Name keys. It then calls download,
 * pause or installApk on the shared instance and checks two things: the messages the game receives
 * through GameHarness, and the files left on external storage. setUp prepares the server, the
 * payload, the download engine's provider, the game screen and free space, in that order; tearDown
 * destroys the screen before stopping the server.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.module.TPFPluginDownload;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import stubs.server.FileServer;

/** Download (md5 check, retries, TaskMicro), pause and installApk through TPFPluginDownload. */
@RunWith(RobolectricTestRunner.class)
public class PluginDownloadTest {

    /**
     * Local HTTP server that each test adds its files to; requests(path) counts the hits on a
     * path, which shows that rejected tasks never reach the network and how many tries a failing
     * download makes.
     */
    private final FileServer server = new FileServer();
    /**
     * A 300 KB payload (307200 bytes), large enough that pauseCancelsTheTaskNamedByTaskTag can
     * cancel the download before the file is complete.
     */
    private final byte[] data = new byte[300 * 1024];
    private ActivityController<JsxActivity> game;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The fixed seed 7 gives the same payload on every run, so md5 values and byte comparisons
        // repeat exactly.
        new Random(7).nextBytes(data);
        // Android starts the manifest's providers with the process, Robolectric on first use
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.valrono.jsx.com.liulishuo.okdownload").close();
        // A new game screen for each test; tearDown takes it through to destroy, so no screen
        // carries over.
        game = GameHarness.startGame();
        // Target folder for downloads; setUp does not create it, and
        // installApkOpensFileThroughFileProviderOnlyWhenItExists relies on that for its first,
        // failing call.
        dir = new File(Environment.getExternalStorageDirectory(), "dl");
        // free space on the storage (Robolectric's StatFs reports none), which okdownload checks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
        server.stop();
    }

    /**
     * Builds the smallest task, holding only the three keys a download needs;
     * missingUrlPathOrNameGives37 passes null or an empty string for one of them.
     */
    private static TPFSdkInfo task(String url, String path, String name) {
        TPFSdkInfo info = new TPFSdkInfo();
        info.put("Url", url);
        info.put("Path", path);
        info.put("Name", name);
        return info;
    }

    /**
     * Returns the digest as 32 lowercase hex digits: signum 1 makes BigInteger read the bytes as
     * unsigned, and %032x pads with zeros, so a digest starting with byte 0x0a keeps its leading
     * "0".
     */
    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void downloadsFileWithMatchingMd5AndReportsResult() throws Exception {
        String url = server.addFile("/res/patch.bin", data);
        TPFSdkInfo info = task(url, dir.getPath(), "patch.bin");
        // The expected md5 is sent in upper case while md5() gives lower case, so a passing result
        // shows that the comparison ignores case.
        info.put("Md5", md5(data).toUpperCase());
        // download returns true once the task is accepted; the result arrives later, as a message
        // to the game.
        assertTrue(TPFPluginDownload.getInstance().download(info));

        // The test expects code 0 with msg onDownloadResult and the task's Url echoed in data.
        JSONObject result = GameHarness.awaitResult(0, 37, 38);
        assertEquals(0, result.getInt("code"));
        assertEquals("onDownloadResult", result.getString("msg"));
        assertEquals(url, result.getJSONObject("data").getString("Url"));
        // The progress message (code 36) reports Length as the full payload size, "307200".
        JSONObject progress = GameHarness.awaitResult(36);
        assertEquals("onDownloadProgress", progress.getString("msg"));
        assertEquals(String.valueOf(data.length), progress.getJSONObject("data").getString("Length"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "patch.bin").toPath()));
    }

    @Test
    public void wrongMd5Gives38AndDeletesFileThroughExCallback() throws Exception {
        String url = server.addFile("/res/bad.bin", data);
        TPFSdkInfo info = task(url, dir.getPath(), "bad.bin");
        // The md5 of the one-byte array {1} cannot match the 300 KB payload.
        info.put("Md5", md5(new byte[]{1}));
        // With Task_Type TaskMicro the test expects the result under onDownloadResultEx, carrying
        // an extra field.
        info.put("Task_Type", "TaskMicro");
        TPFPluginDownload.getInstance().download(info);

        JSONObject result = GameHarness.awaitResult(0, 37, 38);
        assertEquals(38, result.getInt("code"));
        assertEquals("onDownloadResultEx", result.getString("msg"));
        assertTrue(result.has("extra"));
        assertFalse(new File(dir, "bad.bin").exists());
    }

    @Test
    public void missingUrlPathOrNameGives37() throws Exception {
        String url = server.addFile("/res/a.bin", data);
        // Each task lacks one required field: a null Url, an empty Path, a null Name.
        TPFSdkInfo[] bad = {task(null, dir.getPath(), "a.bin"), task(url, "", "a.bin"), task(url, dir.getPath(), null)};
        for (TPFSdkInfo info : bad) {
            TPFPluginDownload.getInstance().download(info);
        }
        // Exactly one message for each rejected task, each with code 37.
        assertEquals(3, GameHarness.messages().size());
        for (JSONObject m : GameHarness.messages()) {
            assertEquals(37, m.getInt("code"));
        }
        // No request was made, so the tasks were rejected before any download started.
        assertEquals(0, server.requests("/res/a.bin"));
    }

    /**
     * Clears earlier messages so that awaitResult sees only this task's result. RetryInterval "0"
     * makes the retries follow at once. Returns the number of requests the failing server
     * received.
     */
    private int requestsOfFailingDownload(String path, String retryNum) throws Exception {
        UnityPlayer.sentMessages.clear();
        String url = server.addFile(path, data);
        server.setFailing(path, true);
        TPFSdkInfo info = task(url, dir.getPath(), "down.bin");
        info.put("RetryNum", retryNum);
        info.put("RetryInterval", "0");
        TPFPluginDownload.getInstance().download(info);
        JSONObject result = GameHarness.awaitResult(0, 37, 38);
        assertEquals(37, result.getInt("code"));
        assertEquals(url, result.getJSONObject("data").getString("Url"));
        return server.requests(path);
    }

    @Test
    public void failingUrlIsTriedAgainRetryNumTimesThenGives37() throws Exception {
        // One try may cost more than one HTTP request, so the count for RetryNum "0" serves as the
        // unit; RetryNum "2" means the first try plus two retries, so three times that count.
        int oneTry = requestsOfFailingDownload("/res/once.bin", "0");
        assertEquals(3 * oneTry, requestsOfFailingDownload("/res/thrice.bin", "2"));
    }

    @Test
    public void pauseCancelsTheTaskNamedByTaskTag() throws Exception {
        String url = server.addFile("/res/big.bin", data);
        TPFPluginDownload.getInstance().download(task(url, dir.getPath(), "big.bin"));
        TPFSdkInfo pause = new TPFSdkInfo();
        // Task_Tag names the task to pause by the Url it was started with.
        pause.put("Task_Tag", url);
        assertTrue(TPFPluginDownload.getInstance().pause(pause));

        // Leaves time for anything the cancelled download still sends; idle then runs the queued
        // main-thread work, so those messages show up in messages().
        Thread.sleep(500);
        GameHarness.idle();
        // Only progress messages (36) may have arrived; any result code fails the test.
        for (JSONObject m : GameHarness.messages()) {
            assertEquals(36, m.getInt("code"));
        }
        // length() is 0 for a missing file, so this passes both when the file is partial and when
        // it was never written.
        assertTrue(new File(dir, "big.bin").length() < data.length);
        // the cancelled task is forgotten: a second pause finds nothing
        assertFalse(TPFPluginDownload.getInstance().pause(pause));
    }

    @Test
    public void downloadOutlastingTheGameScreenStillReportsItsResult() throws Exception {
        String url = server.addFile("/res/late.bin", data);
        TPFPluginDownload.getInstance().download(task(url, dir.getPath(), "late.bin"));
        // Destroys the game screen mid-download and starts a new one; the test expects the result
        // with code 0 to arrive anyway.
        game.pause().stop().destroy();
        game = GameHarness.startGame();
        assertEquals(0, GameHarness.awaitResult(0, 37, 38).getInt("code"));
    }

    @Test
    public void installApkOpensFileThroughFileProviderOnlyWhenItExists() throws Exception {
        File apk = new File(dir, "game.apk");
        TPFSdkInfo info = new TPFSdkInfo();
        info.put("Path", apk.getPath());
        // Nothing exists at the path yet, so installApk returns false and starts no activity.
        assertFalse(TPFPluginDownload.getInstance().installApk(info));
        assertNull(shadowOf(game.get()).getNextStartedActivity());

        dir.mkdirs();
        Files.write(apk.toPath(), data);
        assertTrue(TPFPluginDownload.getInstance().installApk(info));
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        Uri uri = intent.getData();
        // The apk is passed as a content URI from the app's file provider rather than as a file
        // path, and the read-permission flag lets the receiving app open it.
        assertEquals("content", uri.getScheme());
        assertEquals("com.valrono.jsx.fileprovider", uri.getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
