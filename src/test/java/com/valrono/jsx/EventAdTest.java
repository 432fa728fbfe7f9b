/*
 * Checks that the game's SYSDKPluginUtil calls leave the app in the right form. Trade and custom
 * events are posted over HTTP to a local DataReportServer. Ad calls answer the game through
 * UnityPlayer.UnitySendMessage. Each test starts JsxActivity through GameHarness and tears it down
 * at the end.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertEquals;

import com.valrono.jsx.sysdkpluginutil.JsxActivity;
import com.valrono.jsx.sysdkpluginutil.SYSDKPluginUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.ads.AdService;
import stubs.server.DataReportServer;

/** Event reports and ads, as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class EventAdTest {

    @Test
    public void eventsReachDataReportService() throws Exception {
        DataReportServer server = new DataReportServer();
        String base = server.start();
        try {
            // The report URL comes from the env file, so the file must be written before the game
            // starts and reads it.
            GameHarness.writeEnv(Collections.singletonMap("dataReportUrl", base + "/report"));
            ActivityController<JsxActivity> game = GameHarness.startGame();
            SYSDKPluginUtil.coinTrade("{\"coin\":5}");
            SYSDKPluginUtil.propTrade("{\"prop\":\"sword\"}");
            // A custom event carries its own base URL and path rather than using the configured
            // report URL.
            SYSDKPluginUtil.customEventReport(base, "/site/level", "{\"level\":3}");
            List<String> got = new ArrayList<>();
            // Reports are sent off the main thread, so this polls for at most 500 × 20 ms = 10 s
            // until three events arrive, rebuilding the list each round from the server's full
            // record.
            for (int i = 0; i < 500 && got.size() < 3; i++) {
                Thread.sleep(20);
                got.clear();
                for (DataReportServer.Event e : server.events()) {
                    got.add(e.toString());
                }
            }
            // Sorted because the three requests may arrive in any order.
            Collections.sort(got);
            assertEquals("[/report?event=coinTrade {\"coin\":5}, /report?event=propTrade {\"prop\":\"sword\"},"
                    + " /site/level {\"level\":3}]", got.toString());
            game.pause().stop().destroy();
        } finally {
            // Stopped even when an assertion fails, so its port is not held for the next tests.
            server.stop();
        }
    }

    @Test
    public void adAnswersReachGame() throws Exception {
        ActivityController<JsxActivity> game = GameHarness.startGame();
        AdService.getInstance().addAd(1, "banner1");
        SYSDKPluginUtil.loadAd(1, "banner1");
        SYSDKPluginUtil.showAd(1, "banner1");
        // An ad that was never added to AdService must still get an answer, an error one.
        SYSDKPluginUtil.loadAd(2, "unknown");
        GameHarness.idle();
        List<String> got = new ArrayList<>();
        for (JSONObject m : GameHarness.messages()) {
            JSONObject data = m.getJSONObject("data");
            got.add(m.getInt("code") + " " + data.getInt("adType") + "/" + data.getString("adId"));
        }
        // Three messages for banner1 from one load and one show, then one for the unknown ad;
        // messages() keeps them in arrival order.
        assertEquals("[70 1/banner1, 71 1/banner1, 72 1/banner1, 73 2/unknown]", got.toString());
        assertEquals("no ad 2/unknown", GameHarness.messages().get(3).getJSONObject("data").getString("error"));
        game.pause().stop().destroy();
    }
}
