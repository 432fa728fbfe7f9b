/*
 * Connects a Unity game to the SDK through one lazily created instance. Lifecycle calls from the
 * game's Application and activities pass unchanged to TPFSdk. Account and pay calls wrap the
 * game's JSON in TPFSdkInfo and go to TPFUser, TPFLogin, TPFPay or TPFSinglePay, and ad calls go
 * to AdService with one shared listener. Results flow the other way: sendResult, sendResultEx,
 * sendCommonResult and the ad listener all build JSON and hand it to send, the only place that
 * talks to Unity. Event reports are POSTed on their own okhttp client, and their outcome is only
 * logged.
 */
package com.telvonix.sdk.unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.define.TPFUrl;
import com.telvonix.sdk.module.TPFPay;
import com.telvonix.sdk.module.TPFUser;
import com.telvonix.sdk.net.login.TPFLogin;
import com.telvonix.sdk.net.pay.TPFSinglePay;
import com.telvonix.sdk.util.OkHttpUtil;
import com.telvonix.sdk.util.TPFLog;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.ads.AdService;

/**
 * Bridge between the Unity game and the SDK: lifecycle calls go to TPFSdk, game calls to the SDK
 * modules, and every result goes to the game as
 * UnityPlayer.UnitySendMessage("TPFUnitySdk", "OnTPFResult", {"code","msg","data"[,"extra"]}).
 */
public class TPFUnitySdk {
    private static final String TAG = "TPF_UnitySdk";

    /**
     * Name of the GameObject and of its method that receive every result; UnitySendMessage reaches
     * nothing unless the scene has an object with this name and a method with this name that takes
     * one string.
     */
    public static final String GAME_OBJECT = "TPFUnitySdk";
    public static final String GAME_METHOD = "OnTPFResult";

    /*
     * Codes of the ad service's answers for the game; no other result uses 70 to 73.
     */
    public static final int CODE_AD_LOADED = 70;
    public static final int CODE_AD_SHOWN = 71;
    public static final int CODE_AD_CLOSED = 72;
    public static final int CODE_AD_ERROR = 73;

    /**
     * Content type of every event report body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static TPFUnitySdk instance;

    private OkHttpClient reportClient;

    /**
     * Builds the bridge on first use. The second check, made under the class lock, keeps two first
     * callers from each constructing an instance.
     */
    public static TPFUnitySdk getInstance() {
        if (instance == null) {
            synchronized (TPFUnitySdk.class) {
                if (instance == null) {
                    instance = new TPFUnitySdk();
                }
            }
        }
        return instance;
    }

    private TPFUnitySdk() {
    }

    // ---------------------------------------------------------------- application lifecycle

    public void onAttachBaseContext(Application app, Context base) {
        // Each lifecycle method forwards its arguments unchanged to the same-named TPFSdk method;
        // this bridge keeps no state of its own for them.
        TPFSdk.getInstance().onAttachBaseContext(app, base);
    }

    public void onCreate(Application app) {
        TPFSdk.getInstance().onCreate(app);
    }

    public void onConfigurationChanged(Application app, Configuration newConfig) {
        TPFSdk.getInstance().onConfigurationChanged(app, newConfig);
    }

    public void onLowMemory(Application app) {
        TPFSdk.getInstance().onLowMemory(app);
    }

    public void onTrimMemory(Application app, int level) {
        TPFSdk.getInstance().onTrimMemory(app, level);
    }

    // ---------------------------------------------------------------- launcher activity

    public void onLaunchCreate(Activity activity) {
        TPFSdk.getInstance().onLaunchCreate(activity);
    }

    public void onLaunchNewIntent(Intent intent) {
        TPFSdk.getInstance().onLaunchNewIntent(intent);
    }

    // ---------------------------------------------------------------- game activity lifecycle

    public void onCreate(Activity activity) {
        TPFSdk.getInstance().onCreate(activity);
    }

    public void onStart() {
        TPFSdk.getInstance().onStart();
    }

    public void onResume() {
        TPFSdk.getInstance().onResume();
    }

    public void onPause() {
        TPFSdk.getInstance().onPause();
    }

    public void onStop() {
        TPFSdk.getInstance().onStop();
    }

    public void onRestart() {
        TPFSdk.getInstance().onRestart();
    }

