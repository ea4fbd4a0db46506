/*
 * Holds one native ad's content and wires it to a host view: the loader fills the fields through
 * setters, and registerView then hooks the view's attach and click events and a progress listener
 * for the ad's APK. The first time the view is shown and the first time it is clicked, each sends
 * one report URL built from the report base URL, ad id, project id, time and an MD5 of the first
 * image or video URL. A click dispatches on the numeric type to an app download or launch, an
 * in-app web page, a mini program, a store page, a deep link or a draw page. downloadVideo and
 * setVideoListener share isVideoReady and videoDownloadErrorMsg, so a listener attached late still
 * hears the earlier result. destroyAd drops content and listeners once the ad is done.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.dmservice.Util;
import com.libCore.API.R;
import com.libExtention.WbLuckyDrawWeb;
import com.fenvirix.appunion.sdk.Md5Utils;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.icon.IconDrawActivity;
import com.fenvirix.appunion.sdk.video.MyWebView;
import com.fenvirix.appunion.sdk.video.VideoViewListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Serializable container whose public fields are also read and written directly; the setters only
 * store values, except setType.
 */
public class NativeData implements Serializable {
    public Context mContext;
    public Activity mActivity;
    public String TAG = "VigameNativeAd";
    public List<String> imgList;
    public String desc;
    public String tittle;
    public String iconUrl;
    public Bitmap logoBitmap;
    public String buttonDesc;
    public int type;
    public String pkgName;
    /**
     * Chooses, for type 1, between launching pkgName and starting the APK download; download
     * callbacks keep it current.
     */
    public boolean isInstalled;
    public String videoUrl;
    public NativeAd.NativeAdVideoListener mVideoListener;
    public DownLoader.DownListener mApkDownloadListener;
    /**
     * Becomes true only in onVideoPrepared; it decides whether a later video error is reported as
     * a play error or a load failure.
     */
    public boolean isVideoReady = false;
    public MediaView mMediaView;
    public String adId;
    public String apkUrl;
    public String openUrl;
    public String param;
    public ViewGroup mRootRegisterView;
    public WebView mWebView;
    public NativeAd.NativeAdDownloadListener mDownloadListener;
    public NativeAd.NativeAdInteractionListener mAdInteractionListener;
    public String adShowReportUrl;
    public String adClickReportUrl;
    /**
     * Remembers a video load failure so setVideoListener can replay it to a listener set
     * afterwards; null means no failure so far.
     */
    public String videoDownloadErrorMsg = null;
    public String renderType;
    /**
     * Cleared after the first visible attach, so the show callback and show report fire at most
     * once per instance.
     */
    public boolean isShowOnce = true;
    /**
     * Counts type-1 clicks while the APK is not installed: only the click that raises it to 1
     * starts a download. Each download callback except installed resets it to 0, so a later click
     * can retry.
     */
    public int clickTime = 0;
    /**
     * Cleared on the first click, so the click report is sent once even though onClick fires on
     * every click.
     */
    public boolean reportClicked = true;
    /**
     * Values of renderType: the plaqueVideo and video values keep web pages and video playback
     * inside the registered view, and any other value uses a separate activity.
     */
    public static final String TypeBanner = "banner";
    public static final String TypePlaque = "plaque";
    public static final String TypePlaqueVideo = "plaqueVideo";
    public static final String TypeRewardVideo = "video";
    public static final String TypeIMGMsg = "imageMsg";
    public static final String TypeVideoMsg = "videoMsg";
    public static final String TypeMiniVideo = "miniVideo";
    /**
     * Only stores the context; every other field stays at its default until a setter or direct
     * assignment fills it.
     */
    public NativeData(Context context){
        mContext = context;
    }

    /**
     * Type 7 (draw page) also runs initWebReward before the value is stored.
     */
    public void setType(int type) {
        if(type == 7)initWebReward();
        this.type = type;
    }


