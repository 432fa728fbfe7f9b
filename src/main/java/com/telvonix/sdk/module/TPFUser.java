/*
 * Singleton front for user-account operations that forwards each call to an IUser implementation
 * obtained from TPFFacade in init. isSupportMethod lets callers test one of the METHOD_NAME_
 * strings before calling, and it returns false before init. Every other method uses facadeUser
 * directly, so calling one before init throws NullPointerException. Both login overloads start
 * login tracking in TPFLogin before delegating.
 */
package com.telvonix.sdk.module;

import com.telvonix.sdk.TPFFacade;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.facade.IUser;
import com.telvonix.sdk.net.login.TPFLogin;

public class TPFUser {
    private static final String TAG = TPFUser.class.getSimpleName();
    private static TPFUser instance;
    /**
     * Null until init; check() tests only this field.
     */
    private IUser facadeUser;
    /**
     * 登录
     */
    public static String METHOD_NAME_LOGIN = "login";
    /**
     * 切换账号
     */
    public static String METHOD_NAME_SWITCHLOGIN = "switchLogin";
    /**
     * 账号中心
     */
    public static String METHOD_NAME_SHOWACCOUNTCENTER = "showAccountCenter";
    /**
     * 登出
     */
    public static String METHOD_NAME_LOGOUT = "logout";
    /**
     * 提交额外数据
     */
    public static String METHOD_NAME_SUBMITEXTRADATA = "submitExtraData";
    /**
     * 退出
     */
    public static String METHOD_NAME_EXIT = "exit";

    /**
     * 查询礼包码
     */
    public static String METHOD_NAME_QUERYGIFTCODE = "queryGiftCode";

    /**
     * 提交礼包码
     */
    public static String METHOD_NAME_POSTGIFTCODE = "postGiftCode";
    /**
     * 激活账号
     */
    public static String METHOD_NAME_ACTIVATE_ACCOUNT = "activateAccount";

    /**
     * 启动视频页面
     */
    public static String METHOD_NAME_STARTVIDEOACTIVITY = "startVideoActivity";

    /**
     * 展示视频
     */
    public static String METHOD_NAME_STARTVIDEOSHOW = "startVideoShow";

    /**
     * Like the constants above, these strings are what callers pass to isSupportMethod; they are
     * static but not final.
     */
    public static String METHOD_NAME_GETUSERINFO = "getUserInfo";

    // 防沉迷
    public static String METHOD_NAME_QUERYANTIADDICTION = "queryAntiAddiction";

    /**
     * Its wrapper realNameVerify forwards to the facade's realNameRegister.
     */
    public static String METHOD_NAME_REALNAME_VERIFY = "realNameVerify";

    public static String METHOD_NAME_START_AUTH = "startAuth";

    public static String METHOD_NAME_AUTO_POP_AUTH = "autoPopAuth";

    public static String METHOD_NAME_ANTI_ADDICT = "antiAddict";

    public static String METHOD_NAME_REGISTER = "register";

    public static String METHOD_NAME_VERIFY_CODE = "verifyCode";

    public static String METHOD_NAME_FORGET_PWD = "forgetPwd";

    public static String METHOD_NAME_CHANGE_PWD = "changePwd";

    public static String METHOD_NAME_BIND_ACCOUNT = "bindAccount";

    /**
     * This string differs from its wrapper, checkAccountBind.
     */
    public static String METHOD_NAME_QUERY_ACCOUNT_BIND = "queryAccountBind";

    public static String METHOD_NAME_QUERY_PHONE = "queryPhoneNum";

    /**
     * The matching wrapper here is named fetchPhoneCode.
     */
    public static String METHOD_NAME_FETCH_VERIFY_CODE = "fetchVerifyCode";

    /**
     * The matching wrapper here is named checkPhoneCode.
     */
    public static String METHOD_NAME_CHECK_VERIFY_CODE = "checkVerifyCode";

    public static String METHOD_NAME_BIND_PHONE = "bindPhone";
    
