/*
 * Exposes static entry points that forward account, payment, ad, reporting and device calls to the
 * TPFUnitySdk singleton. Most methods build a JSONObject from their arguments under fixed key
 * names and pass its string form to one SDK method; the rest pass their arguments straight through
 * or return the SDK's result. Two static fields hold device state written by JsxActivity.onCreate,
 * so NeedAdjustTop reads a meaningful flag only after that activity has been created.
 */
package com.valrono.jsx.sysdkpluginutil;

import android.os.Build;
import android.util.Log;

import com.telvonix.sdk.unity.TPFUnitySdk;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class SYSDKPluginUtil {
    private static String LOG_TAG = "SYSDKPluginUtil_Android";
    /**
     * Set in JsxActivity.onCreate from the package manager's system-feature check; until then it
     * stays false, which makes NeedAdjustTop return false.
     */
    public static boolean mIsOppoNoche = false;
    /**
     * Set in JsxActivity.onCreate from TelephonyManager.getDeviceId only when READ_PHONE_STATE is
     * granted; otherwise it keeps the empty string.
     */
    public static String mSysIMEI = "";

    public SYSDKPluginUtil() {
        super();
    }

    /**
     * Finishes the current Unity activity, which must be non-null here, and then kills this app's
     * own process; once killProcess runs on the own pid, nothing after it executes.
     */
    public static void KillProcess() {
        Log.v(SYSDKPluginUtil.LOG_TAG, "[SYSDKPluginUtil] KillProcess => ");

        UnityPlayer.currentActivity.finish();

        android.os.Process.killProcess(android.os.Process.myPid());

    }

    /**
     * Returns true only when the feature flag is set and Build.MODEL equals "PBAM00" exactly, case
     * included; for example a flag of false gives false for any model, and a model differing only
     * in letter case also gives false.
     */
    public static boolean NeedAdjustTop() {
        String sysType = SYSDKPluginUtil.getSystemModel();
        Log.v(LOG_TAG, "NeedAdjustTop sysType => " + sysType + " / mIsOppoNoche => " + SYSDKPluginUtil.mIsOppoNoche);
        return SYSDKPluginUtil.mIsOppoNoche && sysType.equals("PBAM00");
    }

    public static void bindAccount(String id, String tokenL, String phoneNum, String msgCode, String password) {
        JSONObject jsonObj = new JSONObject();
        // If a put throws, the stack trace is printed and the object is still sent with the keys
        // added before the failure; a null String argument leaves its key out, since Android's
        // JSONObject.put removes the mapping for a null value. Every JSON builder below handles
        // failures the same way.
        try {
            jsonObj.put("id", id);
            jsonObj.put("tokenL", tokenL);
            jsonObj.put("phoneNum", phoneNum);
            jsonObj.put("msgCode", msgCode);
            jsonObj.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().bindAccount(jsonObj.toString());
    }

    /**
     * Passes the caller's JSON string through unchanged, without parsing or checking it.
     */
    public static void coinTrade(String eventJson) {
        TPFUnitySdk.getInstance().coinTradeEvent(eventJson);
    }

    /**
     * Wraps the id alone, so "A1" is sent as {"OrderId":"A1"}.
     */
    public static void confirmOrder(String orderId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("OrderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().confirmOrder(jsonObj.toString());
    }

    public static void customEventReport(String webSiteName, String urlPaht, String eventJson) {
        TPFUnitySdk.getInstance().eventReport(webSiteName, urlPaht, eventJson);
    }

    public static boolean exit() {
        return TPFUnitySdk.getInstance().exit();
    }

    /**
     * userId is sent under the key account, not userId.
     */
    public static void forgetPwd(String userId, String phoneNum, String newPassword, String msgCode) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("account", userId);
            jsonObj.put("phoneNum", phoneNum);
            jsonObj.put("newPassword", newPassword);
            jsonObj.put("msgCode", msgCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().forgetPwd(jsonObj.toString());
    }

    /**
     * The value comes from the SDK's getDeviceId and is logged before being returned; the
     * empty-string initialisation is always overwritten by that call.
     */
    public static String getAndroiIMEI() {
        String deviceID = "";
        deviceID = TPFUnitySdk.getInstance().getDeviceId();
        Log.v(LOG_TAG, "getAndroiIMEI deviceID => " + deviceID);
        return deviceID;
    }

    public static String getChannelId() {
        return TPFUnitySdk.getInstance().getChannelId();
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static void loadAd(int adType, String adId) {
        TPFUnitySdk.getInstance().loadAd(adType, adId);
    }

    /**
     * login, loginOfficial and loginYYB all reach the same SDK login method; this one passes null
     * instead of a JSON string, so the SDK receives no parameters.
     */
    public static void login() {
        TPFUnitySdk.getInstance().login(null);
    }

    /**
     * The ints and the boolean are stored as JSON numbers and a JSON boolean, not strings; for
     * example accountType 2 and showLoading true become "accountType":2 and "showLoading":true.
     */
    public static void loginOfficial(String account, int accountType, String password, int type, int checkType, boolean showLoading) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("account", account);
            jsonObj.put("accountType", accountType);
            jsonObj.put("password", password);
            jsonObj.put("type", type);
            jsonObj.put("checkType", checkType);
            jsonObj.put("showLoading", showLoading);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().login(jsonObj.toString());
    }

    /**
     * Sends only yybLoginType, so 1 becomes {"yybLoginType":1}, through the same login call as the
     * other login methods.
     */
    public static void loginYYB(int yybLoginType) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("yybLoginType", yybLoginType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().login(jsonObj.toString());
    }

    public static boolean logout() {
        return TPFUnitySdk.getInstance().logout();
    }

    /**
     * The caller's data string is stored as the string value of Extra, escaped, not as a nested
     * JSON object.
     */
    public static void pay(String orderId, String data) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("OrderId", orderId);
            jsonObj.put("Extra", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().pay(jsonObj.toString());
    }

    /**
     * All thirteen parameters are strings, so every value, including Amount, BuyNum and Price, is
     * sent as a JSON string; each key is fixed by which argument position it is put from below, so
     * callers must pass arguments in this order.
     */
    public static void prepay(String productId, String productName, String productDesc, String productPrice, String productIndex, String extra, String data1, String data2, String data3, String data4, String data5, String data6, String data7) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("ProductId", productId);
            jsonObj.put("ProductName", productName);
            jsonObj.put("ProductDesc", productDesc);
            jsonObj.put("Amount", productPrice);
            jsonObj.put("BuyNum", productIndex);
            jsonObj.put("Price", extra);
            jsonObj.put("CpExtra", data1);
            jsonObj.put("NotifyUrl", data2);
            jsonObj.put("UserId", data3);
            jsonObj.put("RoleId", data4);
            jsonObj.put("ServerId", data5);
            jsonObj.put("AutoPay", data6);
            jsonObj.put("PayMethod", data7);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().prePay(jsonObj.toString());
    }

    public static void propTrade(String eventJson) {
        TPFUnitySdk.getInstance().propTradeEvent(eventJson);
    }

    public static void queryOrder(String orderId) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("OrderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().queryOrder(jsonObj.toString());
    }

    /**
     * time and queryStatus are sent as JSON numbers and the two ids as JSON strings.
     */
    public static void queryOrderList(String roldId, String serverId, int time, int queryStatus) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("RoleId", roldId);
            jsonObj.put("UserId", serverId);
            jsonObj.put("Time", time);
            jsonObj.put("QueryStatus", queryStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().queryOrderList(jsonObj.toString());
    }

    public static void queryRealName(String userId, String token) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", userId);
            jsonObj.put("token", token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().queryRealName(jsonObj.toString());
    }

    public static void queryUserBind(String id, String guestToken) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("id", id);
            jsonObj.put("guestToken", guestToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().queryUserBind(jsonObj.toString());
    }

    public static void realNameVerify(String userId, String token, String id, String tokenL, String idCard, String realName, String cardType) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("userId", userId);
            jsonObj.put("token", token);
            jsonObj.put("id", id);
            jsonObj.put("tokenL", tokenL);
            jsonObj.put("idCard", idCard);
            jsonObj.put("realName", realName);
            jsonObj.put("cardType", cardType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().realNameVerify(jsonObj.toString());
    }

    /**
     * showLoading carries the checked flag, and the SDK's boolean result from register is returned
     * to the caller as is.
     */
    public static boolean register(int type, String phoneNum, String msgCode, String password, boolean checked) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", type);
            jsonObj.put("phoneNum", phoneNum);
            jsonObj.put("msgCode", msgCode);
            jsonObj.put("password", password);
            jsonObj.put("showLoading", checked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return TPFUnitySdk.getInstance().register(jsonObj.toString());
    }

    /**
     * Like loadAd, passes the ad type and id straight through without JSON wrapping.
     */
    public static void showAd(int adType, String adId) {
        TPFUnitySdk.getInstance().showAd(adType, adId);
    }

    /**
     * All role fields, including RoleLevel and vip, are sent as JSON strings because the
     * parameters are strings.
     */
    public static void submitRoleInfo(String roleId, String roleName, String roleLevel, String serverId, String serverName, String vip) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("RoleId", roleId);
            jsonObj.put("RoleName", roleName);
            jsonObj.put("RoleLevel", roleLevel);
            jsonObj.put("ServerId", serverId);
            jsonObj.put("ServerName", serverName);
            jsonObj.put("vip", vip);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().submitInfo(jsonObj.toString());
    }

    public static boolean switchLogin() {
        return TPFUnitySdk.getInstance().switchLogin();
    }

    public static void verifyCode(int type, String phoneNum) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("type", type);
            jsonObj.put("phoneNum", phoneNum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TPFUnitySdk.getInstance().verifyCode(jsonObj.toString());
    }
}
