/*
 * Every server is started and registered with the SDK's own configured ids and keys before
 * writeEnv, so the env file holds the addresses they actually listen on. The main looper is then
 * idled so the launcher's start of the next screen runs, and JsxActivity is built from the intent
 * it sent. The test ends by calling login and checking the code it returns.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.telvonix.sdk.TPFSdk;
import com.valrono.jsx.enterplugin.JsxEnterActivity;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;
import com.valrono.jsx.sysdkpluginutil.SYSDKPluginUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.DataReportServer;
import stubs.server.LoginServer;
import stubs.server.PayServer;
import stubs.server.ProxyServer;

/**
 * The start (README: mvn -B -q test -Pstart): starts the stand-in servers on this machine, writes
 * tpfSdk_Env.cfg pointing the SDK's hosts at them, and runs the app as Android does: the
 * Application named in the manifest, the launcher, its jump to JsxActivity; then the game's first
 * call, login(). It prints the screens it reached; the Unity stand-in prints every message the
 * game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TPFSdk sdk = TPFSdk.getInstance();
        LoginServer login = new LoginServer();
        ProxyServer proxy = new ProxyServer();
        PayServer pay = new PayServer();
        DataReportServer report = new DataReportServer();
        Map<String, String> hosts = new LinkedHashMap<>();
        hosts.put("loginHost", login.start());
        // The official login host is the same server, reusing the address returned by start.
        hosts.put("loginOfficialHost", login.baseUrl());
        hosts.put("payHost", pay.start());
        hosts.put("tpfProxyUrl", proxy.start() + ProxyServer.PATH);
        hosts.put("dataReportUrl", report.start());
        // Values come from the SDK's own config, so the servers expect exactly what the SDK will
        // send.
        login.addArea(sdk.getTpfSdkConfigParam("tpf_login_area_id"), sdk.getTpfSdkConfigParam("tpf_login_area_key"));
        login.addApp(sdk.getAppIDEx(), sdk.getTpfSdkConfigParam("tpf_login_app_key"));
        pay.setPtKey(sdk.getTpfSdkConfigParam("tpf_pt_key"));
        proxy.addApp(sdk.getAppIDEx(), sdk.getAppKey(), sdk.getAppSecret());
        GameHarness.writeEnv(hosts);
        System.out.println("tpfSdk_Env.cfg: " + hosts);

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + ", SDK app id " + sdk.getAppIDEx() + ", device " + sdk.getTpfUID());
        // Granted before the launcher is built, so its permission checks find them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(JsxEnterActivity.class).setup().get();
        System.out.println("screen: " + launcher.getClass().getSimpleName());
        // Idling 10 ms runs what the launcher posted; getNextStartedActivity then returns the
        // intent it started, and that intent is used to build the game screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        JsxActivity game = Robolectric.buildActivity(JsxActivity.class, next).setup().get();
        System.out.println("screen: " + game.getClass().getSimpleName() + " (launcher finished: " + launcher.isFinishing() + ")");

        SYSDKPluginUtil.login();
        // The login result must carry code 4; awaitResult is given the arguments 4 and 5.
        assertEquals(4, GameHarness.awaitResult(4, 5).getInt("code"));
        System.out.println("data-report events: " + report.events());
    }
}
