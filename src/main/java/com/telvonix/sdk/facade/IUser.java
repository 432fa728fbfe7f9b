/*
 * Lists every account call a channel can take, from login and logout to phone binding. Each call
 * returns a boolean. In TPFDefaultUser, the outcome also reaches the game through TPFSdk result
 * callbacks.
 */
package com.telvonix.sdk.facade;

import com.telvonix.sdk.define.TPFSdkInfo;

/**
 * User facade of a channel. TPFUser forwards each call to it.
 */
public interface IUser {

    /**
     * Lets a caller ask by name whether the channel handles a method; TPFDefaultUser answers false
     * for every name.
     */
    boolean isSupportMethod(String methodName);

    boolean login();

    boolean login(TPFSdkInfo info);

    boolean loginCallback(TPFSdkInfo info);

    boolean loginCallbackEx(TPFSdkInfo info);

    boolean switchLogin();

    boolean showAccountCenter();

    boolean logout();

    boolean submitExtraData(TPFSdkInfo info);

    boolean exit();

    boolean queryGiftCode(TPFSdkInfo info);

    boolean postGiftCode(TPFSdkInfo info);

    boolean startVideoActivity();

    boolean startVideoShow();

    boolean getUserInfo();

    boolean queryAntiAddiction(TPFSdkInfo info);

    boolean realNameRegister(TPFSdkInfo info);

    boolean register(TPFSdkInfo info);

    boolean verifyCode(TPFSdkInfo info);

    boolean forgetPwd(TPFSdkInfo info);

    boolean changePwd(TPFSdkInfo info);

    boolean bindAccount(TPFSdkInfo info);

    boolean checkAccountBind(TPFSdkInfo info);

    boolean queryPhoneNum(TPFSdkInfo info);

    boolean fetchPhoneCode(TPFSdkInfo info);

    boolean checkPhoneCode(TPFSdkInfo info);

    boolean bindPhone(TPFSdkInfo info);
}