    public void setImgList(List<String> imgList) {
        this.imgList = imgList;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public void setOpenUrl(String openUrl) {
        this.openUrl = openUrl;
    }

    public String getOpenUrl() {
        return openUrl;
    }

    public void setTittle(String tittle) {
        this.tittle = tittle;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setLogo(Bitmap logo) {
        this.logoBitmap = logo;
    }

    public void setButtonDesc(String buttonDesc) {
        this.buttonDesc = buttonDesc;
    }

    public int getType() {
        return type;
    }

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public boolean isInstalled() {
        return isInstalled;
    }

    public void setInstalled(boolean installed) {
        isInstalled = installed;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public NativeAd.NativeAdVideoListener getVideoListener() {
        return mVideoListener;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public List<String> getImgList() {
        return imgList;
    }

    public String getDesc() {
        return desc;
    }

    public String getTittle() {
        return tittle;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public Bitmap getLogo() {
        return logoBitmap;
    }

    public String getButtonDesc() {
        return buttonDesc;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setDownLoadListener(NativeAd.NativeAdDownloadListener downLoadListener){
        mDownloadListener = downLoadListener;
    }

    /**
     * Call after the content and apkUrl are set, because the progress listener is keyed by the
     * apkUrl value at this moment. The interaction listener is required, since the attach callback
     * calls onShow without a null check.
     */
    public void registerView(final ViewGroup rootView, NativeAd.NativeAdInteractionListener listener) {
        this.mRootRegisterView = rootView;
        mAdInteractionListener = listener;
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Each attach while the view is hidden only logs, and isShowOnce stays true, so a
                // later visible attach can still count as the show.
                if(rootView.isShown()&&isShowOnce){
                    mAdInteractionListener.onShow();
                    isShowOnce = false;
                    //上报
                    HttpServer.getInstance().report2Server(mContext, getShowReportParam(), new HttpServer.RequestResultListener() {
                        @Override
                        public void onFail(String errorMsg) {
                            Log.i(TAG,"report show failed,"+errorMsg);
                        }

                        @Override
                        public void onSuccess(String data) {
                            Log.i(TAG,"Report show success,data:"+data);
                        }
                    });
                }else{
                    Log.i(TAG,"rootView is not visible");
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {

            }
        });
        // Progress from any download of this APK URL, including one started elsewhere, is
        // forwarded to the download listener. At 100 the button label switches to the install
        // prompt and onDownloadFinish fires instead of onDownloading.
        DownLoader.getInstance().setDownloadProgressListener(apkUrl, new DownLoader.ProgressListener() {
            @Override
            public void onProgress(int progress) {
                if (mDownloadListener!=null){
                    if(progress==100){
                        buttonDesc = "点击安装";
                        mDownloadListener.onDownloadFinish();
                    }else {
                        mDownloadListener.onDownloading(progress);
                    }
                }
            }
        });
        // View.post defers installing the click listener until the view's message queue runs it,
        // rather than installing it during this call.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                addClickEvent(rootView);
            }
        });
        
    }

    private void addClickEvent(ViewGroup rootView) {
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAd();
            }
        });
    }
    /**
     * 点击事件,按type执行对应的跳转
     * */
    private void clickAd() {
        // The host's onClick runs on every click, before the one-time report and before the
        // type-specific action.
        if (mAdInteractionListener!=null){
            mAdInteractionListener.onClick();
        }
        if(reportClicked){
            reportClicked = false;
            HttpServer.getInstance().report2Server(mContext, getClickReportParam(), new HttpServer.RequestResultListener() {
                @Override
                public void onFail(String errorMsg) {
                    Log.i(TAG,"Report click fail,errorMsg="+errorMsg);
                }

                @Override
                public void onSuccess(String data) {
                    Log.i(TAG,"Report click success,data:"+data);
                }
            });
        }
        // Types 1 to 8 each map to one action; any other value does nothing beyond the callback
        // and report. For example, type 4 with openUrl "x" and param "p" opens market details for
        // id x handled by package p.
        switch (type){
            case 1:
                if(isInstalled){
                    openApp(pkgName);
                }else{
                    // Example: a first click sets clickTime to 1 and starts the download; a second
                    // click before any callback makes it 2 and shows the toast. After
                    // onDownloadFail it is 0 again, so the next click restarts.
                    if(++clickTime==1){
                        if (mDownloadListener!=null)mDownloadListener.onDownloadStart();
                        // The download type passed here is 1, while video downloads use 0.
                        // DownLoader reports back through APKDownListener, which also carries
                        // install and uninstall events for the package.
                        DownLoader.getInstance().downLoad(mContext, apkUrl, 1, new DownLoader.APKDownListener() {
                            @Override
                            public void installed(String packageName) {
                                if(!TextUtils.isEmpty(packageName)) pkgName = packageName;
                                isInstalled = true;
                                if (mDownloadListener!=null)mDownloadListener.onInstalled(packageName);
                            }

                            @Override
                            public void uninstalled(String packageName) {
                                if(!TextUtils.isEmpty(packageName)) pkgName = packageName;
                                isInstalled = false;
                                // Resetting the count lets the next click start a fresh download
                                // for the uninstalled app.
                                clickTime = 0;
                                if (mDownloadListener!=null)mDownloadListener.onDownloadFailed("App uninstalled");
                            }

                            @Override
                            public void onDownloadSuccess(String filePath, DownLoader.DownListener downListener) {
                                clickTime = 0;
                                // Kept so destroyAd can detach it from DownLoader for this apkUrl.
                                mApkDownloadListener = downListener;
                                if (mDownloadListener!=null)mDownloadListener.onDownloadFinish();
                            }

                            @Override
                            public void onDownloadFail(String msg) {
                                if (mDownloadListener!=null){
                                    mDownloadListener.onDownloadFailed(msg);
                                }
                                clickTime = 0;
                            }

                            @Override
                            public void onDownloading(int progress) {
                                if(mDownloadListener!=null){
                                    mDownloadListener.onDownloading(progress);
                                }
                            }
                        });
                        // Returning skips the toast on the click that started the download.
                        return;
                    }
                    Toast.makeText(mContext,"下载中",Toast.LENGTH_SHORT).show();
                }
                break;
            case 2:
                openWeb(openUrl);
                break;
            case 3:
                openProgram(param,openUrl);
                break;
            case 4:
                openMarket(openUrl,param);
                break;
            case 5:
                // For type 5 openUrl carries the package name to launch rather than a URL.
                openApp(openUrl);
                break;
            case 6:
                openDeepLink();
                break;
            case 7:
                openDraw();
                break;
            case 8:
                openMarketPlus(openUrl,param);
                break;
        }
    }

    private void initWebReward() {

    }

    /**
     * Opens openUrl with a VIEW intent in a new task; if no activity takes it or parsing fails,
     * param is opened as a web page.
     */
    private void openDeepLink() {
        try {
            Log.i(TAG,"deepLink:"+openUrl);
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(openUrl);
            intent.setData(content_url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            openWeb(param);
        }
    }

    /**
     * When the probed class is found and the web draw opens without error, it is used; otherwise
     * IconDrawActivity gets the same URL plus the registered root view's hash code as a string, so
     * registerView must run first.
     */
    private void openDraw() {
        try{
            Class.forName("com.vigame.ad.ADNative");
            WbLuckyDrawWeb.getInstance(mContext,openUrl).openDrawWeb();
        }catch (Exception e){
            Intent intent = new Intent(mContext, IconDrawActivity.class);
            intent.putExtra("hashCode", String.valueOf(mRootRegisterView.hashCode()));
            intent.putExtra("openUrl",openUrl);
            mContext.startActivity(intent);
        }
    }

    /**
     * Launches an installed app by package name; a null name does nothing, and the host app's own
     * package is skipped, so an ad never relaunches its host.
     */
    private void openApp(String packageName) {
        PackageManager packageManager = mContext.getPackageManager();
        if (packageName != null) {
            if(packageName.equals(mContext.getPackageName())){
                return;
            }
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            } else {
                Log.i("VigameNativeAd", "App is not installed");
            }
        }
    }

    /**
     * @param itemNo  应用市场详情页的id
     * @param packageName 应用市场的包名
     * @return 是否跳转成功
     */
    private boolean openMarket(String itemNo,String packageName) {
        // Opens the store details page for itemNo; when a package is given, the intent goes only
        // to that store app.
        Uri uri = Uri.parse( "market://details?id=" + itemNo );
        Intent it = new Intent( Intent.ACTION_VIEW, uri );
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a null package, any app that handles market URIs may take the intent.
        if(packageName!=null){
            it.setPackage(packageName);
        }
        try {
            this.mContext.startActivity( it );
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * param must be a JSON object; every value is read with getString into a string map for the
     * app-store jump. For example {"a":1} becomes a to "1". An empty param, a parse error or a
     * false result from the jump opens url as a web page instead.
     */
    private void openMarketPlus(String url, String param) {
        if(!TextUtils.isEmpty(param)){
            try {
                param.replace("\'","\"");
                JSONObject jsonObject = new JSONObject(param);
                Iterator<String> iterator = jsonObject.keys();
                HashMap<String,String> map = new HashMap<>();
                while (iterator.hasNext()){
                    String key = iterator.next();
                    map.put(key,jsonObject.getString(key));
                }
                boolean isAvailable = Util.jumpToAppStore(map);
                if(!isAvailable)openWeb(url);
            }catch (Exception e){
                e.printStackTrace();
                openWeb(url);
            }
        }else{
            openWeb(url);
        }
    }
    /**
     * Builds a new WebView on each call with JavaScript, DOM storage, file and content access and
     * multiple windows enabled, and a client that hands non-http links to the system.
     */
    private MyWebView getWebView() {
        MyWebView mWebView = new MyWebView(mContext);
        WebSettings webSettings = mWebView.getSettings();
        mWebView.setVerticalScrollBarEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later, http resources inside https pages are loaded too.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Cancelling makes any page with a certificate error stop loading instead of
                // showing its content.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG,"shouldOverrideUrlLoading url:"+url);
                // Lines starting with http (so https too) stay in the WebView; other schemes go to
                // a VIEW intent and return true, so the WebView does not load them itself. If no
                // activity handles the intent, the default handling applies.
                if (TextUtils.isEmpty(url)) return false;
                if(url.startsWith("http")){
                    return super.shouldOverrideUrlLoading(view, url);
                }else{
                    try {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        Uri content_url = Uri.parse(url);
                        intent.setData(content_url);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                        return true;
                    }catch (Exception e){
                        e.printStackTrace();
                        return super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }
        });
        return mWebView;
    }
    /**
     * 拉起网页
     * */
    private void openWeb(final String url){

        // A new WebView replaces any earlier one, and loading starts before it is placed in its
        // container.
        mWebView = getWebView();
        mWebView.loadUrl(url);

        final FrameLayout rootView = new FrameLayout(mContext);
        if(mWebView!=null){
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if(parent!=null){
                parent.removeView(mWebView);
            }
            rootView.addView(mWebView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        }

        final ImageView closeView = new ImageView(mContext);
        closeView.setImageResource(R.drawable.vigame_video_close);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dip2px(28),dip2px(28));
        layoutParams.gravity = Gravity.TOP|Gravity.RIGHT;
        layoutParams.topMargin = dip2px(20);
        layoutParams.rightMargin = dip2px(10);
        rootView.addView(closeView,layoutParams);

        // renderType must be set before any web action; video ad types place the page over the
        // registered root view on a white background. Other types hand the container to
        // VigameUtils and start VigameApiActivity to show it.
        if(renderType.equals(TypePlaqueVideo)||renderType.equals(TypeRewardVideo)){
            mRootRegisterView.setBackgroundColor(Color.WHITE);
            mRootRegisterView.addView(rootView,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        }else{
            VigameUtils.setAdView(rootView);
            Intent intent = new Intent(mContext, VigameApiActivity.class);
            mContext.startActivity(intent);
        }

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup viewGroup = (ViewGroup)rootView.getParent();
                if(viewGroup!=null){
                    viewGroup.removeView(rootView);
                }
                // For the embedded video case, removing the container is the whole close action;
                // the activity case also asks VigameUtils to close the ad activity.
                if(renderType.equals(TypePlaqueVideo)||renderType.equals(TypeRewardVideo)){

                }else{
                    VigameUtils.closeAdActivity(mContext);
                }
            }
        });

    }
    /**
     * Converts dp to pixels with rounding: at density 2.75, 28 dp gives 28 * 2.75 + 0.5 = 77.5,
     * truncated to 77.
     */
    private int dip2px(int dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public MediaView getMediaView() {
        return mMediaView;
    }

    public void setMediaView(MediaView mediaView) {
        this.mMediaView = mediaView;
    }

    /**
     * Same as the public registerView, but also stores the activity.
     */
    private void registerView(Activity activity, ViewGroup rootView, NativeAd.NativeAdInteractionListener listener) {
        this.mActivity = activity;
        registerView(rootView,listener);
    }

    /**
     * Launches the release build of a mini program through the WeChat SDK: appId is the registered
     * app id and userName the program's original id. The call returns early, with only a log, if
     * either is empty or the SDK class is not in the app.
     */
    public void openProgram(String appId,String userName){
        if(TextUtils.isEmpty(appId)){
            Log.i(TAG,"小程序的appId为空");
            return;
        }
        if(TextUtils.isEmpty(userName)){
            Log.i(TAG,"小程序的原始Id为空");
            return;
        }
        try{
            // Probing the class by name first lets the method return with a log instead of failing
            // later on the SDK call.
            Class.forName("com.tencent.mm.opensdk.openapi.WXAPIFactory");
        }catch (Exception e){
            Log.i(TAG,"无法打开小程序，没有携带微信启动小程序的代码");
            return;
        }
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, appId);
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        api.sendReq(req);
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    /**
     * The project id comes from the first manifest meta-data key, or from the second when the
     * first is empty. Example output: base?id=A&pid=P&t=1700000000000&source=<MD5 of first image
     * URL>. If the first image entry is empty, videoUrl is hashed instead; any exception, such as
     * a null or empty imgList, leaves the result empty.
     */
    private String getShowReportParam(){
        String result = "";
        String prjId = VigameUtils.getMetaData(mContext,"com.vigame.sdk.prjid");
        if(TextUtils.isEmpty(prjId)){
            prjId = VigameUtils.getMetaData(mContext,"com.app.sdk.prjid");
        }
        try{
            result = adShowReportUrl +
                    "?id="+adId +
                    "&pid="+prjId +
                    "&t="+System.currentTimeMillis() +
                    "&source="+Md5Utils.encode(TextUtils.isEmpty(imgList.get(0))?videoUrl:imgList.get(0));
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Same construction as the show report, using adClickReportUrl as the base.
     */
    private String getClickReportParam(){
        String result = "";
        String prjId = VigameUtils.getMetaData(mContext,"com.vigame.sdk.prjid");
        if(TextUtils.isEmpty(prjId)){
            prjId = VigameUtils.getMetaData(mContext,"com.app.sdk.prjid");
        }
        try{
            result = adClickReportUrl +
                    "?id="+adId +
                    "&pid="+prjId +
                    "&t="+System.currentTimeMillis() +
                    "&source="+Md5Utils.encode(TextUtils.isEmpty(imgList.get(0))?videoUrl:imgList.get(0));
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }

    public void setAdShowReportUrl(String adReportUrl) {
        this.adShowReportUrl = adReportUrl;
    }

    public String getAdShowReportUrl() {
        return adShowReportUrl;
    }

    public void setAdClickReportUrl(String adClickReportUrl){
        this.adClickReportUrl = adClickReportUrl;
    }
    public String getAdClickReportUrl(){
        return adClickReportUrl;
    }

    /**
     * Stops the media view and detaches the stored APK download listener, then nulls the content
     * and listeners; apkUrl is cleared only after it has been used as the key for removal.
     */
    public void destroyAd() {
        if(mMediaView!=null){
            mMediaView.destroy();
            mMediaView = null;
        }
        if(mApkDownloadListener!=null){
            DownLoader.getInstance().removeListener(apkUrl,mApkDownloadListener);
        }
        tittle = null;
        desc = null;
        iconUrl = null;
        logoBitmap = null;
        buttonDesc = null;
        imgList = null;
        pkgName = null;
        videoUrl = null;
        mVideoListener = null;
        mMediaView = null;
        apkUrl = null;
        openUrl = null;
        mWebView = null;
        mDownloadListener = null;
    }

    public String getRenderType() {
        return renderType;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }
    /**
     * Video flow: an empty videoUrl fails at once and is remembered. Otherwise a MediaView is
     * created and the file downloaded with type 0. On success the view prepares the file, and
     * prepare, play and error events are forwarded to the video listener.
     */
    public void downloadVideo(){
        if(TextUtils.isEmpty(videoUrl)){
            videoDownloadErrorMsg = "视频下载地址为空";
            if(mVideoListener!=null){
                mVideoListener.onVideoLoadFailed(videoDownloadErrorMsg);
            }
            return;
        }
        // The view is created before the download starts, so a destroyAd during the download nulls
        // it and the success handler then skips prepare.
        mMediaView = new MediaView(mContext);
        DownLoader.getInstance().downLoad(mContext, videoUrl, 0, new DownLoader.DownListener() {
            @Override
            public void onDownloadFail(String msg) {
                videoDownloadErrorMsg = msg;
                if(mVideoListener!=null){
                    mVideoListener.onVideoLoadFailed(msg);
                }
            }

            @Override
            public void onDownloading(int progress) {

            }

            @Override
            public void onDownloadSuccess(final String filePath, final DownLoader.DownListener downListener) {
                Log.i(TAG,"Video download finish");
                //视频处理
                if(mMediaView!=null){
                    mMediaView.prepare(filePath, new VideoViewListener() {
                        @Override
                        public void onVideoStartPlay() {
                            if(mVideoListener!=null){
                                mVideoListener.onVideoPlayStart();
                            }
                        }

                        @Override
                        public void onVideoFinish() {
                            if(mVideoListener!=null){
                                mVideoListener.onVideoPlayFinish();
                            }
                            // Non-video render types restart playback on finish, so the video
                            // loops; video ad types stop after one play.
                            if(renderType.equals(TypePlaqueVideo)||renderType.equals(TypeRewardVideo)){

                            }else{
                                if(mMediaView!=null)
                                    mMediaView.startVideo();
                            }
                        }

                        @Override
                        public void onVideoDownloadFail() {

                        }

                        @Override
                        public void onVideoDownloaded(String path) {

                        }

                        @Override
                        public void onVideoError(String msg) {
                            // Video errors are not stored in videoDownloadErrorMsg, so
                            // setVideoListener does not replay them.
                            mMediaView.destroy();
                            if(mVideoListener!=null){
                                // Before onVideoPrepared an error counts as a load failure:
                                // DownLoader marks the URL failed and drops this download
                                // listener. After it, the error counts as a play error.
                                if(isVideoReady){
                                    mVideoListener.onVideoPlayError(msg);
                                    Log.i(TAG,"Video play error,errorMsg:"+msg);
                                }else{
                                    mVideoListener.onVideoLoadFailed(msg);
                                    DownLoader.getInstance().setVideoDownloadFailed(videoUrl);
                                    DownLoader.getInstance().removeListener(videoUrl,downListener);
                                    Log.i(TAG,"Video prepare failed,errorMsg:"+msg);
                                }
                            }

                        }

                        @Override
                        public void onVideoPrepared() {
                            // Recorded so a listener set later through setVideoListener still
                            // receives onVideoLoaded.
                            isVideoReady = true;
                            Log.i(TAG,"Video prepared");
                            if(mVideoListener!=null){
                                mVideoListener.onVideoLoaded();
                            }
                        }
                    },renderType);
                }

            }
        });
    }

    /**
     * Runs the same click handling as a tap on the registered view, for hosts that handle touches
     * themselves.
     */
    public void customClickAd() {
        clickAd();
    }

    /**
     * Replays past state to the new listener: onVideoLoaded if the video is already prepared, then
     * onVideoLoadFailed if an earlier failure message was stored.
     */
    public void setVideoListener(NativeAd.NativeAdVideoListener videoListener) {
        mVideoListener = videoListener;
        if(isVideoReady){
            mVideoListener.onVideoLoaded();
        }
        if(videoDownloadErrorMsg!=null){
            mVideoListener.onVideoLoadFailed(videoDownloadErrorMsg);
        }

    }
}