    public void onDestroy() {
        TPFSdk.getInstance().onDestroy();
    }

    public void onNewIntent(Intent intent) {
        TPFSdk.getInstance().onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        TPFSdk.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        TPFSdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        TPFSdk.getInstance().onConfigurationChanged(newConfig);
    }

    // ---------------------------------------------------------------- account

    /**
     * null: channel login. With "account": TPF official login. Otherwise (e.g. yybLoginType):
     * channel login with the given info.
     */
    public void login(String json) {
        // Only a null json reaches the argument-less TPFUser login; any other string, even an
        // empty one, is wrapped in TPFSdkInfo first.
        if (json == null) {
            TPFUser.getInstance().login();
            return;
        }
        TPFSdkInfo info = new TPFSdkInfo(json);
        // The choice rests only on info.contains("account"); no other key affects which login is
        // used.
        if (info.contains("account")) {
            TPFLogin.getInstance().login(info);
        } else {
            TPFUser.getInstance().login(info);
        }
    }

    public boolean register(String json) {
        // Returns true whatever register does, so the value says nothing about the registration's
        // outcome.
        TPFLogin.getInstance().register(new TPFSdkInfo(json));
        return true;
    }

    public void verifyCode(String json) {
        TPFLogin.getInstance().verifyCode(new TPFSdkInfo(json));
    }

    public void forgetPwd(String json) {
        TPFLogin.getInstance().forgetPwd(new TPFSdkInfo(json));
    }

    public void bindAccount(String json) {
        TPFLogin.getInstance().bindAccount(new TPFSdkInfo(json));
    }

    public void queryUserBind(String json) {
        TPFUser.getInstance().checkAccountBind(new TPFSdkInfo(json));
    }

    public void realNameVerify(String json) {
        TPFUser.getInstance().realNameVerify(new TPFSdkInfo(json));
    }

    public void queryRealName(String json) {
        TPFUser.getInstance().queryAntiAddiction(new TPFSdkInfo(json));
    }

    public boolean logout() {
        return TPFUser.getInstance().logout();
    }

    public boolean switchLogin() {
        return TPFUser.getInstance().switchLogin();
    }

    public boolean exit() {
        return TPFUser.getInstance().exit();
    }

    public void submitInfo(String json) {
        TPFUser.getInstance().submitExtraData(new TPFSdkInfo(json));
    }

    public String getDeviceId() {
        return TPFSdk.getInstance().getTpfUID();
    }

    public String getChannelId() {
        return TPFSdk.getInstance().getChannelIDEx();
    }

    // ---------------------------------------------------------------- pay

    public void pay(String json) {
        // Payment goes through TPFPay, while the pre-pay and order calls below go through
        // TPFSinglePay.
        TPFPay.getInstance().pay(new TPFSdkInfo(json));
    }

    public void prePay(String json) {
        TPFSinglePay.getInstance().prePay(new TPFSdkInfo(json));
    }

    public void queryOrder(String json) {
        TPFSinglePay.getInstance().queryOrder(new TPFSdkInfo(json));
    }

    public void queryOrderList(String json) {
        TPFSinglePay.getInstance().queryOrderList(new TPFSdkInfo(json));
    }

    public void confirmOrder(String json) {
        TPFSinglePay.getInstance().confirmOrder(new TPFSdkInfo(json));
    }

    // ---------------------------------------------------------------- event reports

    /**
     * Posts the event to the data-report host with ?event=coinTrade.
     */
    public void coinTradeEvent(String json) {
        reportEvent(TPFUrl.DATA_REPORT, "coinTrade", json);
    }

    /**
     * Posts the event to the data-report host with ?event=propTrade.
     */
    public void propTradeEvent(String json) {
        reportEvent(TPFUrl.DATA_REPORT, "propTrade", json);
    }

    /**
     * Posts the event to webSiteName + urlPath.
     */
    public void eventReport(String webSiteName, String urlPath, String json) {
        // The two strings are joined with nothing between them, so the slash between host and path
        // must already be in one of them; no event parameter is added on this path.
        reportEvent(webSiteName + urlPath, null, json);
    }

