package com.fenvirix.appunion.sdk.nativemsg.icon;

import android.app.Activity;
import android.os.Bundle;

import com.fenvirix.appunion.sdk.video.MyWebView;

/**
 * The lucky-draw page of a type 7 ad: shows the page of the "openUrl" extra.
 */
public class IconDrawActivity extends Activity {
    public MyWebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new MyWebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("openUrl"));
    }
}
