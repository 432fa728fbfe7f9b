/*
 * Exercises YMPlatUtil and TKFrameUtil as the game calls them while JsxActivity runs: assets,
 * battery state, disk and memory figures, network info, device id, scheduled notifications, video
 * playback, install and share intents, and restart. start() opens the screen for every test.
 * stop() closes it only if the test has not already done so, because some tests check what happens
 * after the screen is gone. Robolectric shadows supply the system side: registered stat figures, a
 * shadowed Debug, Wi-Fi and connectivity state, and recorded alarms, notifications, started
 * activities and services.
 */
package com.valrono.jsx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.tencent.tkframe.utils.RestartService;
import com.tencent.tkframe.utils.TKFrameUtil;
import com.unity3d.player.UnityPlayer;
import com.valrono.jsx.enterplugin.JsxEnterActivity;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The game utilities as the game calls them, on the screen JsxActivity hosts. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {

    private ActivityController<JsxActivity> game;
    private JsxActivity activity;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        game = GameHarness.startGame();
        activity = game.get();
    }

    @After
    public void stop() {
        // Some tests destroy the screen themselves to check later behaviour, so teardown only
        // closes it while it is still alive.
        if (!activity.isDestroyed()) {
            game.pause().stop().destroy();
        }
    }

    @Test
    public void assetListedAndReadBack() throws Exception {
        // An empty path lists the asset root; each name is logged under the tag "unity", which is
        // how the listing is checked.
        YMPlatUtil.ListFile("");
        assertTrue(ShadowLog.getLogsForTag("unity").stream()
                .anyMatch(l -> l.msg.endsWith("file name = tpfSdk_Config.properties")));
        // Compared with the file in the source tree, so the asset must come back byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/tpfSdk_Config.properties")),
                YMPlatUtil.ReadBytesFromAsset("tpfSdk_Config.properties"));
        // A missing asset gives null rather than an exception.
        assertNull(YMPlatUtil.ReadBytesFromAsset("no_such_asset"));
    }

    @Test
    public void batteryFollowsBroadcastsUntilTheScreenCloses() {
        // Level 30 of scale 50 is 60 percent, so the utility must report the scaled figure, not
        // the raw level.
        app.sendBroadcast(battery(30, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        GameHarness.idle();
        assertEquals(60, TKFrameUtil.GetBatteryLevel());
        assertEquals(BatteryManager.BATTERY_STATUS_CHARGING, TKFrameUtil.GetBatteryState());
        // Closing the screen must stop the battery updates.
        game.pause().stop().destroy();
        app.sendBroadcast(battery(5, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        GameHarness.idle();
        // The reading stays at 60 instead of 5 of 100, which shows no receiver took the second
        // broadcast.
        assertEquals(60, TKFrameUtil.GetBatteryLevel());
    }

    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /** The system's memory figures for one process, as Debug.getMemoryInfo fills them in. */
    @Implements(Debug.class)
    public static class ShadowDebugFigures {
        /**
         * Replaces Debug.getMemoryInfo only in tests that name this shadow in their Config.
         */
        @Implementation
        protected static void getMemoryInfo(Debug.MemoryInfo info) {
            // dalvik 300 + native 1200 + other 500 add up to the total of 2000 asserted below.
            info.dalvikPss = 300;
            info.nativePss = 1200;
            info.otherPss = 500;
        }
    }

    @Test
    @Config(shadows = ShadowDebugFigures.class)
    public void diskAndMemoryFigures() {
        // 1,000,000 blocks of 4 KB: past the int range.
        ShadowStatFs.registerStats("/data", 1000000, 800000, 600000);
        // Expected as long products: a size computed as int × int in the utility would overflow
        // and fail here.
        assertEquals(1000000L * ShadowStatFs.BLOCK_SIZE, TKFrameUtil.GetTotalSize("/data"));
        // Available size uses the third figure, 600000 available blocks, not the 800000 free ones.
        assertEquals(600000L * ShadowStatFs.BLOCK_SIZE, TKFrameUtil.GetAvailableSize("/data"));
        // The getters report the figures from the last UpdateMemInfo, so it must run first.
        TKFrameUtil.UpdateMemInfo();
        assertEquals(1200, TKFrameUtil.GetNativePssMemory());
        assertEquals(500, TKFrameUtil.GetOtherPssMemory());
        assertEquals(2000, TKFrameUtil.GetTotalPssMemory());
    }

    @Test
    public void apnInfoOnWifiAndOnMobile() {
        WifiManager wifi = activity.getSystemService(WifiManager.class);
        ConnectivityManager net = activity.getSystemService(ConnectivityManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // On Wi-Fi, GetApnInfo(0) gives this BSSID and GetApnInfo(1) the SSID.
        shadowOf(info).setBSSID("02:00:00:00:01:02");
        shadowOf(info).setSSID("GameNet");
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("02:00:00:00:01:02", TKFrameUtil.GetApnInfo(0));
        // The SSID is returned with its quotes, just as WifiInfo gives it.
        assertEquals("\"GameNet\"", TKFrameUtil.GetApnInfo(1));

        // With Wi-Fi off, argument 1 falls back to the active network's extra info in lower case:
        // CMNET gives cmnet.
        wifi.setWifiEnabled(false);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(mobile).setExtraInfo("CMNET");
        shadowOf(net).setActiveNetworkInfo(mobile);
        assertEquals("cmnet", TKFrameUtil.GetApnInfo(1));
    }

    @Test
    public void deviceImeiIsSubscriberIdOrSixteenDigits() {
        // Without a subscriber id the result is 16 digits; the value is shown in the failure
        // message.
        assertTrue(TKFrameUtil.GetDeviceIMEI(), TKFrameUtil.GetDeviceIMEI().matches("\\d{16}"));
        // Once a subscriber id is set, it is returned unchanged.
        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setSubscriberId("460001234567890");
        assertEquals("460001234567890", TKFrameUtil.GetDeviceIMEI());
    }

    @Test
    public void scheduledNotificationPostedAndUnscheduled() throws Exception {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // One hour ahead in wall-clock ms, the clock that an RTC_WAKEUP alarm uses.
        long at = System.currentTimeMillis() + 3600000;
        // Id 7 identifies both the alarm and the notification it later posts.
        TKFrameUtil.ScheduleNotification(7, "Energy full", "Come back and play", "{\"from\":7}", at);
        // peek leaves the alarm in place, so the check after UnscheduleNotification shows that the
        // utility removed it.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(at, alarm.getTriggerAtMs());

        // Robolectric hands broadcasts only to registered receivers: as Android does for the
        // receiver named in the manifest, a new one is made and given the alarm's intent.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
        // The receiver posts under the id that ScheduleNotification was given.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Energy full", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back and play", posted.extras.getString(Notification.EXTRA_TEXT));

        // Unscheduling must cancel the alarm through a matching PendingIntent, leaving none
        // scheduled.
        TKFrameUtil.UnscheduleNotification(7);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // the alarm may fire after the game's process is gone: a tap then starts the app
        app.getSystemService(NotificationManager.class).cancel(7);
        // Closing the screen and clearing currentActivity leaves no game running when the receiver
        // fires again.
        game.pause().stop().destroy();
        UnityPlayer.currentActivity = null;
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
        // The first notification was cancelled above, so this one comes from the second run.
        posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
        // With no activity, a tap opens the launcher JsxEnterActivity, which starts the app from
        // the beginning.
        assertEquals(JsxEnterActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void videoAssetPlayedAndCallbackToldAtItsEnd() throws Exception {
        // openFd needs an asset stored uncompressed, as aapt stores media; the shipped assets are
        // compressed, so a package holding a few stored bytes is added. Robolectric's MediaPlayer
        // is a shadow: it takes them as a 2 s video, ready at once.
        File apk = new File(app.getCacheDir(), "video.apk");
        // The size and CRC of a STORED entry must be set before it is written, or ZipOutputStream
        // throws.
        byte[] data = {0, 0, 0, 8, 'f', 't', 'y', 'p'};
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("assets/intro.mp4");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(entry);
            zip.write(data);
        }
        // addAssetPath is hidden API, so it is called by reflection; it makes assets/intro.mp4
        // visible to the activity's AssetManager.
        ReflectionHelpers.callInstanceMethod(activity.getAssets(), "addAssetPath", ClassParameter.from(String.class, apk.getPath()));
        // Every source is reported as 2000 ms long, so the 3 s of clock below runs past its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<Integer> told = new ArrayList<>();
        // Given with a leading slash, and still expected to find assets/intro.mp4.
        TKFrameUtil.PlayVideo("/intro.mp4", told::add);
        GameHarness.idle();
        assertTrue(TKFrameUtil.IsPlayingVideo());
        // The video view is added after the player, as the content frame's second child.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
        // The fake holder has no surface; the callback gets one that is valid, as Android gives it.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> "getSurface".equals(m.getName()) ? surface : null);
        // Every registered callback is told the surface exists, as Android would tell them once
        // the view is laid out.
        shadowOf(view).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(holder));
        // Moving the clock 3 s passes the 2 s end, so completion fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The callback gets 0 exactly once, at the end of playback.
        assertEquals(List.of(0), told);
        assertFalse(TKFrameUtil.IsPlayingVideo());
        // Only the player is left: the video view is removed after playback ends.
        assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());

        // A missing asset also ends at once with 0 and leaves nothing playing.
        TKFrameUtil.PlayVideo("no_such_video.mp4", told::add);
        GameHarness.idle();
        assertEquals(List.of(0, 0), told);
        assertFalse(TKFrameUtil.IsPlayingVideo());
    }

    @Test
    public void installAndShareStartTheirIntents() throws Exception {
        // Install opens the file URI with the package-archive MIME type.
        TKFrameUtil.InstallApk("/sdcard/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/update.apk")), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        File shot = new File(app.getFilesDir(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        // Share wraps an ACTION_SEND, with the file as EXTRA_STREAM, in a chooser.
        TKFrameUtil.ShareFile(shot.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A file that does not exist starts nothing.
        TKFrameUtil.ShareFile(new File(app.getFilesDir(), "gone.png").getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restartStartsRestartServiceWhichLaunchesThePackageAgain() {
        // RestartApplication ends the process with System.exit; here that exit is refused.
        System.setSecurityManager(new SecurityManager() {
            // Every other check passes, so the rest of the test runs as usual.
            @Override
            public void checkPermission(Permission perm) {
            }

            // Turns the exit into an exception carrying the status, so the test sees 0 and carries
            // on.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            TKFrameUtil.RestartApplication();
            // Reached only if RestartApplication returned without exiting.
            throw new AssertionError("the process was not ended");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // The restart service must have been started before the exit.
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());

        // The system starts the service again in a new process.
        RestartService service = Robolectric.buildService(RestartService.class, restart).create().startCommand(0, 1).get();
        // The launch is delayed, so nothing has started yet.
        assertNull(shadowOf(app).getNextStartedActivity());
        // 500 ms of clock is enough for the delayed launch to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(JsxEnterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After launching, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
