/*
 * Holds the SDK's process-wide state in one lazily made instance: the Application, the current
 * Activity, the parsed config asset and the chosen environment section. The host calls the
 * application hooks first, then the launcher and game-activity hooks. onCreate(Activity) must come
 * before any facade use, because each facade is made with whatever getContext() returns. Activity
 * lifecycle calls fan out to the registered listeners, the config getters read configInfo, and
 * every result method hands its code, message and info straight to TPFUnitySdk.
 */
package com.telvonix.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.listen.TPFDefaultActivityListener;
import com.telvonix.sdk.module.TPFPay;
import com.telvonix.sdk.module.TPFPluginDownload;
import com.telvonix.sdk.module.TPFUser;
import com.telvonix.sdk.unity.TPFUnitySdk;
import com.telvonix.sdk.util.TPFDeviceEx;
import com.telvonix.sdk.util.TPFLog;
import com.telvonix.sdk.util.TPFUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * SDK core: app and activity lifecycle, the SDK config asset, and the result callbacks, which
 * reach the game through TPFUnitySdk.
 */
public class TPFSdk {
    private static final String TAG = "TPF_Sdk";

    /**
     * The SDK config asset (assets/tpfSdk_Config.properties).
     */
    public static final String CONFIG_FILE = "tpfSdk_Config.properties";

    public static final String KEY_APP_ID = "TPF_AppID";
    public static final String KEY_CHANNEL_ID = "TPF_ChannelID";
    public static final String KEY_APP_KEY = "TPF_AppKey";
    public static final String KEY_APP_SECRET = "TPF_AppSecret";
    public static final String KEY_PK_ID = "TPF_PKID";
    public static final String KEY_PAY_ID = "TPF_PayID";
    public static final String KEY_PF_ID = "TPF_PFID";
    public static final String KEY_TPF_LOGIN = "TPF_Login";
    public static final String KEY_IS_SINGLE = "TPF_IsSingle";

    /**
     * Version of this SDK, injected into plugin web pages.
     */
    private static final int SDK_VERSION_CODE = 100;

    /**
     * Code of an onDownloadProgress(Ex) message for the game.
     */
    public static final int CODE_DOWNLOAD_PROGRESS = 36;
    /**
     * Code of an onPluginNotify message for the game.
     */
    public static final int CODE_PLUGIN_NOTIFY = 60;

    /**
     * Made on the first getInstance call; the second check inside the synchronized block keeps two
     * racing first calls from making two instances.
     */
    private static TPFSdk instance;

    /**
     * Set both in onAttachBaseContext and in onCreate(Application), so getApplication works from
     * the earliest hook on.
     */
    private Application application;
    /**
     * Set by onLaunchCreate and again by each onCreate(Activity); onDestroy does not clear it.
     */
    private Activity activity;
    /**
     * The SDK config asset; empty until the app is created.
     */
    private TPFSdkInfo configInfo = new TPFSdkInfo();
    /**
     * The selected section of tpfSdk_Env.cfg; null when there is none.
     */
    private TPFSdkInfo environCfg;
    /**
     * Copy-on-write list: each loop below walks a snapshot, so adding a listener or clearing the
     * list during a callback does not break the loop, and a listener added mid-call is not told of
     * that call.
     */
    private final List<TPFDefaultActivityListener> activityListeners =
            new CopyOnWriteArrayList<TPFDefaultActivityListener>();

    public static TPFSdk getInstance() {
        if (instance == null) {
            synchronized (TPFSdk.class) {
                if (instance == null) {
                    instance = new TPFSdk();
                }
            }
        }
        return instance;
    }

    private TPFSdk() {
    }

    // ---------------------------------------------------------------- application lifecycle

    public void onAttachBaseContext(Application app, Context base) {
        TPFLog.d(TAG, "onAttachBaseContext");
        // Stored here so getApplication already works before onCreate(Application).
        this.application = app;
    }

    /**
     * Reads the SDK config asset and tpfSdk_Env.cfg, sets the device uid and initialises the
     * game-center SDK.
     */
    public void onCreate(Application app) {
        TPFLog.d(TAG, "onCreate application");
        this.application = app;
        // Replaces the empty info made at field setup; before this, every config getter returns
        // null, getChannelID returns 0 and isSingle returns false.
        configInfo = TPFUtil.getTPFConfig(app, CONFIG_FILE);
        TPFUtil.initEnvironmentConfig();
        TPFDeviceEx.initUID(app);
        // The config is read first so that this init receives the asset's values rather than the
        // empty info.
        XiaoMiSDK.getInstance().init(configInfo, app);
    }

