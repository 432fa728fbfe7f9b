/*
 * Exercises the plugin web view through CmdDispatcherMgr with the module "tpfpluginwebview", and
 * the commands its pages send back through the chrome client's JS prompt. RecordingWebView keeps
 * every script the SDK evaluates, because Robolectric runs none; the answers to the page are found
 * by matching __nativeJsCallback calls in those scripts. Tests load a page (a web command, then a
 * finish by hand), send page commands with increasing tokens and read answers as "code data".
 * events() collects the plugin notices that the game got through UnityPlayer. openDemoGpk makes a
 * plugin count as installed by writing the manager's lists and running init with no reachable list
 * service.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.pluginmgr.common.PluginPathUtils;
import com.telvonix.sdk.pluginmgr.core.TPFPluginManager;
import com.telvonix.sdk.pluginmgr.dispatcher.CmdDispatcherMgr;
import com.telvonix.sdk.pluginmgr.download.PluginResPath;
import com.telvonix.sdk.pluginmgr.photo.view.PhotoActivity;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.x5.TPFX5WebView;
import com.telvonix.sdk.util.FileIOUtils;
import com.tencent.smtt.sdk.QbSdk;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.FileServer;
import stubs.server.OssServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The plugin web view as the game drives it and the commands its pages send. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PluginWebViewTest.RecordingWebView.class)
public class PluginWebViewTest {

    /** Robolectric's web view runs no script: this keeps every script the SDK evaluates in it. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static because every shadowed view, including the one inside the X5 view, adds to the
         * same list; setUp clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Records before handing on, so the list keeps the order in which scripts were
            // evaluated.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    /**
     * Group 1 is the token, group 2 the data and group 3 the signed code. Group 2 is greedy, so it
     * runs to the last "', ", and quotes inside the data stay in it; DOTALL lets the data span
     * lines. Example: __nativeJsCallback('3', '{}', 0) gives 3, {} and 0.
     */
    private static final Pattern CALLBACK = Pattern.compile("__nativeJsCallback\\('([^']*)', '(.*)', (-?\\d+)\\)", Pattern.DOTALL);
    /**
     * Nothing listens on port 1; the shadow web view fetches nothing, so the address serves only
     * as the page's URL and origin.
     */
    private static final String PAGE = "http://127.0.0.1:1/page.html";
    /**
     * The visibility answer when no plugin view is open.
     */
    private static final String NOT_OPEN = "{\"visibility\":\"not_open\"}";

    private ActivityController<JsxActivity> game;
    private JsxActivity activity;
    private CmdDispatcherMgr mgr;
    /**
     * Last token that page(cmd, param) used; it increments before each use, so every command gets
     * its own answer.
     */
    private int token;

    @Before
    public void setUp() {
        game = GameHarness.startGame();
        activity = game.get();
        mgr = new CmdDispatcherMgr();
        // Runs before the records are cleared, so any script or notice from this close is not
        // counted.
        web("tpf_plugin_webview_close", ""); // a view left by an earlier test
        RecordingWebView.scripts.clear();
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void tearDown() {
        game.pause().stop().destroy();
    }

    /** A dispatcher command as the game sends it; returns what its callback got. */
    private String web(String cmd, String param) {
        // The lambda stores the answer; got[0] stays null if no answer came during dispatch or
        // during the idle that follows.
        final String[] got = new String[1];
        mgr.dispatch(activity, "tpfpluginwebview", cmd, param, m -> {
            got[0] = (String) m.obj;
            return true;
        });
        GameHarness.idle();
        return got[0];
    }

    /** The plugin web view in the game screen (after the game's own view), or null. */
    private View tpfView() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        // The game's own view is never an ITPFWebView, so null means that no plugin view is open.
        return last instanceof ITPFWebView ? last : null;
    }

    /** The Android web view showing the page: the plugin view itself, or the one the X5 view wraps. */
    private WebView view() {
        View v = tpfView();
        // null stays null and a WebView is returned as it is; otherwise the view is the X5
        // container, whose first child is the Android web view.
        return v == null || v instanceof WebView ? (WebView) v : (WebView) ((ViewGroup) v).getChildAt(0);
    }

    /** The page finishes loading, as the web view tells its client. */
    private WebView finish() {
        WebView v = view();
        // Calls the client with the view's current URL, as a real load would, so the SDK's
        // after-load steps run.
        shadowOf(v).getWebViewClient().onPageFinished(v, v.getUrl());
        GameHarness.idle();
        return v;
    }

    private WebView load(String url) {
        web("tpf_plugin_webview_load_url", url);
        return finish();
    }

    /** A page's MomentsSDKHelper.callNative(cmd, param, cb) as the view's chrome client gets it; returns the token. */
    private String page(String cmd, String param) throws Exception {
        return page(cmd, param, String.valueOf(++token), view().getUrl());
    }

    /** A command with the given token from a frame showing frameUrl; returns the token. */
    private String page(String cmd, String param, String t, String frameUrl) throws Exception {
        // URLEncoder encodes for forms, writing a space as "+", so "+" becomes "%20": "a b" is
        // sent as a%20b.
        String prompt = "js://tpfCmd?cmd=" + cmd + "&param=" + URLEncoder.encode(param, "UTF-8").replace("+", "%20") + "&callbackToken=" + t;
        WebView v = view();
        // The test expects onJsPrompt to return true only when the frame's URL equals the view's
        // URL; a command from another frame is expected to get false.
        assertEquals(frameUrl.equals(v.getUrl()), shadowOf(v).getWebChromeClient().onJsPrompt(v, frameUrl, prompt, "", new JsPromptResult(r -> { })));
        GameHarness.idle();
        return t;
    }

    /** Waits for the page's callback for token t: "code data". */
    private String callback(String t) throws InterruptedException {
        // Up to 500 passes of 20 ms, about 10 s, running the main looper each time.
        for (int i = 0; i < 500; i++) {
            GameHarness.idle();
            for (String s : RecordingWebView.scripts) {
                Matcher m = CALLBACK.matcher(s);
                if (m.find() && m.group(1).equals(t)) {
                    // Drops one level of backslash escapes, as JS would read the string literal:
                    // x\\/y in the script becomes x\/y.
                    return m.group(3) + " " + m.group(2).replaceAll("\\\\(.)", "$1"); // as JS reads the literal
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no callback " + t + " in " + RecordingWebView.scripts);
    }

    /** A page command and the callback the page gets. */
    private String call(String cmd, String param) throws Exception {
        return callback(page(cmd, param));
    }

    /** The plugin notices the game got. */
    private List<String> events() {
        // Only messages with TPFSdk.CODE_PLUGIN_NOTIFY count; each gives its data.extra, such as
        // {"event":"webviewShow"}.
        return GameHarness.messages().stream().filter(m -> m.optInt("code") == TPFSdk.CODE_PLUGIN_NOTIFY)
                .map(m -> m.optJSONObject("data").optString("extra")).collect(Collectors.toList());
    }

    /** Makes the gpk "demo" installed (the plugin manager's init reads its lists), opens it and returns its sandbox. */
    private String openDemoGpk() throws Exception {
        TPFPluginManager pm = TPFPluginManager.getInstance();
        // The same list, with version 3, goes into the installed list and into the cached plugin
        // list's content, which init reads when the service cannot be reached.
        String list = "[{\"plugin_name\":\"demo\",\"version_code\":3}]";
        FileIOUtils.writeFileFromString(PluginResPath.getConfigPath(PluginResPath.CONFIG_INSTALLED_PLUGIN), list);
        FileIOUtils.writeFileFromString(PluginResPath.getConfigPath(PluginResPath.CONFIG_PLUGIN), new JSONObject().put("content", list).toString());
        GameHarness.writeEnv(Collections.singletonMap("pluginResUrl", "http://127.0.0.1:1/plugin")); // no list service: the cache is read
        // -99 marks "no answer yet"; the loop waits up to 10 s for init's callback but does not
        // check its code.
        final int[] code = {-99};
        mgr.dispatch(activity, "tpfpluginmgr", "init", null, m -> {
            code[0] = m.what;
            return true;
        });
        for (int i = 0; i < 500 && code[0] == -99; i++) {
            Thread.sleep(20);
        }
        String path = pm.getSandboxPath("demo");
        // The sandbox folder is made ahead of time because the file tests write into it.
        new File(path).mkdirs();
        web("tpf_plugin_webview_open_gpk", "{\"__gpk\":\"demo\"}");
        return path;
    }

    @Test
    public void loadUrlShowsThePageWithTheKitAndAnswersVisibility() throws Exception {
        // No view has been made yet, so the answer is not_open.
        assertEquals(NOT_OPEN, web("tpf_plugin_webview_get_visibility", null));
        web("tpf_plugin_webview_load_url", PAGE);
        assertEquals(PAGE, shadowOf(view()).getLastLoadedUrl());
        // The page is loaded but kept hidden until the load finishes.
        assertEquals(View.GONE, tpfView().getVisibility());
        WebView v = finish();
        List<String> js = RecordingWebView.scripts;
        // After finish, the first script is the kit that defines __nativeJsCallback and the second
        // sets the SDK version; the last one tells the page it is shown.
        assertTrue(js.get(0).contains("w.__nativeJsCallback = function (callbackToken, data, code)"));
        assertEquals("var __SDK_VERSION = '" + TPFSdk.getInstance().getSDKVersionCode() + "'", js.get(1));
        assertEquals("javascript:MomentsSDKHelper.OnViewVisibleChange('show')", js.get(js.size() - 1));
        assertEquals(View.VISIBLE, v.getVisibility());
        assertPageKeptToItsOrigin(v);

        web("tpf_plugin_webview_set_visibility", "hide");
        assertEquals("{\"visibility\":\"hide\"}", web("tpf_plugin_webview_get_visibility", null));
        web("tpf_plugin_webview_close", null);
        assertNull(view());
        // Closing destroys the Android web view and removes the plugin view from the screen.
        assertTrue(shadowOf(v).wasDestroyCalled());
        assertEquals(NOT_OPEN, web("tpf_plugin_webview_get_visibility", null));
        // One notice each for the show after load, the hide and the close, in that order.
        assertEquals("[{\"event\":\"webviewShow\"}, {\"event\":\"webviewHide\"}, {\"event\":\"webviewClosed\"}]", events().toString());
    }

    @Test
    public void loadUrlExAndOpenGpkHandTheirParamsToThePage() throws Exception {
        // __url names the page to load; the whole object is handed to the page as TPFSDK_GLOBAL.
        web("tpf_plugin_webview_load_url_ex", "{\"__url\":\"http://127.0.0.1:1/ex.html\",\"role\":\"r1\"}");
        WebView v = finish();
        assertEquals("http://127.0.0.1:1/ex.html", v.getUrl());
        assertTrue(RecordingWebView.scripts.contains("var TPFSDK_GLOBAL={\"__url\":\"http://127.0.0.1:1/ex.html\",\"role\":\"r1\"}"));

        String gpkUrl = "file://" + openDemoGpk() + "/index.html";
        // The gpk's index.html loads into the same web view v.
        assertEquals(gpkUrl, shadowOf(v).getLastLoadedUrl());
        web("tpf_plugin_webview_set_visibility", "hide");
        web("tpf_plugin_webview_open_gpk_ex", "{\"__gpk\":\"demo\"}"); // the page already there is shown again
        // v is still the visible view after the _ex call.
        assertEquals(View.VISIBLE, v.getVisibility());
        web("tpf_plugin_webview_open_gpk", "{\"__gpk\":\"absent\"}"); // not installed: nothing is loaded
        assertEquals(gpkUrl, shadowOf(v).getLastLoadedUrl());
    }

    @Test
    public void pageCommandsForTheViewAndTheGame() throws Exception {
        load(PAGE);
        // Written after the load; environmentConfig answers with the environment as it is when the
        // command arrives.
        GameHarness.writeEnv(Collections.singletonMap("payHost", "http://127.0.0.1:1/pay"));
        UnityPlayer.sentMessages.clear();

        // duration "0" still shows the toast.
        page("showToast", "{\"message\":\"saved\",\"duration\":\"0\"}");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        page("notifyGame", "{\"event\":\"levelUp\"}");
        // A frame from another origin: the prompt is not handled and its event never reaches the
        // game.
        page("notifyGame", "{\"event\":\"framed\"}", "9", "http://other.test/frame.html"); // a frame of another site is not heard
        // A token that is not a number still gets an answer with code 0.
        assertEquals("0 ", callback(page("environmentConfig", "", "cb1", view().getUrl())).substring(0, 2)); // a token that is no number
        // org.json escapes "/" as "\/", so the answer keeps those escapes once the JS literal
        // escaping is removed.
        assertEquals("0 {\"payHost\":\"http:\\/\\/127.0.0.1:1\\/pay\"}", call("environmentConfig", ""));
        page("hideWebView", "");
        assertEquals(View.GONE, tpfView().getVisibility());
        page("closeWebView", "");
        assertNull(view());
        assertEquals(NOT_OPEN, web("tpf_plugin_webview_get_visibility", null));
        // levelUp appears but webviewShow does not, because sentMessages was cleared after the
        // load; framed is absent.
        assertEquals("[{\"event\":\"levelUp\"}, {\"event\":\"webviewHide\"}, {\"event\":\"webviewClosed\"}]", events().toString());
    }

    @Test
    public void pageFileCommandsKeepToTheSandboxAndNeedTheirKeys() throws Exception {
        String sandbox = openDemoGpk();
        new File(sandbox, "save").mkdirs();
        Files.write(new File(sandbox, "save/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        // Two levels above the sandbox, so outside it; the read below must not reach this file
        // although it exists.
        Files.write(new File(sandbox, "../../secret.txt").toPath(), new byte[]{1});
        File saved = new File(activity.getFilesDir(), "saved.txt"); // the app's own data, outside the plugin folders
        Files.write(saved.toPath(), new byte[]{2});
        // Text passes as base64 both ways: writeTextFile takes it and readTextFile returns it, so
        // reading b.txt back as base64 gives the same string.
        String hello = Base64.encodeToString("hello".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        File zip = new File(activity.getCacheDir(), "map.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("tiles/t1.txt"));
            out.write("tile".getBytes(StandardCharsets.UTF_8));
        }
        ShadowStatFs.registerStats(PluginResPath.getDownloadPath(), 1 << 20, 1 << 20, 1 << 20); // free space, which okdownload checks
        FileServer files = new FileServer();
        files.start();
        String zipUrl = files.addFile("/sub/map.zip", Files.readAllBytes(zip.toPath()));
        // Each row holds a command, its param and the expected "code data". Reads and writes
        // outside the sandbox answer 5; readBinFileBase64 takes an absolute path and is expected
        // to answer 5 outside the sandbox. downloadGPKSubPkg refuses a path or subpkg that leaves
        // the sandbox before downloading, and answers -1 when its fields are missing; setConfig
        // without a configKey and uploadImage without all its keys fail.
        String[][] rows = {
                {"readTextFile", "{\"file\":\"save/a.txt\"}", "0 " + hello},
                {"readTextFile", "{\"file\":\"../../secret.txt\"}", "5 file_not_exist"},
                {"writeTextFile", "{\"file\":\"save/b.txt\",\"text\":\"" + hello + "\"}", "0 ok"},
                {"writeTextFile", "{\"file\":\"../../b.txt\",\"text\":\"" + hello + "\"}", "5 "},
                {"readBinFileBase64", "{\"path\":\"" + sandbox + "/save/b.txt\"}", "0 " + hello},
                {"readBinFileBase64", "{\"path\":\"" + sandbox + "/none\"}", "5 "},
                {"readBinFileBase64", "{\"path\":\"" + saved + "\"}", "5 "},
                {"downloadGPKSubPkg", "{\"url\":\"" + zipUrl + "\",\"md5\":\"" + FileIOUtils.getFileMd5(zip.getPath()) + "\",\"path\":\"up_res\",\"subpkg\":\"map\"}", "0 ok"},
                {"downloadGPKSubPkg", "{\"url\":\"" + zipUrl + "\",\"md5\":\"00\",\"path\":\"../..\",\"subpkg\":\"map\"}", "-1 sandbox_path_error"},
                {"downloadGPKSubPkg", "{\"url\":\"" + zipUrl + "\",\"md5\":\"00\",\"path\":\"up_res\",\"subpkg\":\"..\"}", "-1 sandbox_path_error"},
                {"downloadGPKSubPkg", "{\"url\":\"" + zipUrl + "\"}", "-1 "},
                {"setConfig", "{\"bucket\":\"b\"}", "-1 "},
                {"uploadImage", "{\"accessKey\":\"k\"}", "2 "},
        };
        try {
            for (String[] row : rows) {
                // The command and its param form the message, so a failure names its row.
                assertEquals(row[0] + " " + row[1], row[2], call(row[0], row[1]));
            }
        } finally {
            files.stop();
        }
        // The refused write left no file outside the sandbox.
        assertTrue(!new File(sandbox, "../../b.txt").exists());
        // The sub package is unzipped under sandbox/up_res/map, keeping each entry's path.
        assertEquals("tile", new String(Files.readAllBytes(new File(sandbox, "up_res/map/tiles/t1.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void readBinFileBase64BeforeThePluginManagerStartsKeepsOutOfTheAppsData() throws Exception {
        Field f = PluginPathUtils.class.getDeclaredField("sPluginPath"); // as in a process where no plugin-manager call came
        f.setAccessible(true);
        Object started = f.get(null);
        // With the path unset, a read of a file in the app's files folder is still expected to
        // answer 5.
        f.set(null, null);
        try {
            load(PAGE);
            File saved = new File(activity.getFilesDir(), "saved.txt");
            Files.write(saved.toPath(), new byte[]{2});
            assertEquals("5 ", call("readBinFileBase64", "{\"path\":\"" + saved + "\"}"));
        } finally {
            // The path is restored so that later tests in the same JVM see the manager as it was.
            f.set(null, started);
        }
    }

    @Test
    public void pickImageAndTakePhotoAnswerWithTheFileOrCancel() throws Exception {
        load(PAGE);
        File picture = new File(activity.getFilesDir(), "pic.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});

        String t = page("pickImage", "");
        PhotoActivity photo = photoActivity();
        // The picker's result reaches PhotoActivity with the picture's file Uri as its data.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The test expects the picked file's path in url, and PhotoActivity to finish after
        // answering.
        assertEquals("0 { \"url\": \"" + picture + "\" }", callback(t));
        assertTrue(photo.isFinishing());

        t = page("pickImage", "");
        photo = photoActivity();
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // A cancelled pick answers code 1 with an empty url.
        assertEquals("1 { \"url\": \"\" }", callback(t));

        t = page("takePhoto", "");
        photo = photoActivity();
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names its output file through EXTRA_OUTPUT; its last path segment
        // names a file in the cache folder, which the test writes as the camera would.
        File shot = new File(activity.getCacheDir(), ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        Files.write(shot.toPath(), new byte[]{4, 5}); // the camera writes it
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        // With RESULT_OK and no data intent, the answer names the output file that the camera
        // wrote.
        assertEquals("0 { \"url\": \"" + shot + "\" }", callback(t));
    }

    /** A file page reads no other files and reaches no other origin; a secure page loads no plain-HTTP content. */
    private static void assertPageKeptToItsOrigin(WebView v) {
        assertFalse(v.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(v.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, v.getSettings().getMixedContentMode());
    }

    /** The PhotoActivity that the page's command started, as Android starts it. */
    private PhotoActivity photoActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities without creating them, so this builds
        // PhotoActivity from the recorded intent and runs setup (create, start, resume).
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    @Test
    public void x5ViewWhenTheConfigAsksForIt() throws Exception {
        Field f = TPFSdk.class.getDeclaredField("configInfo"); // as if the config asset said x5=1
        f.setAccessible(true);
        TPFSdkInfo config = (TPFSdkInfo) f.get(TPFSdk.getInstance());
        // Changes the SDK's live config object in place; the finally block sets it back to "0" for
        // later tests.
        config.put("x5", "1");
        QbSdk.initTbsSettings(Collections.singletonMap(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, (Object) "false")); // no X5 reports from tests
        try {
            load("http://127.0.0.1:1/x5.html");
            // With x5 "1" the plugin view is a TPFX5WebView, and view() reaches the Android web
            // view it wraps.
            assertTrue(tpfView() instanceof TPFX5WebView);
            assertPageKeptToItsOrigin(view());
            // The X5 view is also given the kit, here matched by its callNative definition.
            assertTrue(RecordingWebView.scripts.get(0).contains("helper.callNative = function (cmd, param, callback)"));
            assertEquals(View.VISIBLE, tpfView().getVisibility());
            assertTrue(call("environmentConfig", "").startsWith("0 {"));
        } finally {
            config.put("x5", "0");
        }
    }

    @Test
    public void uploadImagePutsThePictureIntoObjectStorage() throws Exception {
        OssServer oss = new OssServer();
        // start returns the endpoint that setConfig passes to the SDK.
        String endPoint = oss.start();
        oss.createBucket("shots");
        load(PAGE);
        File picture = new File(activity.getFilesDir(), "pic.jpg");
        Files.write(picture.toPath(), new byte[]{7, 8, 9});
        // Expected object key: the dir "img/", the file's md5 in upper case, then ".jpg".
        String key = "img/" + FileIOUtils.getFileMd5(picture.getPath()).toUpperCase() + ".jpg";
        try {
            // setConfig with configKey oss_config answers "0 " and sets the endpoint, bucket, CDN
            // base and dir used by uploads.
            assertEquals("0 ", call("setConfig", "{\"configKey\":\"oss_config\",\"endPoint\":\"" + endPoint + "\",\"bucket\":\"shots\",\"cdn\":\"https://cdn.test/\",\"dir\":\"img/\"}"));
            // The security token is passed base64-encoded.
            String sts = Base64.encodeToString("sts-token".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            // The answer gives the CDN URL of the key and a thumbnail URL with resize,l_100 added.
            assertEquals("0 {\"thumbnails\":\"https://cdn.test/" + key + "?x-oss-process=image/resize,l_100\",\"url\":\"https://cdn.test/" + key + "\"}",
                    call("uploadImage", "{\"accessKey\":\"ak\",\"secretKey\":\"sk\",\"securityToken\":\"" + sts + "\",\"path\":\"" + picture + "\"}"));
            // The stored object holds exactly the picture's bytes.
            assertArrayEquals(new byte[]{7, 8, 9}, oss.getObject("shots", key));
        } finally {
            oss.stop();
        }
    }
}
