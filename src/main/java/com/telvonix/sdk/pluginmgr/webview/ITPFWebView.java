/*
 * Declares web view operations for loading and reading URLs, passing JavaScript strings, setting
 * visibility as a string and as an int, and closing.
 */
package com.telvonix.sdk.pluginmgr.webview;

import android.content.Context;
import android.view.View;

public interface ITPFWebView {

    void init();

    View getWebView();

    Context getContext();

    void loadUrl(String url);

    String getUrl();

    void addJs(String js);

    void callJs(String js);

    void setVisible(String visible);

    String getVisible();

    void setVisibility(final int visibility);

    void closeWebView();

}
