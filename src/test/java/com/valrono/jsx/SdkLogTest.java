/*
 * Runs the SDK's file logging against a local proxy and object-storage server, covering the
 * settings answer (4025) and the upload report (4028). setUp rebuilds the logging state for every
 * test: it clears the Logger singleton, drains the log thread, re-initialises LogToFileSaver on an
 * empty tpfLogs directory, and writes an env file so the SDK talks to the local proxy. Most tests
 * then start the game, wait for the proxy's 4025 answer to show up in the log files, and check
 * three things: file contents, the files the proxy saw reported, and the objects in the bucket.
 * The helpers plant dated log files, read all files as one text, and poll with a deadline.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.log.Logger;
import com.telvonix.sdk.log.save.LogThreadPoolManager;
import com.telvonix.sdk.log.save.LogToFileSaver;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.OssServer;
import stubs.server.ProxyServer;

/** SDK log to file, log settings (4025), upload to object storage and report (4028). */
@RunWith(RobolectricTestRunner.class)
public class SdkLogTest {

    /**
     * One hour in milliseconds, used to date planted files and upload windows; for example, 8 * 24
     * * HOUR puts a file eight days back.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Tests wait for this entry so that the 4025 settings answer has arrived before they log
     * anything or check the results.
     */
    private static final String CONFIG_DONE = "|D|TPF_ProxyReq|msgId 4025 code:200";

