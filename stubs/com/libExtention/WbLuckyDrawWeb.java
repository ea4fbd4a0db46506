/*
 * Stand-in for the host extension's lucky-draw page (not available here). NativeData reaches it
 * only when com.vigame.ad.ADNative exists, which it does not; it is here so the code compiles.
 */
package com.libExtention;

import android.content.Context;

public class WbLuckyDrawWeb {
    public static WbLuckyDrawWeb getInstance(Context context, String url) {
        return new WbLuckyDrawWeb();
    }

    public void openDrawWeb() {
    }
}
