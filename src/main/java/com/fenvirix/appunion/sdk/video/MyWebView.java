package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that ad pages open in.
 */
public class MyWebView extends WebView {
    public MyWebView(Context context) {
        super(context);
    }
}
