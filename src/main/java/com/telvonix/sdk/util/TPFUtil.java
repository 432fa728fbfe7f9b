/*
 * Static helpers for an Android SDK: they read manifest meta-data, read asset files as raw text or
 * as key/value properties, and tell whether the current process is the app's main process.
 * initEnvironmentConfig reads a JSON file from external storage and passes it to parseEnvironCfg.
 * That method picks one environment block, overwrites the static host and report URLs in TPFUrl
 * through updateHost, and then gives the same block to the TPFSdk singleton. Since those URLs are
 * shared static fields, any reader sees the new hosts only after this call.
 */
package com.telvonix.sdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.define.TPFSdkInfo;
import com.telvonix.sdk.define.TPFUrl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONObject;

/**
 * 通用工具类
 */
public class TPFUtil {
    /**
     * 判断字符串是否为空
     */
    public static boolean isNullOrEmpty(String string) {
        // Text that is only whitespace also counts as empty, so "  " returns true.
        return (string == null) || (string.trim().length() == 0) || (string.isEmpty());
    }

    /**
     * Never returns null: if the package is not found or the manifest has no meta-data, an empty
     * Bundle is returned instead.
     */
    public static Bundle getMetaData(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                return applicationInfo.metaData;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return new Bundle();
    }

    /**
     * 通过AssetManager获取asset下文件内容
     */
    public static String getAssetPropContent(Context context, String assetsName) {
        InputStreamReader isr = null;
        InputStream is = null;
        BufferedReader br = null;
        // Stays null if the asset can't be opened or read, so callers get null rather than an
        // empty string.
        String content = null;
        try {
            is = context.getAssets().open(assetsName);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line = "";
            // readLine strips line endings and nothing is added back, so the lines are joined
            // directly: "a\nb" becomes "ab".
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            content = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the BufferedReader first also closes the readers and stream it wraps, and
            // the isr close that follows runs either way.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return content;
    }

    /**
     * 获取asset目录下Properties文件
     */
    public static Map<String, String> getAssetPropConfig(Context context, String assetsPropertiesFile) {
        // Any failure, such as a missing asset or bad encoding, returns null rather than an empty
        // map.
        Map<String, String> props = null;
        try {
            Properties pro = new Properties();
            //获取assets管理者
            InputStream mInputStream = context.getAssets().open(assetsPropertiesFile);
            // The file is decoded as UTF-8, so non-Latin values load as written.
            BufferedReader mReader = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
            //配置文件加载流
            pro.load(mReader);
            mReader.close();
            mInputStream.close();
            //一次性读取文件所有keyvalue值
            props = new HashMap<String, String>();
            for (Object key : pro.keySet()) {
                String keyStr = key.toString();
                keyStr = keyStr.trim();
                String val = pro.get(key).toString();
                val = val.trim();
                // Keys and values are trimmed, so two keys that differ only in surrounding spaces
                // become one key, and the one the Properties set yields first is kept.
                if (!props.containsKey(keyStr)) {
                    props.put(keyStr, val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            props = null;
        }
        return props;
    }

    /**
     * 获取TPF配置文件信息
     */
    public static TPFSdkInfo getTPFConfig(Context context, String cfgFile) {
        //读取资源文件
        Map<String, String> configs = TPFUtil.getAssetPropConfig(context, cfgFile);
        //构造TPF配置对象
        return new TPFSdkInfo(configs);
    }

    /**
     * 是否为主进程
     */
    public static boolean isMainProcess(Context ctx) {
        // The main process runs under the package name, so a match with the current process name
        // marks it as the main process.
        String mainProcessName = ctx.getPackageName();
        String curProcessName = getCurProcessName(ctx);
        // If the current process can't be found, the name is null and the result is false.
        return ((curProcessName != null) && curProcessName.equals(mainProcessName));
    }

    /**
     * Looks for this process's pid among the running app processes and returns its name, or null
     * when no entry matches.
     */
    private static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService
                (Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }

    /**
     * 初始化开发配置
     */
    public static void initEnvironmentConfig() {
        // The file sits at the root of external storage, with a fixed file name.
        String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tpfSdk_Env.cfg";
        String content = FileIOUtils.readFile2String(filePath);
        parseEnvironCfg(content);
    }

    /**
     * 解析
     */
    private static void parseEnvironCfg(String content) {
        // An empty or unreadable file leaves every host and the SDK config unchanged.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject mainJson = new JSONObject(content);
                // environmentKey names the block to use: with
                // {"environmentKey":"test","test":{"payHost":"h"}}, the "test" object is applied.
                String key = mainJson.optString("environmentKey");
                // If no block has that name, jsonObject is null, updateHost throws, and the catch
                // below skips both updates.
                JSONObject jsonObject = mainJson.optJSONObject(key);
                // Hosts are updated before the SDK config is built, so if TPFSdkInfo fails the new
                // hosts remain in place.
                updateHost(jsonObject);
                //初始化TPFInfo
                TPFSdk.getInstance().setEnvironCfg(new TPFSdkInfo(jsonObject.toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新Host
     */
    private static void updateHost(JSONObject jsonObject) {
        // Each optString falls back to the current value, so keys absent from the block keep their
        // existing hosts.
        TPFUrl.Host.TPF_PAY = jsonObject.optString("payHost", TPFUrl.Host.TPF_PAY);
        TPFUrl.Host.TPF_PAY_PDJS = jsonObject.optString("payPdjsHost", TPFUrl.Host.TPF_PAY_PDJS);
        TPFUrl.Host.TPF_LOGIN_AUTH = jsonObject.optString("loginHost", TPFUrl.Host.TPF_LOGIN_AUTH);
        TPFUrl.Host.TPF_LOGIN = jsonObject.optString("loginOfficialHost", TPFUrl.Host.TPF_LOGIN);
        TPFUrl.Host.TPF_PROXY = jsonObject.optString("tpfProxyUrl", TPFUrl.Host.TPF_PROXY);
        TPFUrl.DATA_REPORT = jsonObject.optString("dataReportUrl", TPFUrl.DATA_REPORT);
        TPFUrl.DATA_BATCH_REPORT = jsonObject.optString("dataBatchReportUrl", TPFUrl.DATA_BATCH_REPORT);
    }
}
