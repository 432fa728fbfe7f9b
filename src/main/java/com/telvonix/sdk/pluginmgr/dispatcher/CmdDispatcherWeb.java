/*
 * Drives one embedded web view that overlays the activity content and loads plugin pages or URLs
 * when JavaScript asks. The view is created hidden, as either the X5 or the platform
 * implementation depending on the "x5" SDK config, and is added full size to the content
 * container. dispatch works out a url and an optional start-up script from the command, then loads
 * them on the UI thread, recreating the view if a close command had dropped it. preload loads a
 * url into the hidden view, so that a later open of the same url only has to show it.
 */
package com.telvonix.sdk.pluginmgr.dispatcher;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.download.PluginResPath;
import com.telvonix.sdk.pluginmgr.model.Config;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.os.TPFOSWebView;
import com.telvonix.sdk.pluginmgr.webview.x5.TPFX5WebView;

import java.util.HashMap;
import java.util.Map;

public class CmdDispatcherWeb {

    private static CmdDispatcherWeb sInstance;
    private static final String LOG_TAG = CmdDispatcherWeb.class.getName();

    /**
     * dispatch compares against these names; any other name reaches the default branch and is
     * parsed as JSON like the _ex and gpk commands.
     */
    private static final String CMD_LOAD_URL = "tpf_plugin_webview_load_url";
    private static final String CMD_LOAD_URL_EX = "tpf_plugin_webview_load_url_ex";
    private static final String CMD_OPEN_GPK = "tpf_plugin_webview_open_gpk";
    private static final String CMD_OPEN_GPK_EX = "tpf_plugin_webview_open_gpk_ex";
    private static final String CMD_CLOSE_WEBVIEW = "tpf_plugin_webview_close";
    private static final String CMD_SET_VISIBLE = "tpf_plugin_webview_set_visibility";
    private static final String CMD_VISIBLE_STATUS = "tpf_plugin_webview_get_visibility";


    public static final Map<String, Config> configMap = new HashMap<>();

    public static CmdDispatcherWeb getInstance() {
        if (null == sInstance) {
            synchronized (CmdDispatcherWeb.class) {
                if (null == sInstance) {
                    // The constructor builds and attaches the web view at once, using the SDK's
                    // current context activity.
                    sInstance = new CmdDispatcherWeb(TPFSdk.getInstance().getContext());
                }
            }
        }
        return sInstance;
    }

    private CmdDispatcherWeb(Activity activity) {
        mWebView = createWebView(activity);
    }

    /**
     * Does nothing once the view has been closed. The check is repeated on the UI thread because a
     * close may run in between, and loading happens only while the view reports "hide".
     */
    public void preload(final String url) {
        if (null == mWebView) {
            return;
        }
        TPFSdk.getInstance().getContext().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (null != mWebView && mWebView.getVisible().equals("hide")) {
                    //预加载
                    mWebView.loadUrl(url);
                }
            }
        });
    }

    public String getOpenedGpk() {
        return openedGpk;
    }

    /**
     * The three JSON commands share the default branch with unknown commands. For an unknown
     * command, js and openedGpk are set but url stays null, so nothing loads. Example: open_gpk
     * with {"__gpk":"abc"} sets js to "var TPFSDK_GLOBAL={"__gpk":"abc"}", sets openedGpk to "abc"
     * and sets url to the installed page of abc.
     */
    void dispatch(final Activity activity, String cmd, String param, Handler.Callback callback) {
        String url = null;
        String js = null;
        switch (cmd) {
            case CMD_LOAD_URL_EX:
            case CMD_OPEN_GPK:
            case CMD_OPEN_GPK_EX:
            default:
                Map<String, String> paramMap = JsonUtils.fromSimpleJson(param);
                if (null != paramMap) {
                    //初始化js
                    js = "var TPFSDK_GLOBAL=" + param;
                    // openedGpk is overwritten by every parsed command, including load_url_ex.
                    openedGpk = paramMap.get("__gpk");
                    if (cmd.equals(CMD_LOAD_URL_EX)) {
                        url = paramMap.get("__url");
                    } else if (cmd.equals(CMD_OPEN_GPK)) {
                        // getGpkUrl returns null for a plugin that is not installed, and then
                        // nothing is loaded.
                        url = getGpkUrl(paramMap.get("__gpk"));
                    } else if (cmd.equals(CMD_OPEN_GPK_EX)) {
                        url = getGpkUrl(paramMap.get("__gpk"));
                    }
                }
                break;
            // Here param is the url itself, and no start-up script is injected.
            case CMD_LOAD_URL:
                url = param;
                break;
            case CMD_CLOSE_WEBVIEW:
                if (null != mWebView) {
                    // The reference is dropped after closing, so a later load command creates a
                    // new view and preload becomes a no-op.
                    mWebView.closeWebView();
                    mWebView = null;
                }
                break;
            case CMD_SET_VISIBLE:
                if (null != mWebView) {
                    mWebView.setVisible(param);
                }
                break;
            case CMD_VISIBLE_STATUS:
                Message msg = new Message();
                // Reports "not_open" after a close. The callback runs synchronously on the
                // caller's thread.
                String visible = mWebView == null ? "not_open" : mWebView.getVisible();
                msg.obj = "{\"visibility\":\"" + visible + "\"}";
                callback.handleMessage(msg);
                break;

        }

        if (null != url) {
            final String tempJs = js;
            final String tempUrl = url;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (null == mWebView) {
                        mWebView = createWebView(activity);
                    }

                    //这里也被预加载，在预加载的时候不可见
                    if (!tempUrl.equals(mWebView.getUrl())) {
                        if (tempJs != null) {
                            mWebView.addJs(tempJs);
                        }
                        mWebView.loadUrl(tempUrl);
                    } else {
                        //这是预加载的
                        mWebView.setVisible("show");
                    }
                }
            });
        }
    }

    /*
     * 创建并展示视图
     */
    private ITPFWebView createWebView(Activity activity) {
        // Pages are placed in the activity's android.R.id.content container, over the existing
        // content.
        ViewGroup containerView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ITPFWebView webView;

        String x5 = TPFSdk.getInstance().getTpfSdkConfigParam("x5");
        // Only the exact value "1" selects X5; a missing or any other value gives the platform web
        // view.
        if ("1".equals(x5)) {
            webView = new TPFX5WebView(activity);
        } else {
            webView = new TPFOSWebView(activity);
        }

        // The view starts GONE and becomes visible only when shown later.
        webView.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerView.addView(webView.getWebView(), params);

        webView.init();
        return webView;
    }

    private String getGpkUrl(String tpfGpkId) {
        String path = PluginResPath.getInstalledPluginPath(tpfGpkId);
        return null == path ? null : "file://" + path + "/index.html";
    }


    private String openedGpk = "";
    private ITPFWebView mWebView;

}
