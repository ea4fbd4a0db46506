/*
 * Requests a placement's ad list from the manifest's base URL plus the placement id and parses the
 * JSON array into NativeData. It starts each video ad's download, then passes the list to the
 * listener on the main thread. A JSON error in any parsed item fails the whole load, while an
 * empty array succeeds with an empty list.
 */
package com.fenvirix.appunion.sdk.nativemsg;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.fenvirix.appunion.sdk.VigameUtils;
import com.libCore.API.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads the ads of one placement from the ad server ("com.vigame.sdk.adurl" + placement id) as
 * NativeData. Video ads start their video download before loadSuccess.
 */
public class NativeAd {
    /**
     * Render types whose video starts downloading as soon as the list is parsed.
     */
    private static final List<String> VIDEO_TYPES = Arrays.asList(NativeData.TypePlaqueVideo,
            NativeData.TypeRewardVideo, NativeData.TypeVideoMsg, NativeData.TypeMiniVideo);

    public Context mContext;
    public String mPlacementId;

    public NativeAd(Context context, String placementId) {
        mContext = context;
        mPlacementId = placementId;
    }

    public interface NativeAdLoadListener {
        void loadSuccess(List<NativeData> list);

        void loadFailed(String msg);
    }

    public interface NativeAdVideoListener {
        void onVideoLoaded();

        void onVideoLoadFailed(String msg);

        void onVideoPlayStart();

        void onVideoPlayFinish();

        void onVideoPlayError(String msg);
    }

    public interface NativeAdDownloadListener {
        void onDownloadStart();

        void onDownloadFinish();

        void onDownloading(int progress);

        void onDownloadFailed(String msg);

        void onInstalled(String packageName);
    }

    public interface NativeAdInteractionListener {
        void onShow();

        void onClick();

        void onError();
    }

    /**
     * Gets at most count ads of the placement; the listener is called on the main thread.
     */
    public void loadAd(final int count, final NativeAdLoadListener listener) {
        // Missing meta-data makes the URL "null<placement>", which has no protocol, so the request
        // fails and loadFailed gets the exception text.
        String url = VigameUtils.getMetaData(mContext, "com.vigame.sdk.adurl") + mPlacementId;
        HttpServer.getInstance().report2Server(mContext, url, new HttpServer.RequestResultListener() {
            @Override
            public void onFail(String errorMsg) {
                listener.loadFailed("Load ad failed," + errorMsg);
            }

            @Override
            public void onSuccess(String data) {
                List<NativeData> list = new ArrayList<>();
                try {
                    JSONArray ads = new JSONArray(data);
                    // Items past count are never parsed, so a bad later item cannot fail the load;
                    // a count of 0 or less gives an empty list.
                    for (int i = 0; i < ads.length() && i < count; i++) {
                        // Throws when the item is not an object, which fails the whole load.
                        list.add(toNativeData(ads.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    listener.loadFailed("Ad data error," + e.getMessage());
                    return;
                }
                for (NativeData nativeData : list) {
                    if (VIDEO_TYPES.contains(nativeData.getRenderType())) {
                        // Started before loadSuccess, so the download is already running when the
                        // caller gets the list.
                        nativeData.downloadVideo();
                    }
                }
                listener.loadSuccess(list);
            }
        });
    }

    private NativeData toNativeData(JSONObject ad) throws JSONException {
        NativeData nativeData = new NativeData(mContext);
        nativeData.setAdId(text(ad, "adId"));
        // A missing type becomes 0.
        nativeData.setType(ad.optInt("type"));
        nativeData.setRenderType(text(ad, "renderType"));
        nativeData.setTittle(text(ad, "tittle"));
        nativeData.setDesc(text(ad, "desc"));
        nativeData.setIconUrl(text(ad, "iconUrl"));
        JSONArray images = ad.optJSONArray("imgList");
        if (images != null) {
            List<String> imgList = new ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                imgList.add(images.getString(i));
            }
            nativeData.setImgList(imgList);
        }
        nativeData.setButtonDesc(text(ad, "buttonDesc"));
        nativeData.setPkgName(text(ad, "pkgName"));
        nativeData.setVideoUrl(text(ad, "videoUrl"));
        nativeData.setApkUrl(text(ad, "apkUrl"));
        nativeData.setOpenUrl(text(ad, "openUrl"));
        nativeData.setParam(text(ad, "param"));
        nativeData.setAdShowReportUrl(text(ad, "adShowReportUrl"));
        nativeData.setAdClickReportUrl(text(ad, "adClickReportUrl"));
        // Checked once at parse time; nothing here updates it later.
        nativeData.setInstalled(isInstalled(nativeData.getPkgName()));
        nativeData.setLogo(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vigame_ad_logo));
        return nativeData;
    }

    private static String text(JSONObject ad, String key) {
        // Missing keys and JSON null both become Java null, rather than optString's empty string
        // for a missing key.
        return ad.isNull(key) ? null : ad.optString(key);
    }

    private boolean isInstalled(String packageName) {
        // Ads without a package name count as not installed.
        if (packageName == null) return false;
        try {
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
