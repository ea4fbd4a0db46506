/*
 * Shows the view returned by VigameUtils.getAdView() full screen with the navigation bar hidden.
 * It closes itself when that view is null or when a broadcast with action "RECEIVER_ACTION_FINISH"
 * arrives, and it ignores the back key.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenvirix.appunion.sdk.VigameUtils;

public class VigameApiActivity extends Activity {
    public FinishActivityReceiver mReceiver;

    /**
     * 注册结束监听
     */
    private void registerFinishReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("RECEIVER_ACTION_FINISH");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The flags are written into the window attributes before super.onCreate, so the
        // navigation bar is hidden from the first frame, and a swipe only shows it briefly.
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        window.setAttributes(lp);
        super.onCreate(savedInstanceState);
        // The receiver is created and registered before the null check, so even an activity that
        // finishes at once has a receiver for onDestroy to unregister.
        mReceiver = new FinishActivityReceiver();
        registerFinishReceiver();
        if (VigameUtils.getAdView() == null) {
            finish();
        } else {
            getWindow().addContentView(VigameUtils.getAdView(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        }
    }

    /**
     * 结束监听类
     */
    public class FinishActivityReceiver extends BroadcastReceiver {

        private FinishActivityReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("RECEIVER_ACTION_FINISH".equals(intent.getAction())) {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        // mReceiver is set in onCreate, so this unregisters the one registration made there.
        if (mReceiver != null) unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * An empty body consumes the back key, so only the broadcast, or a null ad view at creation,
     * can close this screen.
     */
    @Override
    public void onBackPressed() {
    }
}