    /**
     * Fire-and-forget POST whose result is only logged and never sent to the game. A string that
     * HttpUrl.parse rejects, such as one without an http or https scheme, is dropped before any
     * client is built.
     */
    private void reportEvent(String url, String event, String json) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            TPFLog.e(TAG, "event report: bad url " + url);
            return;
        }
        if (event != null) {
            // addQueryParameter encodes the value and keeps any query already present, so
            // .../report?a=1 becomes .../report?a=1&event=coinTrade.
            httpUrl = httpUrl.newBuilder().addQueryParameter("event", event).build();
        }
        // Built by the first valid report and reused by every later one.
        if (reportClient == null) {
            reportClient = OkHttpUtil.getOkHttpClientBuilder().build();
        }
        final String target = httpUrl.toString();
        Request request = new Request.Builder()
                .url(httpUrl)
                .post(RequestBody.create(JSON, json == null ? "" : json))
                .build();
        reportClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                TPFLog.e(TAG, "event report failed: " + target + " " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                TPFLog.d(TAG, "event report: " + target + " code:" + response.code());
                // The body is never read; closing the response releases its connection.
                response.close();
            }
        });
    }

    // ---------------------------------------------------------------- ads

    private final AdService.Listener adListener = new AdService.Listener() {
        // Maps the ad service's event names to codes 70 to 73. loaded, shown and closed each have
        // their own code, and every other name, null included, becomes CODE_AD_ERROR.
        @Override
        public void onAdEvent(String event, int adType, String adId, String error) {
            int code;
            if ("loaded".equals(event)) {
                code = CODE_AD_LOADED;
            } else if ("shown".equals(event)) {
                code = CODE_AD_SHOWN;
            } else if ("closed".equals(event)) {
                code = CODE_AD_CLOSED;
            } else {
                code = CODE_AD_ERROR;
            }
            JSONObject data = new JSONObject();
            try {
                data.put("adType", adType);
                data.put("adId", adId);
                // A null error is stored as JSON null so that the "error" key is always present;
                // JSONObject.put with a plain null would remove the key instead.
                data.put("error", error == null ? JSONObject.NULL : error);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The event name becomes msg, giving for example
            // {"code":70,"msg":"loaded","data":{"adType":1,"adId":"a1","error":null}}.
            send(code, event, data, null, null);
        }
    };

    public void loadAd(int adType, String adId) {
        // load and show register the same listener, so events from both reach the game in the same
        // shape.
        AdService.getInstance().load(adType, adId, adListener);
    }

    public void showAd(int adType, String adId) {
        AdService.getInstance().show(adType, adId, adListener);
    }

    // ---------------------------------------------------------------- results for the game

    /**
     * {"code","msg","data"}; data is {} when info is null.
     */
    public void sendResult(int code, String msg, TPFSdkInfo info) {
        send(code, msg, toJson(info), null, null);
    }

    /**
     * {"code","msg","data","extra"}; extra is {} when null.
     */
    public void sendResultEx(int code, String msg, TPFSdkInfo info, JSONObject extra) {
        send(code, msg, toJson(info), extra == null ? new JSONObject() : extra, null);
    }

    /**
     * {"code","msg","key","data"[,"extra"]}: key is the result's event key.
     */
    public void sendCommonResult(int code, String msg, String key, TPFSdkInfo info, JSONObject extra) {
        // Unlike sendResultEx, this form leaves the "extra" key out entirely when extra is null,
        // and it adds "key" only when key is non-null.
        send(code, msg, toJson(info), extra, key);
    }

    /**
     * A TPFSdkInfo whose toJson text is not a JSON object degrades to an empty data object rather
     * than stopping the send.
     */
    private static JSONObject toJson(TPFSdkInfo info) {
        if (info == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(info.toJson());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Every result leaves through this one method, so the game sees a single shape: code and msg
     * always, data always as an object from the callers here, and key and extra only when given.
     */
    private void send(int code, String msg, JSONObject data, JSONObject extra, String key) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            // A null msg is sent as "", so the game always receives a string.
            result.put("msg", msg == null ? "" : msg);
            if (key != null) {
                result.put("key", key);
            }
            result.put("data", data);
            if (extra != null) {
                result.put("extra", extra);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFLog.d(TAG, "result code:" + code);
        // UnitySendMessage queues the string for the named GameObject and returns; the game
        // handles it on Unity's side afterwards, not within this call.
        UnityPlayer.UnitySendMessage(GAME_OBJECT, GAME_METHOD, result.toString());
    }
}