    /**
     * Both servers are created for each test instance, started in setUp and stopped in tearDown.
     */
    private final ProxyServer proxy = new ProxyServer();
    private final OssServer oss = new OssServer();
    private ActivityController<JsxActivity> game;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Gives the data directory block counts under Robolectric, so that code querying StatFs
        // there sees free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000); // the logs' partition
        // Wifi is the default; mobileDataUploadsNothingWhileWifiOnly switches to mobile data
        // before it starts the game.
        network(ConnectivityManager.TYPE_WIFI);
        // Nulls the private static sLogger so that getInstance builds a fresh Logger and no
        // settings carry over from an earlier test.
        Field logger = Logger.class.getDeclaredField("sLogger");
        logger.setAccessible(true);
        logger.set(null, null);
        // A 3 MB limit (3,145,728 bytes) keeps each test in one file; newFileStartsPastSizeLimit
        // lowers it to 64 bytes to force a new file.
        Logger.getInstance().setCacheSize(3 * 1024 * 1024);
        dir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "tpfLogs");
        // An empty directory means logText and fileWith see only this test's files.
        FileIOUtils.deleteDir(dir.getPath());
        // each test has its own data dir: once the log thread is done with the entries of earlier
        // tests, the next entry starts a file in this one
        logThread(null);
        // Reset comes after the drain and before init, so the saver writes to this test's
        // directory.
        LogToFileSaver.reset();
        LogToFileSaver.init(RuntimeEnvironment.getApplication(), dir.getPath());
        TPFSdk sdk = TPFSdk.getInstance();
        // Registers the SDK's app id, key and secret so the proxy knows the app the SDK identifies
        // as.
        proxy.addApp(sdk.getAppIDEx(), sdk.getAppKey(), sdk.getAppSecret());
        // Written before any test calls startGame, so the SDK sends its proxy requests to this
        // server's address.
        GameHarness.writeEnv(Collections.singletonMap("tpfProxyUrl", proxy.start() + ProxyServer.PATH));
        oss.start();
        // Only this bucket exists; failedUploadKeepsItsFile names one that was never created.
        oss.createBucket("tpf-logs");
    }

    @After
    public void tearDown() {
        // Only tests that started the game have one to stop; entryQueuedBeforeResetIsDropped never
        // starts it.
        if (game != null) {
            game.pause().stop().destroy();
        }
        proxy.stop();
        oss.stop();
    }

    @Test
    public void sdkEntryLandsInFileWithLevelAndTag() throws Exception {
        game = GameHarness.startGame();
        await(() -> logText().contains(CONFIG_DONE));
        // The first file opens with an AppInfo header carrying the package name; SDK entries
        // follow as |level|tag|message.
        assertTrue(logText().startsWith("AppInfo:com.valrono.jsx|"));
        TPFLog.w("TPF_Test", "warn kept");
        await(() -> logText().contains("|W|TPF_Test|warn kept"));
    }

    @Test
    public void entryQueuedBeforeResetIsDropped() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Catches any exception thrown on the log thread, which would otherwise go unseen by the
        // test thread; the finally block restores the previous handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            CountDownLatch hold = new CountDownLatch(1);
            // Blocks the log thread so the entry below stays queued while reset runs.
            logThread(hold);
            TPFLog.e("TPF_Test", "queued");
            LogToFileSaver.reset();
            // Releases the thread; the drain that follows makes sure the queued entry has been
            // handled before the crash list is checked.
            hold.countDown();
            logThread(null);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** With hold: the log thread waits for it; without: waits until the log thread has done what was queued. */
    private static void logThread(CountDownLatch hold) throws Exception {
        // Reads the private static logService from LogToFileSaver and adds a task to it.
        Field service = LogToFileSaver.class.getDeclaredField("logService");
        service.setAccessible(true);
        LogThreadPoolManager manager = (LogThreadPoolManager) service.get(null);
        CountDownLatch done = new CountDownLatch(1);
        manager.addExecuteTask(() -> {
            try {
                if (hold != null) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; done is still counted down, so a waiting caller is
                // not left hanging.
                Thread.currentThread().interrupt();
            }
            done.countDown();
        });
        if (hold == null) {
            // A task that runs after everything queued before it acts as a barrier; after 10 s
            // without it, the test fails.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
    }

    @Test
    public void newFileStartsPastSizeLimit() throws Exception {
        game = GameHarness.startGame();
        await(() -> logText().contains(CONFIG_DONE));
        // At 64 bytes, the file that holds entry one is already past the limit, so the next entry
        // opens a new file.
        Logger.getInstance().setCacheSize(64);
        TPFLog.e("TPF_Test", "entry one");
        await(() -> logText().contains("entry one"));
        // new files are named by the clock, which only moves when the test moves it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TPFLog.e("TPF_Test", "entry two");
        await(() -> logText().contains("entry two"));
        File one = fileWith("entry one");
        File two = fileWith("entry two");
        assertNotEquals(one, two);
        // A new file repeats the AppInfo header and holds no earlier entries.
        assertTrue(read(two).startsWith("AppInfo:"));
        assertFalse(read(two).contains("entry one"));
    }

    @Test
    public void settingsAppliedOldFilesDeletedWindowUploadedAndReported() throws Exception {
        long now = System.currentTimeMillis();
        // Three planted files at eight days, three days and one hour old; the upload window, from
        // now minus 2 h to now minus 30 min, covers only inWindow.
        File old = logFile(now - 8 * 24 * HOUR);
        File kept = logFile(now - 3 * 24 * HOUR);
        File inWindow = logFile(now - HOUR);
        // Read before the game starts, because the file is removed once it has been uploaded.
        byte[] content = FileIOUtils.readFile2String(inWindow.getPath()).getBytes(StandardCharsets.UTF_8);
        proxy.setLogSettings(settings(Log.WARN, "tpf-logs", now - 2 * HOUR, now - HOUR / 2));
        game = GameHarness.startGame();
        await(() -> proxy.reportedFiles().size() == 1);
        JSONObject report = new JSONObject(proxy.reportedFiles().get(0));
        // The report's timestamp is the uploaded file's name, which logFile sets to its
        // millisecond time.
        assertEquals(inWindow.getName(), report.getString("timestamp"));
        // Objects go under the TpfSDKLog/ prefix with the fileName from the report.
        assertArrayEquals(content, oss.getObject("tpf-logs", "TpfSDKLog/" + report.getString("fileName")));
        assertFalse(inWindow.exists());
        assertFalse(old.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void failedUploadKeepsItsFile() throws Exception {
        long now = System.currentTimeMillis();
        File inWindow = logFile(now - HOUR);
        proxy.setLogSettings(settings(Log.DEBUG, "no-such-bucket", now - 2 * HOUR, now - HOUR / 2));
        game = GameHarness.startGame();
        // Upload to a missing bucket is logged as a warning carrying the service's NoSuchBucket
        // code.
        await(() -> logText().contains("|W|TPF_OssCallback|serviceException"));
        assertTrue(logText().contains("NoSuchBucket"));
        assertTrue(inWindow.exists());
        assertTrue(proxy.reportedFiles().isEmpty());
    }

    @Test
    public void mobileDataUploadsNothingWhileWifiOnly() throws Exception {
        long now = System.currentTimeMillis();
        File inWindow = logFile(now - HOUR);
        proxy.setLogSettings(settings(Log.DEBUG, "tpf-logs", now - 2 * HOUR, now - HOUR / 2));
        network(ConnectivityManager.TYPE_MOBILE);
        game = GameHarness.startGame();
        await(() -> logText().contains(CONFIG_DONE));
        // The sleep and idle give an upload time to happen, so the checks below are not passed
        // merely by checking too early.
        Thread.sleep(1000);
        GameHarness.idle();
        assertTrue(inWindow.exists());
        assertTrue(proxy.reportedFiles().isEmpty());
    }

    /** The device's active network: wifi or mobile data. */
    private static void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void settingsWithoutUlExtraApplyWriteSettingsOnly() throws Exception {
        long now = System.currentTimeMillis();
        File old = logFile(now - 8 * 24 * HOUR);
        File inWindow = logFile(now - HOUR);
        // A null bucket sends no ulExtra, and the window ends now, so inWindow still falls inside
        // it.
        proxy.setLogSettings(settings(Log.ERROR, null, now - 2 * HOUR, now));
        game = GameHarness.startGame();
        await(() -> logText().contains(CONFIG_DONE));
        // Gives the ERROR level time to be applied after the answer is logged, before the two
        // entries below are written.
        Thread.sleep(300);
        TPFLog.d("TPF_Test", "debug dropped");
        TPFLog.e("TPF_Test", "error kept");
        await(() -> logText().contains("|E|TPF_Test|error kept"));
        assertFalse(logText().contains("debug dropped"));
        // Both planted files survive, even the eight-day-old one: with no ulExtra, neither cleanup
        // nor upload touched them.
        assertTrue(old.exists());
        assertTrue(inWindow.exists());
        assertTrue(proxy.reportedFiles().isEmpty());
    }

    /** The cfg of a 4025 answer; bucket null leaves ulExtra out. */
    private String settings(int level, String bucket, long start, long end) throws Exception {
        JSONObject upload = new JSONObject().put("logUlFlg", 1).put("ulStartTime", start).put("ulEndTime", end);
        if (bucket != null) {
            // ulExtra goes in as a JSON string, not a nested object, and points the SDK at the
            // local storage server.
            upload.put("ulExtra", new JSONObject().put("accessKeyId", "ak").put("accessKeySecret", "sk")
                .put("securityToken", "token").put("endPoint", oss.baseUrl()).put("bucket", bucket).toString());
        }
        // The level is an android.util.Log priority, such as Log.WARN; the logWriterFlg and
        // logUlFlg flags are set to 1 in every call.
        JSONObject write = new JSONObject().put("logWriterFlg", 1).put("logLength", 4096).put("level", level);
        return new JSONObject().put("writerProp", write).put("uploadProp", upload).toString();
    }

    /** A log file left by an earlier run, named and dated by the time given. */
    private File logFile(long modified) {
        File file = new File(dir, String.valueOf(modified));
        FileIOUtils.writeFileFromString(file.getPath(), "AppInfo:earlier\nentry " + modified + "\n");
        // Fails at once if the file system refuses the date, which would otherwise make the age
        // checks meaningless.
        assertTrue(file.setLastModified(modified));
        return file;
    }

    private String logText() {
        StringBuilder sb = new StringBuilder();
        File[] files = dir.listFiles();
        // listFiles gives null before the directory exists, which turns into empty text.
        for (File f : files == null ? new File[0] : files) {
            sb.append(read(f));
        }
        return sb.toString();
    }

    private File fileWith(String text) {
        for (File f : dir.listFiles()) {
            if (read(f).contains(text)) {
                return f;
            }
        }
        throw new AssertionError("no file with " + text);
    }

    private static String read(File f) {
        String s = FileIOUtils.readFile2String(f.getPath());
        // A file that cannot be read counts as empty.
        return s == null ? "" : s;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to 10 s, idling the harness and sleeping 20 ms each round; on timeout the
        // error carries all log text to help diagnose it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; log files:\n" + logText());
            }
            GameHarness.idle();
            Thread.sleep(20);
        }
    }
}
