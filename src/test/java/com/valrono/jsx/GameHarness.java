/*
 * Shared helpers for the Robolectric tests. writeEnv writes the environment config file to
 * external storage and loads it; startGame starts JsxActivity with permissions granted and an
 * empty message log; messages and awaitResult read back what the game received.
 * UnityPlayer.sentMessages is the record all of these share: startGame empties it, and the readers
 * parse the payload of each entry as JSON. Tests call writeEnv before startGame when the start
 * must see new hosts, and idle after any call that posts work to the main looper.
 */
package com.valrono.jsx;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFUtil;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test harness: writes tpfSdk_Env.cfg as the start does, starts the game screen as Android does (the app's start has initialised the game-center stand-in),
 * and reads the messages the game receives through UnityPlayer.UnitySendMessage.
 */
public final class GameHarness {

    private GameHarness() {
    }

    /** Writes tpfSdk_Env.cfg with the given hosts (keys as TPFUtil.updateHost reads them) and reads it in. */
    public static void writeEnv(Map<String, String> hosts) throws JSONException {
        JSONObject env = new JSONObject(hosts);
        // The file names the active environment under environmentKey and keeps that environment's
        // hosts under the same name, here "local".
        JSONObject cfg = new JSONObject().put("environmentKey", "local").put("local", env);
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tpfSdk_Env.cfg";
        FileIOUtils.writeFileFromString(path, cfg.toString());
        // Read back at once, so the hosts apply from now on without waiting for the app to load
        // the file.
        TPFUtil.initEnvironmentConfig();
    }

    /** Starts JsxActivity (created, started, resumed) with the phone-state and storage permissions granted. */
    public static ActivityController<JsxActivity> startGame() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup, which runs onCreate, onStart and onResume in one go.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Earlier tests' messages are dropped so messages() and awaitResult only see this game's
        // answers.
        UnityPlayer.sentMessages.clear();
        forgetFileProviderPaths();
        ActivityController<JsxActivity> controller = Robolectric.buildActivity(JsxActivity.class).setup();
        idle();
        return controller;
    }

    /** FileProvider keeps the folders of the first test that used it; each test has new ones. */
    private static void forgetFileProviderPaths() {
        try {
            // sCache is private and static, so reflection is needed; if the field is ever renamed
            // this throws and fails the test instead of leaving stale paths.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // Runs every task that is due now on the main looper; tasks posted with a delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message the game has received so far, as JSON objects. */
    public static List<JSONObject> messages() {
        List<JSONObject> list = new ArrayList<>();
        // Copies while holding the list's monitor, so a writer that locks the same list cannot
        // change it during the loop.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] m : UnityPlayer.sentMessages) {
                try {
                    // Entries are the three UnitySendMessage arguments (object, method, message);
                    // only the message is parsed.
                    list.add(new JSONObject(m[2]));
                } catch (JSONException e) {
                    throw new AssertionError("not JSON: " + m[2]);
                }
            }
        }
        return list;
    }

    /** Waits (running the main looper) until the game receives a message with one of the codes; returns it. */
    public static JSONObject awaitResult(int... codes) throws InterruptedException {
        // Gives up after 10 s of wall time, because answers can come from network threads the
        // looper does not control.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            // Scans all messages oldest first, so the earliest match wins; optInt gives 0 for a
            // message without a code, so asking for code 0 would match such a message.
            for (JSONObject m : messages()) {
                for (int code : codes) {
                    if (m.optInt("code") == code) {
                        return m;
                    }
                }
            }
            // Sleeps 20 ms between rounds so background threads get time to post their answers.
            Thread.sleep(20);
        }
        // The failure lists what did arrive, to show which answer came instead.
        throw new AssertionError("no result " + java.util.Arrays.toString(codes) + " in " + messages());
    }
}
