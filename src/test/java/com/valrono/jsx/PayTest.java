/*
 * Runs the game's pay, prepay and order calls through SYSDKPluginUtil against a local PayServer
 * and the MiCommplatform game center, reading each answer as the JSON message the game receives.
 * One PayServer serves the whole class because TPFSinglePay keeps its pay host, and setUp writes
 * that host to the env file before every game start. call clears the message log, runs one game
 * call and waits for one of the listed result codes, so each check sees only its own answer. Tests
 * that change shared state (pay method, sign key, pay host) put it back in finally.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.net.pay.TPFSinglePay;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;
import com.valrono.jsx.sysdkpluginutil.SYSDKPluginUtil;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;

import stubs.server.PayServer;

/** Pay, prepay and the order calls, as the game makes them. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /** One server for the class: TPFSinglePay keeps the pay host it was made with. */
    private static PayServer server;
    private ActivityController<JsxActivity> game;

    @Before
    public void setUp() throws Exception {
        // Started once, on first use, because @Before runs for each test; this class never stops
        // it.
        if (server == null) {
            server = new PayServer();
            server.setPtKey("test_pt_key");
            server.start();
        }
        // Written before each start so the game reads this server's base URL.
        GameHarness.writeEnv(Collections.singletonMap("payHost", server.baseUrl()));
        game = GameHarness.startGame();
    }

    @After
    public void tearDown() {
        GameHarness.idle(); // the game-center answers release the pay lock
        game.pause().stop().destroy();
    }

    /** Runs a game call and waits for its result with one of the codes. */
    private static JSONObject call(Runnable gameCall, int... codes) throws InterruptedException {
        // Cleared first so an answer left from an earlier call cannot end the wait.
        UnityPlayer.sentMessages.clear();
        gameCall.run();
        return GameHarness.awaitResult(codes);
    }

    private static void pay(String orderId) {
        // Two of gem60 for an Amount of 600.
        SYSDKPluginUtil.pay(orderId, "{\"ProductId\":\"gem60\",\"BuyNum\":2,\"Amount\":600}");
    }

    @Test
    public void payReachesGameCenterAndAnswersUnpaid() throws Exception {
        // Waits for any of the three pay result codes; with the game center's default answer the
        // pay ends as 11 with the failure message.
        JSONObject r = call(() -> pay("o1"), 10, 11, 35);
        assertEquals("xiaomi pay:MI_XIAOMI_PAYMENT_ERROR_PAY_FAILURE", r.getString("msg"));
        assertEquals(11, r.getInt("code"));
        // lastBuyInfo shows what the pay handed to the game center: order, product and count taken
        // from the JSON.
        MiBuyInfo buy = MiCommplatform.lastBuyInfo();
        assertEquals("o1", buy.getCpOrderId());
        assertEquals("gem60", buy.getProductCode());
        assertEquals(2, buy.getCount());
    }

    /** As if the config asset said Xiaomi_PayMethod=value: puts it in the loaded config, runs the start's game-center init. */
    private static void startWithPayMethod(String value) throws Exception {
        // configInfo is private, so it is read by reflection; the value put into it is seen by the
        // init below.
        Field f = TPFSdk.class.getDeclaredField("configInfo");
        f.setAccessible(true);
        TPFSdkInfo config = (TPFSdkInfo) f.get(TPFSdk.getInstance());
        config.put("Xiaomi_PayMethod", value);
        // The SDK class and its getInstance and init are reached by reflection because they are
        // not public; running init again applies the changed config.
        Class<?> sdk = Class.forName("com.telvonix.sdk.XiaoMiSDK");
        Method get = sdk.getDeclaredMethod("getInstance");
        Method init = sdk.getDeclaredMethod("init", TPFSdkInfo.class, Application.class);
        get.setAccessible(true);
        init.setAccessible(true);
        init.invoke(get.invoke(null), config, RuntimeEnvironment.getApplication());
    }

    @Test
    public void payMethodOneSendsAmountAndSubmittedRole() throws Exception {
        startWithPayMethod("1");
        try {
            // The role is submitted before the pay so that its fields travel in the buy info's
            // extra bundle.
            SYSDKPluginUtil.submitRoleInfo("r7", "Hero", "12", "s1", "North", "3");
            call(() -> SYSDKPluginUtil.pay("o6", "{\"Amount\":650,\"CpExtra\":\"cp9\"}"), 10, 11, 35);
            MiBuyInfo buy = MiCommplatform.lastBuyInfo();
            // With pay method 1, Amount 650 comes through as 6, so the value is divided by 100 and
            // the remainder dropped; no product code is sent.
            assertEquals("o6 6 cp9 null", buy.getCpOrderId() + " " + buy.getAmount() + " " + buy.getCpUserInfo() + " " + buy.getProductCode());
            Bundle role = buy.getExtraInfo();
            assertEquals("3 12 Hero r7 North", String.join(" ", role.getString("vip"), role.getString("lv"),
                    role.getString("roleName"), role.getString("roleId"), role.getString("serverName")));
        } finally {
            // Pay method 0 is put back so the other tests pay by product again.
            startWithPayMethod("0");
        }
    }

    @Test
    public void eachGameCenterPayCodeReachesGame() throws Exception {
        // Each pair is a game-center result and the code the game must get; -18005 maps to 10 as 0
        // does, and -1, a value not handled otherwise, maps to 11.
        int[][] codes = {{0, 10}, {-18004, 11}, {-18006, 35}, {-18005, 10}, {-1, 11}};
        for (int[] c : codes) {
            MiCommplatform.setNextPayResult(c[0]);
            JSONObject r = call(() -> pay("o2"), 10, 11, 35);
            assertEquals("game-center " + c[0], c[1], r.getInt("code"));
            if (c[0] == 0) {
                // A successful pay answers with the order id and the amount as a string.
                assertEquals("o2", r.getJSONObject("data").getString("OrderId"));
                assertEquals("600", r.getJSONObject("data").getString("Amount"));
            } else if (c[0] == -18004) {
                assertEquals("UserCancelled", r.getJSONObject("data").getString("Extra"));
            }
        }
    }

    @Test
    public void repeatPayIsLockedAndStaleLockReleased() throws Exception {
        // The game-center answer stays queued on the main looper: the lock is held.
        MiCommplatform.setNextPayResult(0);
        // No idle follows, so o3's answer is still queued and its lock is still held.
        pay("o3");
        UnityPlayer.sentMessages.clear();
        // The second pay is refused at once with code 35 and the repeat-lock message.
        SYSDKPluginUtil.pay("o4", "{\"ProductId\":\"gem90\",\"BuyNum\":1,\"Amount\":900}");
        JSONObject r = GameHarness.messages().get(0);
        assertEquals("xiaomi pay:repeat cur lock", r.getString("msg"));
        assertEquals(35, r.getInt("code"));
        UnityPlayer.sentMessages.clear();
        GameHarness.idle(); // the locked pay's answer keeps its own order
        JSONObject first = GameHarness.messages().get(0).getJSONObject("data");
        // The queued answer still names o3, not the refused o4.
        assertEquals("o3 gem60 600", first.getString("OrderId") + " " + first.getString("ProductId") + " " + first.getString("Amount"));
        // o4 now takes the lock, and its answer is left queued.
        pay("o4");
        Thread.sleep(3100); // the SDK reads the wall clock, which Robolectric does not fake
        UnityPlayer.sentMessages.clear();
        // More than 3 s later the held lock counts as stale: o5 gets 11 with "time out", yet it
        // still reaches the game center, as lastBuyInfo shows.
        pay("o5");
        JSONObject released = GameHarness.messages().get(0);
        assertEquals(11, released.getInt("code"));
        assertEquals("xiaomi pay:time out", released.getString("msg"));
        assertEquals("o5", MiCommplatform.lastBuyInfo().getCpOrderId());
    }

    private static JSONObject prepay(String name, String autoPay) throws InterruptedException {
        // Waits for 47, 48 or -4, the three results these tests check prepay for.
        return call(() -> SYSDKPluginUtil.prepay("gem60", name, "60 gems", "600", "2", "300", "{\"slot\":3}",
                "http://127.0.0.1:1/notify", "u1", "r1", "s1", autoPay, "0"), 47, 48, -4);
    }

    @Test
    public void prepayMakesOrderAndAutoPays() throws Exception {
        JSONObject r = prepay("Gems", "1");
        assertEquals(47, r.getInt("code"));
        // The new order sits in extra.Extra, and its own Extra field is a JSON string that holds
        // CpExtra.
        JSONObject made = r.getJSONObject("extra").getJSONObject("Extra");
        String orderId = made.getString("OrderId");
        assertEquals("{\"slot\":3}", new JSONObject(made.getString("Extra")).getString("CpExtra"));
        // With autoPay "1", a pay follows the order at once, and the game center's default answer
        // gives 11.
        assertEquals(11, GameHarness.awaitResult(11).getInt("code"));
        MiBuyInfo buy = MiCommplatform.lastBuyInfo();
        // The automatic pay uses the order id that the prepay made.
        assertEquals(orderId, buy.getCpOrderId());
        assertEquals("gem60", buy.getProductCode());
        assertEquals(2, buy.getCount());
    }

    @Test
    public void prepayErrors() throws Exception {
        // A null product name is refused with -4.
        assertEquals(-4, prepay(null, "0").getInt("code"));
        UnityPlayer.sentMessages.clear();
        SYSDKPluginUtil.confirmOrder(null); // without its order the request is not sent
        // Waits and idles so that a request sent by mistake would have time to answer; only the
        // single -4 message may arrive.
        Thread.sleep(300);
        GameHarness.idle();
        assertEquals(1, GameHarness.messages().size());
        assertEquals(-4, GameHarness.messages().get(0).getInt("code"));
        server.setPtKey("another_key"); // the service refuses the sign with 403
        try {
            JSONObject r = prepay("Gems", "0");
            // A refused sign ends in 48 under the prepay event key.
            assertEquals(48, r.getInt("code"));
            assertEquals("CommonEventKey_PrePay", r.getString("key"));
        } finally {
            // The key is restored so the shared server accepts the signs of later tests.
            server.setPtKey("test_pt_key");
        }
    }

    @Test
    public void answersThatAreNoJsonEndInFailure() throws Exception {
        // payHostName is changed by reflection to point the shared TPFSinglePay at a path whose
        // answer is not JSON.
        Field host = TPFSinglePay.class.getDeclaredField("payHostName");
        host.setAccessible(true);
        Object payHost = host.get(TPFSinglePay.getInstance());
        host.set(TPFSinglePay.getInstance(), server.baseUrl() + "/moved"); // the server answers with its error page
        try {
            assertEquals(48, prepay("Gems", "0").getInt("code"));
            // Prepay and query must both end in failure (48 and 50) when the body cannot be
            // parsed.
            assertEquals(50, call(() -> SYSDKPluginUtil.queryOrder("1"), 49, 50).getInt("code"));
        } finally {
            // The original host is put back, because the instance lives on for the other tests.
            host.set(TPFSinglePay.getInstance(), payHost);
        }
    }

    @Test
    public void ordersQueriedListedAndConfirmed() throws Exception {
        String orderId = prepay("Gems", "0").getJSONObject("extra").getJSONObject("Extra").getString("OrderId");
        JSONObject r = call(() -> SYSDKPluginUtil.queryOrder(orderId), 49, 50);
        JSONObject order = r.getJSONObject("extra").getJSONObject("Extra");
        assertEquals(49, r.getInt("code"));
        // A new order reads status "0"; markPaid sets it to "1" on the server.
        assertEquals("0", order.getString("status"));
        assertEquals("Gems", order.getString("ProductName"));

        assertTrue(server.markPaid(orderId));
        // The loop only checks that the paid order appears in the list with status "1".
        r = call(() -> SYSDKPluginUtil.queryOrderList("r1", "u1", 1, 1), 49, 50);
        JSONArray list = r.getJSONObject("extra").getJSONArray("Extra");
        boolean listed = false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            listed |= orderId.equals(o.getString("OrderId")) && "1".equals(o.getString("status"));
        }
        assertTrue(list.toString(), listed);

        // The first confirm succeeds with 51; a second confirm of the same order gets 52.
        assertEquals(51, call(() -> SYSDKPluginUtil.confirmOrder(orderId), 51, 52).getInt("code"));
        assertEquals(52, call(() -> SYSDKPluginUtil.confirmOrder(orderId), 51, 52).getInt("code"));
        // An unknown order is answered 404.
        assertEquals(50, call(() -> SYSDKPluginUtil.queryOrder("404"), 49, 50).getInt("code"));
    }
}
