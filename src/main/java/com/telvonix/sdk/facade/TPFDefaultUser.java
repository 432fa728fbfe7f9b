/*
 * Fallback account facade. Every method except loginCallback(Ex) reports failure to the game and
 * returns false. It does so either through a dedicated TPFSdk callback with a fixed code or
 * through the shared notSupport helper. The TPFSdkInfo arguments are ignored everywhere except in
 * loginCallback.
 */
package com.telvonix.sdk.facade;

import android.app.Activity;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.module.TPFUser;

/**
 * User facade of a channel that supports nothing. Each call the game makes returns false and
 * tells the game: through its own result callback where it has one (login 5, register 10011,
 * code 10021, password 10041, binding 10051, real name 10064), otherwise through a common result
 * with code NOT_SUPPORT and the method name under "Method". loginCallback(Ex) passes the verified
 * login on to the game.
 */
public class TPFDefaultUser implements IUser {

    /**
     * Code of the common result for a method the channel does not support.
     */
    public static final int NOT_SUPPORT = -5;

    /**
     * Event key that the game receives with each not-supported common result, so it can tell these
     * apart from other common results.
     */
    public static final String EVENT_KEY_NOT_SUPPORT = "CommonEventKey_NotSupport";

    /**
     * Nothing here needs the activity that a subclass passes.
     */
    public TPFDefaultUser(Activity activity) {
    }

    /**
     * Builds {"Method": name} and sends it as a common result with code -5 and the message "<name>
     * not support". It always returns false, so each caller can return it directly. Example:
     * logout sends code -5, the message "logout not support" and the key
     * CommonEventKey_NotSupport.
     */
    private boolean notSupport(String methodName) {
        TPFSdkInfo info = new TPFSdkInfo();
        info.put("Method", methodName);
        TPFSdk.getInstance().onCommonResult(NOT_SUPPORT, methodName + " not support", EVENT_KEY_NOT_SUPPORT, info);
        return false;
    }

    @Override
    public boolean isSupportMethod(String methodName) {
        return false;
    }

    @Override
    public boolean login() {
        // Login failures use the login callback with code 5 and no info, instead of the common
        // result.
        TPFSdk.getInstance().onLoginResult(5, "login not support", null);
        return false;
    }

    @Override
    public boolean login(TPFSdkInfo info) {
        TPFSdk.getInstance().onLoginResult(5, "login not support", null);
        return false;
    }

    /**
     * Passes the verified login on to the game with its "ErrorCode" (5 when absent).
     */
    @Override
    public boolean loginCallback(TPFSdkInfo info) {
        // A null info throws NullPointerException here, and a non-numeric ErrorCode throws
        // NumberFormatException from getInt. Example: ErrorCode "0" sends code 0 with the whole
        // info, and a missing ErrorCode sends 5.
        Integer code = info.getInt("ErrorCode");
        TPFSdk.getInstance().onLoginResult(code == null ? 5 : code, "", info);
        // The only true return in this class, since the result was passed on rather than refused.
        return true;
    }

    @Override
    public boolean loginCallbackEx(TPFSdkInfo info) {
        // Gives the same result as loginCallback; the Ex form adds nothing here.
        return loginCallback(info);
    }

    @Override
    public boolean switchLogin() {
        return notSupport(TPFUser.METHOD_NAME_SWITCHLOGIN);
    }

    @Override
    public boolean showAccountCenter() {
        return notSupport(TPFUser.METHOD_NAME_SHOWACCOUNTCENTER);
    }

    @Override
    public boolean logout() {
        return notSupport(TPFUser.METHOD_NAME_LOGOUT);
    }

    @Override
    public boolean submitExtraData(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_SUBMITEXTRADATA);
    }

    @Override
    public boolean exit() {
        return notSupport(TPFUser.METHOD_NAME_EXIT);
    }

    @Override
    public boolean queryGiftCode(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_QUERYGIFTCODE);
    }

    @Override
    public boolean postGiftCode(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_POSTGIFTCODE);
    }

    @Override
    public boolean startVideoActivity() {
        return notSupport(TPFUser.METHOD_NAME_STARTVIDEOACTIVITY);
    }

    @Override
    public boolean startVideoShow() {
        return notSupport(TPFUser.METHOD_NAME_STARTVIDEOSHOW);
    }

    @Override
    public boolean getUserInfo() {
        return notSupport(TPFUser.METHOD_NAME_GETUSERINFO);
    }

    @Override
    public boolean queryAntiAddiction(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_QUERYANTIADDICTION);
    }

    @Override
    public boolean realNameRegister(TPFSdkInfo info) {
        TPFSdk.getInstance().onRealNameVerify(10064, "realNameVerify not support", null);
        return false;
    }

    @Override
    public boolean register(TPFSdkInfo info) {
        TPFSdk.getInstance().onRegisterResult(10011, "register not support", null);
        return false;
    }

    @Override
    public boolean verifyCode(TPFSdkInfo info) {
        TPFSdk.getInstance().onVerifyCode(10021, "verifyCode not support", null);
        return false;
    }

    @Override
    public boolean forgetPwd(TPFSdkInfo info) {
        // forgetPwd and changePwd share code 10041 and the password callback; only the message
        // differs.
        TPFSdk.getInstance().onPwdChangeResult(10041, "forgetPwd not support", null);
        return false;
    }

    @Override
    public boolean changePwd(TPFSdkInfo info) {
        TPFSdk.getInstance().onPwdChangeResult(10041, "changePwd not support", null);
        return false;
    }

    @Override
    public boolean bindAccount(TPFSdkInfo info) {
        TPFSdk.getInstance().onBindAccountResult(10051, "bindAccount not support", null);
        return false;
    }

    @Override
    public boolean checkAccountBind(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_QUERY_ACCOUNT_BIND);
    }

    @Override
    public boolean queryPhoneNum(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_QUERY_PHONE);
    }

    @Override
    public boolean fetchPhoneCode(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_FETCH_VERIFY_CODE);
    }

    @Override
    public boolean checkPhoneCode(TPFSdkInfo info) {
        return notSupport(TPFUser.METHOD_NAME_CHECK_VERIFY_CODE);
    }

    @Override
    public boolean bindPhone(TPFSdkInfo info) {
        // Phone binding reuses the account-binding callback and code 10051, unlike the other phone
        // methods, which go through notSupport.
        TPFSdk.getInstance().onBindAccountResult(10051, "bindPhone not support", null);
        return false;
    }
}
