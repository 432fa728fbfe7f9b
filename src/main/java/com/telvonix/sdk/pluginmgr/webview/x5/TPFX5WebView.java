/*
 * A Tencent X5 web view that hosts a page, runs scripts in it and lets the page send commands
 * through JavaScript prompt dialogs. init must be called first: it sets up settings and clients,
 * then creates the command handler that onJsPrompt uses. Scripts queued with addJs wait until
 * TPFX5WebViewClientHelper runs and clears them when a page finishes. Visibility changes and
 * closing are announced to the SDK, then applied on the UI thread via post.
 */
package com.telvonix.sdk.pluginmgr.webview.x5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.JsPromptResult;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.telvonix.sdk.TPFSdk;
import com.telvonix.sdk.pluginmgr.common.JsonUtils;
import com.telvonix.sdk.pluginmgr.webview.ITPFWebView;
import com.telvonix.sdk.pluginmgr.webview.js.JsCmdHandlerMgr;
import com.telvonix.sdk.util.TPFLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TPFX5WebView extends WebView implements ITPFWebView {
    private static final String TAG = TPFX5WebView.class.getSimpleName();

    private JsCmdHandlerMgr mJsCmdHandlerMgr;

    /**
     * Live queue shared with the helper, which drains it after each page load.
     */
    private final List<String> mInjectedJsList = new ArrayList<>();

    public TPFX5WebView(Context context) {
        super(context);
    }

    @Override
    public void init() {
        initWebView();
        // Created after initWebView; onJsPrompt dereferences it for every prompt.
        mJsCmdHandlerMgr = new JsCmdHandlerMgr(this);
    }

    @Override
    public void callJs(String js) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On this path a leading javascript: parses as a JS statement label, so prefixed and
            // bare scripts both run.
            evaluateJavascript(js, null);
        } else {
            // Older versions can only run script through a javascript: URL, so the prefix is added
            // when missing.
            loadUrl(js.startsWith("javascript:") ? js : "javascript:" + js);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(1); // never allow plain-HTTP content in a secure page
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        //remove white background
        setBackgroundColor(0);

        setWebViewClient(new TPFX5WebViewClient(getContext()));

        setWebChromeClient(new WebChromeClient() {
            //处理js的prompt弹出框
            @Override
            public boolean onJsPrompt(WebView webView, String url, String message, String defaultValue, JsPromptResult jsPromptResult) {
                boolean ret = false;
                // A prompt counts as a command only if its URL matches the current page's origin
                // and the handler accepts the message. confirm() then completes it without a
                // dialog; otherwise the default prompt handling applies.
                if (JsCmdHandlerMgr.isPageOrigin(url, webView.getUrl()) && mJsCmdHandlerMgr.handlerJs(message)) {
                    ret = true;
                    jsPromptResult.confirm();
                } else {
                    ret = super.onJsPrompt(webView, url, message, defaultValue, jsPromptResult);
                }
                return ret;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                TPFLog.i(TAG, consoleMessage.message() + ",source:" + consoleMessage.sourceId() + "(" + consoleMessage.lineNumber() + ")");
                // Returning true marks the message handled once it is logged.
                return true;
            }
        });

    }

    @Override
    public void addJs(String newJs) {
        mInjectedJsList.add(newJs);
    }

    @Override
    public void setVisible(String param) {
        // Any value other than show is treated as hide, both here and in the posted visibility
        // change.
        notifyGameStatus("show".equals(param) ? "webviewShow" : "webviewHide");
        // The notification goes out at once on the caller's thread; the view change and page
        // callback run later on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                TPFX5WebView.this.setVisibility(param.equals("show") ? View.VISIBLE : View.GONE);
                callJs("javascript:MomentsSDKHelper.OnViewVisibleChange('" + param + "')");
            }
        });

    }

    @Override
    public String getVisible() {
        // Both GONE and INVISIBLE report hide.
        return getVisibility() == View.VISIBLE ? "show" : "hide";
    }

    @Override
    public void closeWebView() {
        notifyGameStatus("webviewClosed");
        // Detaches, clears and destroys on the UI thread; the view must not be used afterwards.
        post(new Runnable() {
            @Override
            public void run() {
                ViewParent parent = getParent();
                if (parent != null) {
                    ViewGroup viewGroup = (ViewGroup) parent;
                    viewGroup.removeView(TPFX5WebView.this);
                }
                clearHistory();
                clearCache(true);
                destroy();
            }
        });
    }

    @Override
    public View getWebView() {
        return this;
    }

    public List<String> getInjectedJsList() {
        return mInjectedJsList;
    }

    private void notifyGameStatus(String status) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("event", status);

        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("pluginName", "tpfpluginwebview");
        paramMap.put("extra", JsonUtils.toJson(eventMap));

        // The extra value is itself a JSON string, e.g.
        // {"pluginName":"tpfpluginwebview","extra":"{\"event\":\"webviewShow\"}"}.
        String param = JsonUtils.toJson(paramMap);

        TPFSdk.getInstance().onPluginNotify(param);
    }

}
