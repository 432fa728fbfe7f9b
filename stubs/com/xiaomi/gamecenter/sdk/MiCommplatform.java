/*
 * Stand-in for the game-center SDK's platform entry point, written from XiaoMiSDK's calls; not the
 * SDK's code. Sign-in makes an account kept on this device (its uid is stored in the app's
 * preferences, so a second sign-in gives the same uid) with a new random session each time. Pay
 * answers unpaid (-18003) and exit answers exit (10001) unless a test's own call sets another
 * code. Every answer is posted to the main looper.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;

public class MiCommplatform {

    /** Sign-in failed: not initialised or no activity. */
    public static final int LOGIN_FAILED = -102;
    /** Pay failed: the order is not paid. */
    public static final int PAY_FAILURE = -18003;
    /** The player confirmed the exit. */
    public static final int EXIT = 10001;

    private static final String PREFS = "gamecenter_stub_account";
    private static final String KEY_UID = "uid";

    private static final MiCommplatform instance = new MiCommplatform();
    private static final SecureRandom random = new SecureRandom();

    private static Context appContext;
    private static MiAppInfo appInfo;
    private static Activity mainActivity;
    private static MiBuyInfo lastBuyInfo;

    private static Integer nextLoginCode;
    private static boolean nextLoginWithSession = true;
    private static Integer nextPayCode;
    private static int exitCode = EXIT;

    private MiCommplatform() {
    }

    public static MiCommplatform getInstance() {
        return instance;
    }

    /** Records the app info and answers that init finished (code 0). */
    public static void Init(Context context, MiAppInfo info, final OnInitProcessListener listener) {
        appContext = context.getApplicationContext();
        appInfo = info;
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishInitProcess(new ArrayList<String>(), 0);
            }
        });
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        final int code;
        final MiAccountInfo account;
        if (appInfo == null || activity == null) {
            code = LOGIN_FAILED;
            account = null;
        } else {
            boolean withSession = true;
            if (nextLoginCode != null) {
                code = nextLoginCode;
                withSession = nextLoginWithSession;
                nextLoginCode = null;
                nextLoginWithSession = true;
            } else {
                code = 0;
            }
            if (code == 0) {
                String session = withSession ? UUID.randomUUID().toString().replace("-", "") : null;
                account = new MiAccountInfo(deviceUid(), session);
            } else {
                account = null;
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishLoginProcess(code, account);
            }
        });
    }

    /** Records the request; answers pay failure unless a test set the next result. */
    public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
        lastBuyInfo = buyInfo;
        final int code;
        if (appInfo == null || activity == null || nextPayCode == null) {
            code = PAY_FAILURE;
        } else {
            code = nextPayCode;
            nextPayCode = null;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.finishPayProcess(code);
            }
        });
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        final int code = exitCode;
        post(new Runnable() {
            @Override
            public void run() {
                listener.onExit(code);
            }
        });
    }

    public void onMainActivityCreate(Activity activity) {
        mainActivity = activity;
    }

    public void onMainActivityDestory() {
        mainActivity = null;
    }

    /** Test hook: the next sign-in answers this code; with code 0, withSession false gives no session. */
    public static void setNextLoginResult(int code, boolean withSession) {
        nextLoginCode = code;
        nextLoginWithSession = withSession;
    }

    /** Test hook: the next pay answers this code. */
    public static void setNextPayResult(int code) {
        nextPayCode = code;
    }

    /** Test hook: every exit answers this code from now on. */
    public static void setExitResult(int code) {
        exitCode = code;
    }

    /** The last purchase request, or null. */
    public static MiBuyInfo lastBuyInfo() {
        return lastBuyInfo;
    }

    /** The app info Init recorded, or null. */
    public static MiAppInfo appInfo() {
        return appInfo;
    }

    /** The activity given to onMainActivityCreate, null after onMainActivityDestory. */
    public static Activity mainActivity() {
        return mainActivity;
    }

    /** Test hook: back to the state before Init, with the default answers. */
    public static void reset() {
        appContext = null;
        appInfo = null;
        mainActivity = null;
        lastBuyInfo = null;
        nextLoginCode = null;
        nextLoginWithSession = true;
        nextPayCode = null;
        exitCode = EXIT;
    }

    /** The account uid of this device, made on the first sign-in. */
    private static String deviceUid() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uid = prefs.getString(KEY_UID, null);
        if (uid == null) {
            uid = String.valueOf(1000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000L);
            prefs.edit().putString(KEY_UID, uid).commit();
        }
        return uid;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