    public void onConfigurationChanged(Application app, Configuration newConfig) {
        // Only logged; the game activity's configuration changes reach listeners through
        // onConfigurationChanged(Configuration).
        TPFLog.d(TAG, "onConfigurationChanged application");
    }

    public void onLowMemory(Application app) {
        TPFLog.d(TAG, "onLowMemory");
    }

    public void onTrimMemory(Application app, int level) {
        TPFLog.d(TAG, "onTrimMemory level:" + level);
    }

    // ---------------------------------------------------------------- launcher activity

    public void onLaunchCreate(Activity launcher) {
        TPFLog.d(TAG, "onLaunchCreate");
        // The launcher becomes the current activity, so facades made before the game activity's
        // onCreate are given it.
        this.activity = launcher;
    }

    public void onLaunchNewIntent(Intent intent) {
        // Only logged; unlike onNewIntent, the intent is not passed on to listeners.
        TPFLog.d(TAG, "onLaunchNewIntent");
    }

    // ---------------------------------------------------------------- game activity lifecycle

    /**
     * Adds a listener that is told of each lifecycle call of the game activity. Listeners are kept
     * until that activity is destroyed.
     */
    public void setActivityListener(TPFDefaultActivityListener listener) {
        // Null is ignored. The list has no duplicate check, so the same listener added twice is
        // called twice.
        if (listener != null) {
            activityListeners.add(listener);
        }
    }

