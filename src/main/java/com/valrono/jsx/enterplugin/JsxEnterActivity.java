/*
 * Launcher activity that shows a splash layout, tells TPFUnitySdk about the launch, and then hands
 * off to JsxActivity. Every path ends in DelayJump. On API 23 and up, if both phone-state and
 * storage permissions are already granted, it jumps directly. If either is missing, it requests
 * them, and onRequestPermissionsResult triggers the jump. Below API 23 it jumps directly.
 */
package com.valrono.jsx.enterplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.telvonix.sdk.unity.TPFUnitySdk;
import com.valrono.jsx.sysdkpluginutil.JsxActivity;

import java.util.ArrayList;
import java.util.List;

public class JsxEnterActivity extends Activity {
    /* 延迟跳转,单位：ms */
    private final int SPLASH_DISPLAY_LENGTH ;
    private Handler handler ;
    private String LOG_TAG;

    public JsxEnterActivity() {
        // A 1 ms delay means the jump runs on a later pass of the message loop, after onCreate has
        // returned, rather than inside it.
        this.SPLASH_DISPLAY_LENGTH   = 1;
        this.LOG_TAG = "JsxEnterActivity_Android";
    }

    private void DelayJump()
    {
        Log.v(this.LOG_TAG, "DelayJump start");
        // A Handler created without arguments binds to the calling thread's Looper, so the
        // runnable runs on the UI thread that called onCreate.
        this.handler = new Handler();
        this.handler.postDelayed(new Runnable(){

            @Override
            public void run() {
                Log.v(LOG_TAG, "DelayJump run start");

                Intent intent = new Intent(JsxEnterActivity.this, JsxActivity.class);
                JsxEnterActivity.this.startActivity(intent);
                // Passing 0 for both animations removes the transition, so the splash switches to
                // the next screen without a visible animation.
                JsxEnterActivity.this.overridePendingTransition(0, 0);

                Log.v(LOG_TAG, "DelayJump run before finish");
                // Finishing removes the splash from the back stack, so Back does not return to it.
                JsxEnterActivity.this.finish();
                Log.v(LOG_TAG, "DelayJump run finish");

            }}, SPLASH_DISPLAY_LENGTH);
        Log.v(this.LOG_TAG, "DelayJump end");
    }

    private List<String> GetLackedPermissions()
    {
        Log.v(this.LOG_TAG, "GetLackedPermissions start");
        PackageManager pm = getPackageManager();
        String pkgName = getPackageName();

        // For example, if only storage is denied, the result is a one-element list holding
        // WRITE_EXTERNAL_STORAGE.
        List<String> lackedPermission = new ArrayList<String>();

        if (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, pkgName) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (pm.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, pkgName) != PackageManager.PERMISSION_GRANTED) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Log.v(this.LOG_TAG, "GetLackedPermissions end");
        return lackedPermission;
    }

    private void checkAndRequestPermission()
    {
        // Android 6.0开始的动态权限，这里进行版本判断
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lackedPermission = GetLackedPermissions();

            // 请求所缺少的权限，无论是否获得，都会在onRequestPermissionsResult中继续跳转
            if (lackedPermission.size() != 0) {
                Log.d("JsxEnterActivity", "lackPermission");
                String[] request = new String[lackedPermission.size()];
                lackedPermission.toArray(request);
                requestPermissions(request, 10001);
            }
            else
            {
                DelayJump();
            }
        }
        else
        {
            DelayJump();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.v(this.LOG_TAG, "onCreate start");
        super.onCreate(savedInstanceState);
        Window window = this.getWindow();
        // requestFeature must run before setContentView, or the framework throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_unicustom);

        TPFUnitySdk.getInstance().onLaunchCreate(this);

        checkAndRequestPermission();

        Log.v(this.LOG_TAG, "onCreate end");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v(this.LOG_TAG, "onCreate onNewIntent");
        super.onNewIntent(intent);
        // The intent is forwarded to the SDK, but setIntent is not called, so getIntent still
        // returns the launch intent.
        TPFUnitySdk.getInstance().onLaunchNewIntent(intent);
        Log.v(this.LOG_TAG, "onCreate onNewIntent");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The jump ignores the request code and grant results, so a denied permission still
        // continues to JsxActivity.
        DelayJump();
    }
}
