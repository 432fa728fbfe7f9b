/*
 * Gives the SDK a device id that stays fixed across starts. initUID reads a stored id from private
 * SharedPreferences; if there is none, it derives one and saves it. The id is published in the
 * static tpfUID, which other code reads afterwards. initUID must run first, or readers see the
 * empty string.
 */
package com.telvonix.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * 设备标识。tpfUID 在 SDK 初始化时由 initUID 设置，之后作为设备 id 使用。
 */
public class TPFDeviceEx {

    private static final String TAG = "TPF_DeviceEx";

    private static final String PREFS_NAME = "tpf_device";

    private static final String KEY_UID = "tpf_uid";

    /** 设备唯一标识，initUID 之前为空串 */
    public static String tpfUID = "";

    /**
     * Sets tpfUID once per install: the id saved earlier, else ANDROID_ID, else a random UUID;
     * the result is saved so it stays the same on later starts.
     */
    public static void initUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String uid = sp.getString(KEY_UID, null);
        // TextUtils.isEmpty treats a saved empty string like a missing one, so a new id is made in
        // both cases.
        if (TextUtils.isEmpty(uid)) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            } catch (Exception e) {
                TPFLog.w(TAG, "android id unavailable: " + e.getMessage());
            }
            // Removing the four hyphens from the random UUID leaves 32 hex characters.
            uid = TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString().replace("-", "") : androidId;
            // apply saves in the background, and tpfUID is set right away without waiting for it.
            sp.edit().putString(KEY_UID, uid).apply();
        }
        tpfUID = uid;
    }
}