    /**
     * Makes the facades (user, pay, plugin download, plugin log) with this activity, then tells
     * the listeners they added.
     */
    public void onCreate(Activity activity) {
        TPFLog.d(TAG, "onCreate activity");
        // Must be set before the facades below are made, because TPFFacade.initFacade reads
        // getContext() and passes it to each constructor.
        this.activity = activity;
        // Each init replaces its module's facade with a new one, so a recreated activity gets
        // facades bound to it.
        TPFUser.getInstance().init();
        TPFPay.getInstance().init();
        TPFPluginDownload.getInstance().init();
        // The log facade is made through TPFFacade directly and kept there, reachable with
        // TPFFacade.getPluginLog, rather than in a module.
        TPFFacade.getInstance().initFacade(TPFFacade.TYPE_PLUGIN_LOG);
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onCreate();
        }
    }

    public void onStart() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onStart();
        }
    }

    public void onResume() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onResume();
        }
    }

    public void onPause() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onPause();
        }
    }

    public void onStop() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onStop();
        }
    }

    public void onRestart() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onRestart();
        }
    }

    /**
     * Tells the listeners, then drops them: the next onCreate(Activity) makes new facades, which
     * add their listeners again.
     */
    public void onDestroy() {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onDestroy();
        }
        // Cleared only after the loop, so every listener gets onDestroy; the loop's snapshot is
        // not affected.
        activityListeners.clear();
    }

    public void onNewIntent(Intent intent) {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (TPFDefaultActivityListener listener : activityListeners) {
            listener.onConfigurationChanged(newConfig);
        }
    }

    // ---------------------------------------------------------------- getters

    /**
     * The current Activity.
     */
    public Activity getContext() {
        return activity;
    }

    public Application getApplication() {
        return application;
    }

    /**
     * A value of the SDK config asset; null if absent.
     */
    public String getTpfSdkConfigParam(String key) {
        // Reads configInfo as it is now, so before onCreate(Application) every key gives null.
        return configInfo.getString(key);
    }

    public String getAppIDEx() {
        return getTpfSdkConfigParam(KEY_APP_ID);
    }

    public String getChannelIDEx() {
        return getTpfSdkConfigParam(KEY_CHANNEL_ID);
    }

    /**
     * The channel id as a number; 0 if absent.
     */
    public int getChannelID() {
        // getInt trims and parses the text, e.g. " 12 " gives 12. A non-numeric value makes it
        // throw NumberFormatException to the caller; only an absent key gives 0.
        Integer channelId = configInfo.getInt(KEY_CHANNEL_ID);
        return channelId == null ? 0 : channelId;
    }

    public String getAppKey() {
        return getTpfSdkConfigParam(KEY_APP_KEY);
    }

    public String getAppSecret() {
        return getTpfSdkConfigParam(KEY_APP_SECRET);
    }

    public String getPKID() {
        return getTpfSdkConfigParam(KEY_PK_ID);
    }

    public String getPayID() {
        return getTpfSdkConfigParam(KEY_PAY_ID);
    }

    public String getPFID() {
        return getTpfSdkConfigParam(KEY_PF_ID);
    }

    /**
     * "1" when the login goes on to TPF channel auth.
     */
    public String getTpfLogin() {
        return getTpfSdkConfigParam(KEY_TPF_LOGIN);
    }

    /**
     * True for a single-player (offline) game.
     */
    public boolean isSingle() {
        // Only the exact text "1" counts: absent, "0", "true" or " 1" all give false. An absent
        // key cannot throw, because the literal is the receiver of equals.
        return "1".equals(getTpfSdkConfigParam(KEY_IS_SINGLE));
    }

    /**
     * The SDK's device id.
     */
    public String getTpfUID() {
        // Read straight from TPFDeviceEx's static field, which onCreate(Application) fills through
        // initUID.
        return TPFDeviceEx.tpfUID;
    }

    public int getSDKVersionCode() {
        return SDK_VERSION_CODE;
    }

    public void setEnvironCfg(TPFSdkInfo environCfg) {
        this.environCfg = environCfg;
    }

    /**
     * The selected section of tpfSdk_Env.cfg as JSON; "{}" when there is none.
     */
    public String getEnvironmentConfig() {
        // Example: with no section set, the game gets "{}"; with a section holding host=a, it gets
        // {"host":"a"}.
        return environCfg == null ? "{}" : environCfg.toJson();
    }

    // ---------------------------------------------------------------- results for the game

    public void onLoginResult(int code, String msg, TPFSdkInfo info) {
        // Login, pay, exit and the other results below all go through the same sendResult, so the
        // game tells them apart only by code and message.
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onLoginResultEx(int code, String msg, TPFSdkInfo info, JSONObject extra) {
        // The Ex forms add a JSON extra next to the info; the plain forms send none.
        TPFUnitySdk.getInstance().sendResultEx(code, msg, info, extra);
    }

    public void onPayResult(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onExitResult(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onRegisterResult(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onRegisterResultEx(int code, String msg, TPFSdkInfo info, JSONObject extra) {
        TPFUnitySdk.getInstance().sendResultEx(code, msg, info, extra);
    }

    public void onVerifyCode(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onPwdChangeResult(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onBindAccountResult(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    public void onRealNameVerify(int code, String msg, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, msg, info);
    }

    /**
     * A result named by its event key (e.g. "CommonEventKey_PrePay"), which the game gets as
     * "key".
     */
    public void onCommonResult(int code, String msg, String key, TPFSdkInfo info) {
        // The info goes as info and the extra is null; onCommonResultEx does the reverse, so a
        // common result carries one or the other, never both.
        TPFUnitySdk.getInstance().sendCommonResult(code, msg, key, info, null);
    }

    public void onCommonResultEx(int code, String msg, String key, JSONObject extra) {
        TPFUnitySdk.getInstance().sendCommonResult(code, msg, key, null, extra);
    }

    public void onDownloadProgress(TPFSdkInfo info) {
        // The code is always 36 and the message names the callback, so the game can tell progress
        // apart from onDownloadResult, whose code is the outcome.
        TPFUnitySdk.getInstance().sendResult(CODE_DOWNLOAD_PROGRESS, "onDownloadProgress", info);
    }

    public void onDownloadProgressEx(TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResultEx(CODE_DOWNLOAD_PROGRESS, "onDownloadProgressEx", info, null);
    }

    /**
     * code 0 = done, 37 = failed, 38 = md5 mismatch.
     */
    public void onDownloadResult(int code, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResult(code, "onDownloadResult", info);
    }

    public void onDownloadResultEx(int code, TPFSdkInfo info) {
        TPFUnitySdk.getInstance().sendResultEx(code, "onDownloadResultEx", info, null);
    }

    /**
     * A notice from a plugin (JSON object of strings) for the game.
     */
    public void onPluginNotify(String param) {
        // The string is parsed by TPFSdkInfo(String): an empty or unparsable param gives an empty
        // info, and non-string values arrive as their text.
        TPFUnitySdk.getInstance().sendResult(CODE_PLUGIN_NOTIFY, "onPluginNotify", new TPFSdkInfo(param));
    }
}