    /**
     * Created lazily on first call under a class lock; init is a separate step.
     */
    public static TPFUser getInstance() {
        if (instance == null) {
            synchronized (TPFUser.class) {
                if (instance == null) {
                    instance = new TPFUser();
                }
            }
        }
        return instance;
    }

    private TPFUser() {

    }

    public void init() {
        // Each call replaces facadeUser; the cast throws ClassCastException if the facade returns
        // something that is not an IUser.
        facadeUser = (IUser) TPFFacade.getInstance().initFacade(TPFFacade.TYPE_USER);
    }

    private boolean check() {
        return facadeUser != null;
    }

    public boolean isSupportMethod(String methodName) {
        // Short-circuits to false before init instead of throwing.
        return check() && facadeUser.isSupportMethod(methodName);
    }

    public boolean login() {
        // Tracking starts before delegation, so it begins even when the facade then returns false.
        TPFLogin.getInstance().startLoginTrack();
        return facadeUser.login();
    }

    public boolean login(TPFSdkInfo info) {
        TPFLogin.getInstance().startLoginTrack();
        return facadeUser.login(info);
    }

    public boolean loginCallback(TPFSdkInfo info) {
        // The callback variants delegate without starting login tracking.
        return facadeUser.loginCallback(info);
    }

    public boolean loginCallbackEx(TPFSdkInfo info) {
        return facadeUser.loginCallbackEx(info);
    }

    public boolean switchLogin() {
        return facadeUser.switchLogin();
    }

    public boolean showAccountCenter() {
        return facadeUser.showAccountCenter();
    }

    public boolean logout() {
        return facadeUser.logout();
    }

    public boolean submitExtraData(TPFSdkInfo extraInfo) {
        return facadeUser.submitExtraData(extraInfo);
    }

    public boolean exit() {
        return facadeUser.exit();
    }

    public boolean queryGiftCode(TPFSdkInfo info) {
        return facadeUser.queryGiftCode(info);
    }

    public boolean postGiftCode(TPFSdkInfo info) {
        return facadeUser.postGiftCode(info);
    }

    public boolean startVideoActivity() {
        return facadeUser.startVideoActivity();
    }

    public boolean startVideoShow() {
        return facadeUser.startVideoShow();
    }

    public boolean getUserInfo() {
        return facadeUser.getUserInfo();
    }

    public boolean queryAntiAddiction(TPFSdkInfo info) {
        return facadeUser.queryAntiAddiction(info);
    }

    public boolean realNameVerify(TPFSdkInfo info) {
        // Names differ here: the public realNameVerify forwards to realNameRegister.
        return facadeUser.realNameRegister(info);
    }

    public boolean register(TPFSdkInfo info) {
        return facadeUser.register(info);
    }

    public boolean verifyCode(TPFSdkInfo info) {
        return facadeUser.verifyCode(info);
    }

    public boolean forgetPwd(TPFSdkInfo info) {
        return facadeUser.forgetPwd(info);
    }

    public boolean changePwd(TPFSdkInfo info) {
        return facadeUser.changePwd(info);
    }

    public boolean bindAccount(TPFSdkInfo info) {
        return facadeUser.bindAccount(info);
    }

    public boolean checkAccountBind(TPFSdkInfo info) {
        // Matches the METHOD_NAME_QUERY_ACCOUNT_BIND string, not a constant named after this
        // method.
        return facadeUser.checkAccountBind(info);
    }

    public boolean queryPhoneNum(TPFSdkInfo info) {
        return facadeUser.queryPhoneNum(info);
    }

    public boolean fetchPhoneCode(TPFSdkInfo info) {
        // Pairs with the fetchVerifyCode constant.
        return facadeUser.fetchPhoneCode(info);
    }

    public boolean checkPhoneCode(TPFSdkInfo info) {
        // Pairs with the checkVerifyCode constant.
        return facadeUser.checkPhoneCode(info);
    }

    public boolean bindPhone(TPFSdkInfo info) {
        return facadeUser.bindPhone(info);
    }
}
