/*
 * Drives the plugin manager as the game does, through CmdDispatcherMgr with the module
 * "tpfpluginmgr", against a local package server. The server's list URL is written into the game's
 * environment before the screen starts. Synchronous commands return a string from dispatch (null,
 * "" or JSON). Asynchronous commands post a Message to callback; it queues the Message in results,
 * and await checks its code and returns its JSON. restartManager clears the manager, okdownload
 * and web-dispatcher singletons, so a later init behaves as on a new app start while files on disk
 * stay: the cached list, the installed list and the plugin folders. Packages are zips built by gpk
 * and, if asked, jar-signed with one key made per JVM.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.liulishuo.okdownload.OkDownload;
import com.telvonix.sdk.pluginmgr.common.GlobalConfiguration;
import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.core.TPFPluginManager;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherMgr;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherWeb;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;
import stubs.server.PluginResServer;

/** The plugin manager as the game drives it through CmdDispatcherMgr. */
@RunWith(RobolectricTestRunner.class)
public class PluginMgrTest {

    /**
     * Shared by every test in the JVM and built on the first signed package, because making the
     * key starts a keytool process.
     */
    private static JarSigner sSigner;

    private final PluginResServer server = new PluginResServer();
    /**
     * Answers queue up in the order they arrive, and await takes the oldest, so a test must await
     * each answer it triggers before it checks a later one.
     */
    private final BlockingQueue<Message> results = new LinkedBlockingQueue<>();
    /**
     * add on an unbounded LinkedBlockingQueue always returns true, so the callback always reports
     * the message as handled.
     */
    private final Handler.Callback callback = msg -> results.add(msg);
    private ActivityController<JsxActivity> controller;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The list URL goes into the environment before the game screen starts.
        GameHarness.writeEnv(Collections.singletonMap("pluginResUrl", server.listUrl()));
        controller = GameHarness.startGame();
        // Also clears singletons left by an earlier test in the same JVM, so init runs against
        // this test's server.
        restartManager();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.stop();
        // Clears the singletons again and resets the global config's appId to null, so the next
        // test starts with no app id and no manager.
        restartManager();
        GlobalConfiguration.setConfig("{\"appId\":null}");
    }

    @Test
    public void setConfigInitThenListAndInfo() throws Exception {
        server.addPackage("chat", 2, gpk(2, true));
        // The test expects a JSON array to be refused with null and an object to be taken with "".
        assertNull(cmd("setConfig", "[1]"));
        assertEquals("", cmd("setConfig", "{\"appId\":\"777\"}"));
        assertEquals("", cmd("init", null));
        await(0);
        // The list request carried the appId given by setConfig.
        assertEquals(Collections.singletonList("777"), server.askedAppIds());
        JSONObject listed = new JSONArray(cmd("getPluginList", null)).getJSONObject(0);
        assertEquals("chat", listed.getString("plugin_name"));
        JSONObject info = new JSONObject(cmd("getPluginInfo", "chat"));
        assertEquals(2, info.getInt("version_code"));
        // The package url is the server's base URL, then /plugin/pkg/, then the name and the
        // version.
        assertEquals(server.baseUrl() + "/plugin/pkg/chat/2", info.getString("url"));
        // Listed but not yet installed: isInstalled gives null, and "" once the plugin is
        // installed.
        assertNull(cmd("isInstalled", "chat"));
    }

    @Test
    public void initFallsBackToCachedListWhenServiceFails() throws Exception {
        server.addPackage("chat", 2, gpk(2, true));
        cmd("init", null);
        await(0);
        // With the service stopped and the manager restarted, the second init still answers 0 and
        // lists chat from config_plugin.json, which the first init wrote.
        server.stop();
        restartManager();
        cmd("init", null);
        await(0);
        assertEquals("chat", new JSONArray(cmd("getPluginList", null)).getJSONObject(0).getString("plugin_name"));
        // no cache and no service: init fails
        assertTrue(new File(PluginPathUtils.getConfigPath(), "config_plugin.json").delete());
        restartManager();
        cmd("init", null);
        // With neither a cached list nor a service, init answers -1.
        await(-1);
    }

    @Test
    public void downloadInstallIsInstalledNothingNewThenDelete() throws Exception {
        byte[] gpk = gpk(3, true);
        server.addPackage("chat", 3, gpk);
        cmd("init", null);
        await(0);
        cmd("checkUpdate", null);
        // checkUpdate names each plugin whose version 3 is not installed yet.
        assertEquals("[\"chat\"]", await(0).getJSONArray("PluginInfo").toString());
        assertEquals("", cmd("download", "chat"));
        // download answers "" at once; the saved file's path comes later in the asynchronous
        // answer's DownloadPath.
        File file = new File(await(0).getString("DownloadPath"));
        assertArrayEquals(gpk, Files.readAllBytes(file.toPath()));
        String[] installedInCallback = new String[1];
        // The callback calls isInstalled inside itself, which shows that the plugin is already
        // recorded as installed when the install answer is sent.
        new CmdDispatcherMgr().dispatch(controller.get(), "tpfpluginmgr", "installGpk", "chat", m -> {
            installedInCallback[0] = cmd("isInstalled", "chat");
            return results.add(m);
        });
        await(0);
        assertEquals("", installedInCallback[0]);
        File dir = new File(PluginPathUtils.getPluginPath(), "chat/3");
        assertTrue(new File(dir, "index.html").isFile());
        assertEquals(3, new JSONObject(cmd("getPluginInfo", "chat")).getInt("installed_version_code"));
        cmd("checkUpdate", null);
        // With version 3 installed, checkUpdate answers 105 with an empty list.
        assertEquals(0, await(105).getJSONArray("PluginInfo").length());

        // on the next start init reads the installed list and clears other versions' folders
        File stale = new File(PluginPathUtils.getPluginPath(), "chat/2");
        // A folder for version 2 is made before the restart; the next init deletes it and keeps
        // chat installed from the installed list on disk.
        assertTrue(stale.mkdirs());
        restartManager();
        cmd("init", null);
        await(0);
        assertFalse(stale.exists());
        assertEquals("", cmd("isInstalled", "chat"));

        // deleteGpk gives false for a name never installed; for chat it removes the version folder
        // and the record, and a later init, reading the list on disk, still finds chat
        // uninstalled.
        assertFalse(TPFPluginManager.getInstance().deleteGpk("none"));
        assertTrue(TPFPluginManager.getInstance().deleteGpk("chat"));
        assertFalse(dir.exists());
        assertNull(cmd("isInstalled", "chat"));
        restartManager();
        cmd("init", null);
        await(0);
        assertNull(cmd("isInstalled", "chat"));
    }

    @Test
    public void installOfPreloadPluginLoadsItsPreloadPageHidden() throws Exception {
        // The fourth argument "1" lists the package as one to preload.
        server.addPackage("news", 3, gpk(3, true), "1");
        cmd("init", null); // the first dispatcher makes the hidden plugin view in this game screen
        await(0);
        cmd("download", "news");
        await(0);
        cmd("installGpk", "news");
        await(0);
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        // The plugin web view is the last child added to the game's content view.
        WebView view = (WebView) content.getChildAt(content.getChildCount() - 1);
        String page = "file://" + PluginPathUtils.getPluginPath() + "news/3/preload.html";
        // The load comes later, so this polls up to 500 × 20 ms = 10 s, running the main looper on
        // each pass.
        for (int i = 0; i < 500 && shadowOf(view).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            GameHarness.idle();
        }
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // Robolectric never finishes a load on its own, so onPageFinished is called by hand to
        // reach the SDK's after-load step.
        shadowOf(view).getWebViewClient().onPageFinished(view, page);
        GameHarness.idle();
        assertEquals(View.GONE, view.getVisibility()); // a preloaded page stays hidden
    }

    @Test
    public void eachInstallFailureAnswers101() throws Exception {
        server.addPackage("md5", 3, gpk(3, true));
        server.addPackage("unsigned", 3, gpk(3, false));
        // Version -1 leaves out manifest.json; "version" carries manifest version 2 while the
        // server lists it as 3; "unsigned" is not signed; "md5" is damaged after download.
        server.addPackage("nomanifest", 3, gpk(-1, true));
        server.addPackage("version", 3, gpk(2, true));
        cmd("init", null);
        await(0);
        cmd("download", "none");
        // The test expects 104 for a name the server never listed.
        await(104);
        for (String name : Arrays.asList("md5", "unsigned", "nomanifest", "version")) {
            cmd("download", name);
            File file = new File(await(0).getString("DownloadPath"));
            if (name.equals("md5")) {
                // Replaces the downloaded bytes, so the file no longer matches the package that
                // was served.
                Files.write(file.toPath(), "other".getBytes(StandardCharsets.UTF_8));
            }
            cmd("installGpk", name);
            await(101);
            // The name is the assertion message, so a failure shows which package broke the rule.
            assertNull(name, cmd("isInstalled", name));
        }
    }

    @Test
    public void failedReinstallKeepsTheInstalledFiles() throws Exception {
        server.addPackage("chat", 3, gpk(3, true));
        cmd("init", null);
        await(0);
        cmd("download", "chat");
        await(0);
        cmd("installGpk", "chat");
        await(0);
        // The same name and version as the installed package, this time without its manifest.
        server.addPackage("chat", 3, gpk(-1, true)); // the same version again, without its manifest
        restartManager();
        cmd("init", null);
        await(0);
        cmd("download", "chat");
        await(0);
        cmd("installGpk", "chat");
        await(101);
        // The failed install leaves the earlier version's files and its installed record in place.
        assertTrue(new File(PluginPathUtils.getPluginPath(), "chat/3/index.html").isFile());
        assertEquals("", cmd("isInstalled", "chat"));
    }

    @Test
    public void downloadThatCannotStartAnswersFailAndCanBeTriedAgain() throws Exception {
        server.addPackage("chat", 2, gpk(2, true));
        cmd("init", null);
        await(0);
        File downloads = new File(PluginPathUtils.getDownloadPath());
        // A plain file in place of the download folder makes download answer -1. Doing it twice
        // shows that a failed start leaves nothing behind that blocks a new try.
        assertTrue(downloads.delete() && downloads.createNewFile()); // a file where the download folder should be
        for (int i = 0; i < 2; i++) {
            cmd("download", "chat");
            await(-1);
        }
        // Once the folder is back, the same download succeeds.
        assertTrue(downloads.delete() && downloads.mkdirs());
        cmd("download", "chat");
        await(0);
    }

    @Test
    public void commandsBeforeInitAnswer1001() throws Exception {
        server.addPackage("chat", 2, gpk(2, true));
        // Before init, each asynchronous command returns "" and then answers 1001; after the loop,
        // getPluginList gives null, getPluginInfo "" and deleteGpk false.
        for (String c : Arrays.asList("checkUpdate", "download", "installGpk")) {
            assertEquals("", cmd(c, "chat"));
            await(1001);
        }
        assertNull(cmd("getPluginList", null));
        assertEquals("", cmd("getPluginInfo", "chat"));
        assertFalse(TPFPluginManager.getInstance().deleteGpk("chat"));
    }

    private String cmd(String cmd, String param) {
        // Each call uses a new dispatcher; every answer goes to the shared callback and so into
        // results.
        return new CmdDispatcherMgr().dispatch(controller.get(), "tpfpluginmgr", cmd, param, callback);
    }

    /** Waits (running the main looper) for the next result; checks its code, returns its JSON. */
    private JSONObject await(int code) throws Exception {
        // 10 s deadline; each pass runs the main looper, so posted answers get delivered, then
        // waits up to 20 ms for one.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            GameHarness.idle();
            Message msg = results.poll(20, TimeUnit.MILLISECONDS);
            if (msg != null) {
                JSONObject obj = new JSONObject((String) msg.obj);
                // The Message's what and the JSON's ErrorCode must both equal code; the whole JSON
                // serves as the failure message.
                assertEquals(obj.toString(), code, msg.what);
                assertEquals(Integer.toString(code), obj.getString("ErrorCode"));
                return obj;
            }
        }
        throw new AssertionError("no result " + code);
    }

    /** As on a new start of the app: a new plugin manager (download engine and plugin web view). */
    private static void restartManager() throws Exception {
        for (Class<?> c : Arrays.asList(TPFPluginManager.class, OkDownload.class, CmdDispatcherWeb.class)) {
            // OkDownload keeps its instance in a field named singleton, the other two in
            // sInstance; the fields are static, so they are set with a null target.
            Field f = c.getDeclaredField(c == OkDownload.class ? "singleton" : "sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** A plugin package: index.html, manifest.json unless version < 0; signed if asked. */
    private static byte[] gpk(int version, boolean sign) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bos)) {
            // Every package has index.html, which an install puts into the plugin's version
            // folder.
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("<html>plugin</html>".getBytes(StandardCharsets.UTF_8));
            if (version >= 0) {
                zip.putNextEntry(new ZipEntry("manifest.json"));
                // The manifest gives versionCode, which the install compares with the listed
                // version, and minPlatformVersion 1.
                zip.write(("{\"versionCode\":" + version + ",\"minPlatformVersion\":1}").getBytes(StandardCharsets.UTF_8));
            }
        }
        // Signing writes a new jar containing the same entries plus the signature entries.
        return sign ? sign(bos.toByteArray()) : bos.toByteArray();
    }

    /** Signs with a key pair and self-signed certificate made once by the JDK's keytool. */
    private static byte[] sign(byte[] zip) throws Exception {
        // A new temporary folder per call, because JarSigner reads its input through a ZipFile on
        // disk.
        File dir = Files.createTempDirectory("gpk").toFile();
        if (sSigner == null) {
            File ks = new File(dir, "k.p12");
            // keytool writes an RSA key pair and a self-signed certificate, valid for 30 days,
            // into a PKCS12 keystore; inheritIO sends its output to the test log.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "gpk",
                    "-keyalg", "RSA", "-dname", "CN=gpk", "-validity", "30").inheritIO().start();
            // A nonzero exit from keytool stops the test here, before the keystore is read.
            assertEquals(0, p.waitFor());
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                store.load(in, "secret".toCharArray());
            }
            // The signer takes the private key and the keystore's certificate chain as an X.509
            // CertPath.
            sSigner = new JarSigner.Builder((PrivateKey) store.getKey("gpk", "secret".toCharArray()),
                    CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain("gpk")))).build();
            // The keystore file is removed once loaded; the key stays in memory in sSigner.
            ks.delete();
        }
        File in = new File(dir, "in.zip");
        Files.write(in.toPath(), zip);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipFile zf = new ZipFile(in)) {
            sSigner.sign(zf, out);
        }
        in.delete();
        // in.zip, and on the first call k.p12, are removed before the folder is deleted.
        dir.delete();
        return out.toByteArray();
    }
}
