/*
 * Keeps two maps of plugin info keyed by plugin name, the latest list from the server and the
 * installed list, and mirrors each in a JSON file. fetchPluginResource posts a config request. On
 * success it refills the latest map from the reply's content field and caches the whole reply; on
 * failure it reloads the map from that cached reply. initInstalledPluginConfig reads the installed
 * list once at start, and updateInstalledInfoList rewrites it whole on each change.
 */
package com.telvonix.sdk.pluginmgr.core;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.telvonix.sdk.pluginmgr.common.HttpsUtils;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.common.MessageHelper;
import com.telvonix.sdk.pluginmgr.common.PluginConfig;
import com.telvonix.sdk.pluginmgr.common.action.Action1;
import com.telvonix.sdk.pluginmgr.common.action.Action2;
import com.telvonix.sdk.pluginmgr.common.action.ActionUtils;
import com.telvonix.sdk.pluginmgr.download.PluginResPath;
import com.telvonix.sdk.pluginmgr.model.ErrorCode;
import com.telvonix.sdk.pluginmgr.model.TPFPluginInfo;
import com.telvonix.sdk.util.FileIOUtils;
import com.telvonix.sdk.util.TPFLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInventoryMgr {

    private static final String TAG = "TPFPluginInventory";

    /**
     * 最新的插件列表
     */
    private Map<String, TPFPluginInfo> mPluginInfoMap = new HashMap<>();
    /**
     * 已下载的插件列表
     */
    private Map<String, TPFPluginInfo> mInstalledPluginInfoMap = new HashMap<>();

    public TPFPluginInfo getTPFPluginInfo(String pluginIdentity) {
        TPFPluginInfo gpkInfo = null;
        if (mPluginInfoMap.containsKey(pluginIdentity)) {
            gpkInfo = mPluginInfoMap.get(pluginIdentity);
        }
        return gpkInfo;
    }

    /**
     * Returns the map itself, not a copy, so callers see and can change the same entries; a
     * successful parse clears and refills it in place.
     */
    public Map<String, TPFPluginInfo> getTPFPluginInfoList() {
        return mPluginInfoMap;
    }

    public Map<String, TPFPluginInfo> getInstalledTPFPluginInfoList() {
        return mInstalledPluginInfoMap;
    }

    public void fetchPluginResource(String appID, final Action1<Map<String, TPFPluginInfo>> action, final Handler.Callback callback) {

        String jsonParam = JsonUtils.toJson(HttpsUtils.getConfigParam(appID));
        String url = PluginConfig.getWebPluginResUrl();
        TPFLog.d(TAG, "url:--" + url);
        // Runs when the post completes; the cache file is written only when the reply has
        // errorCode 1 and its content parses as a plugin list.
        HttpsUtils.post(url, HttpsUtils.getConfigHeader(jsonParam), jsonParam, new Action2<Integer, String>() {
            @Override
            public void doAction(Integer statusCode, String response) {
                TPFLog.d(TAG, "code: " + statusCode + "response: " + response);
                try {
                    if (statusCode == ErrorCode.RESPONSE_CODE_SUCCESS.getCode()) {
                        JSONObject objResp = new JSONObject(response);
                        if (objResp.optInt("errorCode") == 1) {
                            String configValue = objResp.optString("content");
                            // The whole reply, not just content, goes to the cache file, because
                            // fetchConfigFail expects that form and extracts content again.
                            if (updatePluginInfo(configValue, mPluginInfoMap)) {
                                updateConfigFile(PluginResPath.getConfigPath(PluginResPath.CONFIG_PLUGIN), response);
                            } else {
                                // The previous map survives here, since updatePluginInfo clears it
                                // only after a successful parse.
                                TPFLog.w(TAG, "update PluginInfo fail configValue: " + configValue);
                            }
                        } else {
                            fetchConfigFail();
                        }
                    } else {
                        fetchConfigFail();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        // an answer that does not parse falls back to the cached file too
                        fetchConfigFail();
                    } catch (JSONException cacheError) {
                        cacheError.printStackTrace();
                    }
                }

                // The action and the callback run after both the success and the fallback branches
                // and see whatever the map then holds. The callback reports FAIL only for an empty
                // map, so a stale or cached list still counts as success.
                if (action != null) {
                    ActionUtils.safeInvoke(action, mPluginInfoMap);
                }

                if (callback != null) {
                    callback.handleMessage(MessageHelper.generateMsg(mPluginInfoMap.isEmpty() ? ErrorCode.FAIL.getCode() : ErrorCode.SUCCESS.getCode()));
                }

            }
        });


    }

    /**
     * Returns true when no installed-config file exists, because nothing is installed yet, and
     * leaves the map untouched; otherwise returns whether the file parsed as a plugin list.
     */
    public boolean initInstalledPluginConfig() {
        boolean result = false;
        TPFLog.d(TAG, "init installed_plugin_config");
        String filepath = PluginResPath.getConfigPath(PluginResPath.CONFIG_INSTALLED_PLUGIN);
        if (!FileIOUtils.isFileExists(filepath)) {
            TPFLog.w(TAG, "not install plugins");
            result = true;
        } else {
            String configValue = FileIOUtils.readFile2String(filepath);
            result = updatePluginInfo(configValue, mInstalledPluginInfoMap);
        }
        return result;
    }

    /**
     * Keyed by plugin name, so installing a name already present replaces its entry, and removing
     * an absent name changes nothing. The file is rewritten either way as a bare JSON array, the
     * form initInstalledPluginConfig reads back; a failed write is only logged.
     */
    public void updateInstalledInfoList(TPFPluginInfo info, boolean bDelete) {
        if (bDelete) {
            mInstalledPluginInfoMap.remove(info.getPluginName());
        } else {
            mInstalledPluginInfoMap.put(info.getPluginName(), info);
        }

        String filepath = PluginResPath.getConfigPath(PluginResPath.CONFIG_INSTALLED_PLUGIN);
        String json = JsonUtils.toJson(new ArrayList<>(mInstalledPluginInfoMap.values()));
        if (!updateConfigFile(filepath, json)) {
            TPFLog.w(TAG, "update config fail " + " path: " + filepath + " json: " + json);
        }
    }

    /**
     * Clears and refills resmap only when configValue parses to a non-null list, and otherwise
     * returns false with resmap untouched. A later item with a repeated name overwrites an earlier
     * one; for example, a list with A v1 then A v2 leaves A mapped to v2.
     */
    private boolean updatePluginInfo(String configValue, Map<String, TPFPluginInfo> resmap) {
        Type listType = new TypeToken<List<TPFPluginInfo>>() {
        }.getType();
        List<TPFPluginInfo> infoList = JsonUtils.fromJson(configValue, listType);
        if (infoList != null) {
            resmap.clear();
            for (TPFPluginInfo item : infoList) {
                TPFLog.d(TAG, item.toString());
                resmap.put(item.getPluginName(), item);
            }
            return true;
        } else {
            return false;
        }
    }

    private boolean updateConfigFile(String filepath, String content) {
        return FileIOUtils.writeFileFromString(filepath, content);
    }

    private String fetchConfigFile(String filepath) {
        return FileIOUtils.readFile2String(filepath);
    }

    /**
     * The cached file holds the whole server reply, so content is pulled out before parsing. A
     * null or empty read leaves the map unchanged, and malformed JSON throws JSONException to the
     * caller.
     */
    private void fetchConfigFail() throws JSONException {
        String configValue = fetchConfigFile(PluginResPath.getConfigPath(PluginResPath.CONFIG_PLUGIN));

        if (!TextUtils.isEmpty(configValue)) {
            JSONObject localResObj = new JSONObject(configValue);
            configValue = localResObj.optString("content");
            updatePluginInfo(configValue, mPluginInfoMap);
        }
    }

}
