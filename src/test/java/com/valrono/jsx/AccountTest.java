/*
 * Robolectric tests that drive SYSDKPluginUtil the way the game does and check the JSON results it
 * sends back. setUp starts a LoginServer, registers an area key and an app key, points both login
 * hosts at it and starts JsxActivity; tearDown undoes this in reverse. Each call goes through
 * result, which clears UnityPlayer.sentMessages and then waits for one of the expected codes.
 * MiCommplatform's setters steer the channel SDK's answers, and server.code reads back the
 * verification codes the server issued.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Process;

import com.telvonix.sdk.util.TPFDeviceEx;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;
import com.valrono.jsx.sysdkpluginutil.SYSDKPluginUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;

import java.util.HashMap;
import java.util.Map;

import stubs.server.LoginServer;

/** The account calls and the device queries, as the game makes them, against the login service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Phone number used for every code, registration and binding in these tests.
     */
    private static final String PHONE = "13800000001";

    private LoginServer server;
    private ActivityController<JsxActivity> game;

    @Before
    public void setUp() throws Exception {
        server = new LoginServer();
        String url = server.start();
        // Keys the server knows the area and the app by; failedSignInsEndInLoginFailure replaces
        // the app key to make verification fail.
        server.addArea("1", "test_login_area_key");
        server.addApp("10001", "test_login_app_key");
        Map<String, String> hosts = new HashMap<>();
        hosts.put("loginHost", url);
        hosts.put("loginOfficialHost", url);
        // Both the channel login host and the official login host point at the same local server,
        // and they are written before startGame so the started game sees them.
        GameHarness.writeEnv(hosts);
        game = GameHarness.startGame();
    }

    @After
    public void tearDown() {
        // Takes the activity through the rest of its lifecycle before the server stops.
        game.pause().stop().destroy();
        server.stop();
    }

    private static JSONObject result(Runnable call, int... codes) throws InterruptedException {
        // Clearing first keeps an answer left over from an earlier call from being taken as this
        // call's result.
        UnityPlayer.sentMessages.clear();
        call.run();
        // codes lists the result codes that count as an answer, for example 4 for login success
        // and 5 for failure.
        return GameHarness.awaitResult(codes);
    }

    private static JSONObject login(String account, int accountType, String password, int checkType) throws Exception {
        // checkType 0 signs in with the password; 1 signs in with a code sent to the phone, as in
        // guestBindsAPhoneAndLogsInWithIt.
        return result(() -> SYSDKPluginUtil.loginOfficial(account, accountType, password, 0, checkType, true), 4, 5);
    }

    private static JSONObject register(int type, String phone, String code) throws Exception {
        // register answers 10010 on success and 10011 on failure; the password is always "pw".
        return result(() -> SYSDKPluginUtil.register(type, phone, code, "pw", true), 10010, 10011);
    }

    /**
     * type selects the purpose the server records the code under; in these tests 0 is login, 1
     * register, 2 bind and 4 forget_pass.
     */
    private void sendCode(int type, String purpose) throws Exception {
        // verifyCode answers 10020 once the code is issued, and the issued code must be six
        // characters long.
        assertEquals(10020, result(() -> SYSDKPluginUtil.verifyCode(type, PHONE), 10020, 10021).getInt("code"));
        assertEquals(6, server.code(purpose, PHONE).length());
    }

    @Test
    public void gameCenterLoginIsVerifiedByChannelAuth() throws Exception {
        // Channel login answers with ChannelId 7 and an age of -1 inside the SdkExtra JSON.
        JSONObject data = result(SYSDKPluginUtil::login, 4, 5).getJSONObject("data");
        assertEquals("7", data.getString("ChannelId"));
        assertEquals("-1", new JSONObject(data.getString("SdkExtra")).getString("age"));
        // A second login maps to the same UserId but receives a fresh Token.
        JSONObject again = result(SYSDKPluginUtil::login, 4, 5).getJSONObject("data");
        assertEquals(data.getString("UserId"), again.getString("UserId"));
        assertNotEquals(data.getString("Token"), again.getString("Token"));
    }

    @Test
    public void officialLoginChecksThePassword() throws Exception {
        String id = server.addAccount("alice", "pw1", PHONE, -1);
        // A wrong password gives code 5, and then the right one gives 4.
        assertEquals(5, login("alice", 1, "wrong", 0).getInt("code"));
        JSONObject r = login("alice", 1, "pw1", 0);
        assertEquals(4, r.getInt("code"));
        // The UserId appears in both data and extra, and both equal the id the server gave the
        // account.
        assertEquals(id, r.getJSONObject("data").getString("UserId"));
        assertEquals(id, r.getJSONObject("extra").getString("UserId"));
    }

    @Test
    public void yybLoginIsNotSupportedHere() throws Exception {
        // loginYYB fails with code 5 and the message "login not support".
        JSONObject r = result(() -> SYSDKPluginUtil.loginYYB(1), 4, 5);
        assertEquals(5, r.getInt("code"));
        assertEquals("login not support", r.getString("msg"));
    }

    @Test
    public void registrationNeedsTheCodeSentToThePhone() throws Exception {
        // An empty phone number is refused with 10021 before any code is sent.
        assertEquals(10021, result(() -> SYSDKPluginUtil.verifyCode(1, ""), 10020, 10021).getInt("code"));
        sendCode(1, "register");
        String code = server.code("register", PHONE);
        // A wrong code is refused before the issued one is tried.
        assertEquals(10011, register(1, PHONE, "x").getInt("code"));
        JSONObject extra = register(1, PHONE, code).getJSONObject("extra");
        assertEquals(PHONE, extra.getString("Account"));
        assertEquals("1", extra.getString("AccountType"));
        // The newly registered phone signs in with the password that register passed.
        assertEquals(4, login(PHONE, 1, "pw", 0).getInt("code"));
        // the code is good once, and the phone has its account now
        assertEquals(10011, register(1, PHONE, code).getInt("code"));
        // Type 3 registers a guest without a phone or code; its Account is tpfUID followed by the
        // package name, with AccountType 0.
        extra = register(3, null, null).getJSONObject("extra");
        assertEquals("0", extra.getString("AccountType"));
        assertEquals(TPFDeviceEx.tpfUID + "com.valrono.jsx", extra.getString("Account"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheCode() throws Exception {
        String id = server.addAccount("bob", "old", PHONE, -1);
        sendCode(4, "forget_pass");
        String code = server.code("forget_pass", PHONE);
        // A phone that does not belong to the account is refused with 10041, even with a valid
        // code.
        int wrongPhone = result(() -> SYSDKPluginUtil.forgetPwd(id, "13900000000", "new", code), 10040, 10041).getInt("code");
        assertEquals(10041, wrongPhone);
        assertEquals(10040, result(() -> SYSDKPluginUtil.forgetPwd(id, PHONE, "new", code), 10040, 10041).getInt("code"));
        // After the reset only the new password works.
        assertEquals(5, login("bob", 1, "old", 0).getInt("code"));
        assertEquals(4, login("bob", 1, "new", 0).getInt("code"));
    }

    @Test
    public void guestBindsAPhoneAndLogsInWithIt() throws Exception {
        JSONObject guest = register(3, null, null).getJSONObject("extra");
        String id = guest.getString("UserId");
        // Account type 0 with a null password signs the guest in; its SdkExtra carries the tokenL
        // that bindAccount needs.
        JSONObject data = login(guest.getString("Account"), 0, null, 0).getJSONObject("data");
        String tokenL = new JSONObject(data.getString("SdkExtra")).getString("tokenL");
        sendCode(2, "bind");
        String code = server.code("bind", PHONE);
        // A bind with a token the server never issued fails with 10051.
        int stale = result(() -> SYSDKPluginUtil.bindAccount(id, "stale", PHONE, code, "pw"), 10050, 10051).getInt("code");
        assertEquals(10051, stale);
        assertEquals(10050, result(() -> SYSDKPluginUtil.bindAccount(id, tokenL, PHONE, code, "pw"), 10050, 10051).getInt("code"));
        sendCode(0, "login");
        // After binding, the phone signs in with a login code and reaches the guest's UserId.
        assertEquals(id, login(PHONE, 1, server.code("login", PHONE), 1).getJSONObject("data").getString("UserId"));
    }

    @Test
    public void realNameQueryAsksWithTheLoginToken() throws Exception {
        // The last argument is the account's age, 17 here; the other tests pass -1.
        server.addAccount("carol", "pw", PHONE, 17);
        JSONObject data = login("carol", 1, "pw", 0).getJSONObject("data");
        String id = data.getString("UserId");
        String token = data.getString("Token");
        JSONObject info = result(() -> SYSDKPluginUtil.queryRealName(id, token), 10060, 10061).getJSONObject("data");
        // The query reports RealName 1 and the stored age, both as strings.
        assertEquals("1", info.getString("RealName"));
        assertEquals("17", info.getString("Age"));
        // A token that the login did not issue is refused with 10061.
        assertEquals(10061, result(() -> SYSDKPluginUtil.queryRealName(id, "stale"), 10060, 10061).getInt("code"));
    }

    @Test
    public void callsThisChannelLacksGetTheDefaultAnswers() throws Exception {
        // Calls this channel does not implement answer with code -5, the key
        // CommonEventKey_NotSupport and the method name in data.
        JSONObject r = result(() -> SYSDKPluginUtil.queryUserBind("1", "t"), -5);
        assertEquals("CommonEventKey_NotSupport", r.getString("key"));
        assertEquals("queryAccountBind", r.getJSONObject("data").getString("Method"));
        // logout and switchLogin return false at once, and their -5 answer arrives afterwards, so
        // the messages are cleared by hand rather than through result.
        UnityPlayer.sentMessages.clear();
        assertFalse(SYSDKPluginUtil.logout());
        assertEquals("logout", GameHarness.awaitResult(-5).getJSONObject("data").getString("Method"));
        UnityPlayer.sentMessages.clear();
        assertFalse(SYSDKPluginUtil.switchLogin());
        assertEquals("switchLogin", GameHarness.awaitResult(-5).getJSONObject("data").getString("Method"));
        // realNameVerify answers 10064 with the message "unable".
        r = result(() -> SYSDKPluginUtil.realNameVerify("1", "t", "1", "l", "110", "Name", "1"), 10064);
        assertEquals("unable", r.getString("msg"));
    }

    @Test
    public void exitAnswersTheGameCenterDialog() throws Exception {
        // With the default dialog result the game gets 33, and exit itself returns true.
        assertEquals(33, result(() -> assertTrue(SYSDKPluginUtil.exit()), 33, 34).getInt("code"));
        // A dialog result of 0 gives 34; finally restores EXIT so that later tests see the
        // default.
        MiCommplatform.setExitResult(0);
        try {
            assertEquals(34, result(SYSDKPluginUtil::exit, 33, 34).getInt("code"));
        } finally {
            MiCommplatform.setExitResult(MiCommplatform.EXIT);
        }
    }

    @Test
    public void submittedRoleGoesWithThePayResult() throws Exception {
        // The role submitted before paying is reported back in the pay answer's data.
        SYSDKPluginUtil.submitRoleInfo("r7", "Hero", "30", "s1", "Server 1", "2");
        MiCommplatform.setNextPayResult(0);
        // Codes 10, 11 and 35 are all accepted; only the RoleId is checked, not which code came.
        JSONObject r = result(() -> SYSDKPluginUtil.pay("o1", "{\"Amount\":600,\"ProductId\":\"p1\",\"BuyNum\":1}"), 10, 11, 35);
        assertEquals("r7", r.getJSONObject("data").getString("RoleId"));
    }

    @Test
    public void deviceFactsAndKillProcess() {
        assertEquals("7", SYSDKPluginUtil.getChannelId());
        assertFalse(TPFDeviceEx.tpfUID.isEmpty());
        // getAndroiIMEI returns tpfUID, which is set by the time the game has started.
        assertEquals(TPFDeviceEx.tpfUID, SYSDKPluginUtil.getAndroiIMEI());
        assertEquals(Build.MODEL, SYSDKPluginUtil.getSystemModel());
        assertFalse(SYSDKPluginUtil.NeedAdjustTop());
        // With this model and mIsOppoNoche both set, NeedAdjustTop turns true; the static flag is
        // reset afterwards so that other tests see false.
        ShadowBuild.setModel("PBAM00");
        SYSDKPluginUtil.mIsOppoNoche = true;
        assertTrue(SYSDKPluginUtil.NeedAdjustTop());
        SYSDKPluginUtil.mIsOppoNoche = false;
        // KillProcess finishes the activity and kills the current process, which ShadowProcess
        // only records.
        SYSDKPluginUtil.KillProcess();
        assertTrue(game.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void failedSignInsEndInLoginFailure() throws Exception {
        // (-12, true) leads to "login cancel" and (0, false) to "login failed".
        MiCommplatform.setNextLoginResult(-12, true);
        assertEquals("login cancel", result(SYSDKPluginUtil::login, 4, 5).getString("msg"));
        MiCommplatform.setNextLoginResult(0, false);
        assertEquals("login failed", result(SYSDKPluginUtil::login, 4, 5).getString("msg"));
        // Replacing the app key makes the server reject the channel check, giving "verify fail".
        server.addApp("10001", "another key");
        JSONObject refused = result(SYSDKPluginUtil::login, 4, 5);
        assertEquals("verify fail", refused.getString("msg"));
        // With the server stopped, the login still ends in failure code 5.
        server.stop();
        assertEquals(5, result(SYSDKPluginUtil::login, 4, 5).getInt("code"));
    }
}
