/*
 * Drives the app through Robolectric the way Android launches it. The Application's onCreate reads
 * the environment config and initialises TPFSdk and MiCommplatform. The launcher JsxEnterActivity
 * settles permissions before it hands over to JsxActivity, which hosts a UnityPlayer and passes
 * lifecycle calls on. The tests share process-wide singletons (TPFSdk, TPFUrl.Host,
 * MiCommplatform, UnityPlayer statics), so each one overwrites or resets what it asserts on before
 * acting. GameHarness.idle drains the main looper so that posted work has run before any
 * assertion.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFUrl;
import com.telvonix.sdk.listen.TPFDefaultActivityListener;
import com.telvonix.sdk.module.TPFUser;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.enterplugin.JsxEnterActivity;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;
import com.valrono.jsx.sysdkpluginutil.JsxApp;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** App start, launcher and game screen: the app as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartReadsConfigEnvironmentAndInitsGameCenter() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof JsxApp);
        // The env file must exist before onCreate reads it; TPF_PAY is overwritten on the next
        // line so the assertion below only passes if onCreate applies the config itself.
        GameHarness.writeEnv(Collections.singletonMap("payHost", "http://127.0.0.1:1/pay"));
        TPFUrl.Host.TPF_PAY = "unset";
        // Reset so that the app info checked below must come from this onCreate and not from an
        // earlier test.
        MiCommplatform.reset();
        // onCreate is called by hand because Robolectric already ran it once while building the
        // Application, before the env file above was written.
        app.onCreate();
        GameHarness.idle();
        assertEquals("http://127.0.0.1:1/pay", TPFUrl.Host.TPF_PAY);
        assertEquals("10001", TPFSdk.getInstance().getAppIDEx());
        // Only checks that a UID was produced; its value is not fixed.
        assertFalse(TPFSdk.getInstance().getTpfUID().isEmpty());
        assertEquals("1000001", MiCommplatform.appInfo().getAppId());
    }

    @Test
    public void launcherWithPermissionsOpensGameScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // With both permissions granted the launcher has nothing to ask, so it goes straight on to
        // JsxActivity and finishes itself.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JsxEnterActivity launcher = Robolectric.buildActivity(JsxEnterActivity.class).setup().get();
        GameHarness.idle();
        // getNextStartedActivity takes the first intent the launcher started; the idle above lets
        // a start that was posted to the looper run first.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(JsxActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launcherWithDeniedPermissionStillOpensGameScreen() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric grants every permission that the package requests, so the denied one is
        // taken out of the requested list.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        // Only READ_PHONE_STATE is removed, so it is the one permission still missing and must be
        // asked[0] below.
        requested.remove(Manifest.permission.READ_PHONE_STATE);
        info.requestedPermissions = requested.toArray(new String[0]);
        JsxEnterActivity launcher = Robolectric.buildActivity(JsxEnterActivity.class).setup().get();
        GameHarness.idle();
        // The launcher stays open while it asks; Robolectric records the request as a started
        // activity with the platform's REQUEST_PERMISSIONS action.
        assertFalse(launcher.isFinishing());
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(launcher).getNextStartedActivity().getAction());
        String[] asked = shadowOf(launcher).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked[0]);
        // Robolectric shows no dialog, so the denial is delivered by hand; the launcher must still
        // go on to the game.
        launcher.onRequestPermissionsResult(10001, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // idleFor moves the looper clock forward 10 ms instead of only running due tasks, so a
        // start posted with a short delay also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(JsxActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameScreenHostsPlayerAndPassesLifecycleOn() {
        ActivityController<JsxActivity> controller = GameHarness.startGame();
        JsxActivity activity = controller.get();
        // The player must be the first child of the content frame, so JsxActivity has to add it
        // there before any other view.
        UnityPlayer player = (UnityPlayer) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(player);
        assertSame(activity, MiCommplatform.mainActivity());
        assertSame(activity, UnityPlayer.currentActivity);
        assertSame(activity, TPFSdk.getInstance().getContext());
        assertTrue(TPFUser.getInstance().isSupportMethod(TPFUser.METHOD_NAME_LOGIN));

        final List<String> calls = new ArrayList<>();
        // Registered after setup, so only lifecycle calls made from here on are counted.
        TPFSdk.getInstance().setActivityListener(new TPFDefaultActivityListener() {
            @Override
            public void onPause() {
                calls.add("pause");
            }

            @Override
            public void onDestroy() {
                calls.add("destroy");
            }
        });
        // true shows the screen handles key events itself instead of leaving them to Activity's
        // default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        controller.pause();
        assertEquals("paused", player.state);
        controller.resume();
        assertEquals("resumed", player.state);
        controller.pause().stop().destroy();
        assertEquals("quit", player.state);
        // Two pauses are expected: the one before resume and the one before stop.
        assertEquals(2, Collections.frequency(calls, "pause"));
        assertTrue(calls.contains("destroy"));
        // Destroying the screen clears the activity that MiCommplatform holds, so later tests do
        // not see a dead activity.
        assertNull(MiCommplatform.mainActivity());
    }
}
