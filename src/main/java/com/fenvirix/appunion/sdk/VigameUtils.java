package com.fenvirix.appunion.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

/**
 * Shared helpers: manifest settings, the ad view handed to VigameApiActivity, and its close.
 */
public class VigameUtils {
    private static View sAdView;

    /**
     * A meta-data value of the host app's manifest as text, or null when it is missing.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void setAdView(View view) {
        sAdView = view;
    }

    public static View getAdView() {
        return sAdView;
    }

    /**
     * Sends the broadcast on which VigameApiActivity finishes.
     */
    public static void closeAdActivity(Context context) {
        Intent intent = new Intent("RECEIVER_ACTION_FINISH");
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static int dip2px(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }
}
