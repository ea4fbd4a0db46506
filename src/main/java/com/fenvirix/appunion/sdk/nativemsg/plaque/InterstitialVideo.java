/*
 * Shows a video interstitial for one native ad entry whose render type is "plaqueVideo", inside a
 * separate activity. loadAd requests a single entry and reports success only once its video has
 * loaded. showInterstitial then inflates the layout, adds the ad's media view, applies the shared
 * sound setting, and starts a countdown that must finish before the close button appears. It also
 * hands the root view to VigameUtils before starting VigameApiActivity. When the video ends, its
 * last frame replaces the player as a still image. Closing ends the ad activity, reports onAdClose
 * and drops all views and ad data, so showing again needs a fresh loadAd.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.libCore.API.R;
import com.fenvirix.appunion.sdk.PictureLoader;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;
import com.fenvirix.appunion.sdk.nativemsg.VigameApiActivity;
import com.fenvirix.appunion.sdk.nativemsg.VigameCountDownView;
import com.fenvirix.appunion.sdk.nativemsg.video.RewardVideo;
import com.fenvirix.appunion.sdk.video.IJKVideoView;

import java.util.List;

/**
 * 视频插屏广告类 （带视频），有关闭按钮，图标，描述，logo图，下载，均有显示<br/>
 * <ol style="PADDING-RIGHT: 0px; PADDING-LEFT: 30px; PADDING-BOTTOM: 0px; PADDING-TOP: 0px">
 * <li>调用流程：new InterstitialVideo() 后调用loadAd()，再调用showInterstitial()</li>
 * <br/>
 * </ol>
 */
public class InterstitialVideo {
    public String TAG = "VigameNativeAd";

    public Context mContext;

    /**
     * Set by loadAd and cleared by destroyAd; showInterstitial reads its media view, texts, icon
     * and logo.
     */
    public NativeData mNativeData;

    public String mPlacementId;

    //声音开关按钮
    public ImageView voiceSelector;

    //播放控件
    public IJKVideoView ijkVideoView;

    //播放时间倒计时控件，用于控制关闭按钮的显示与否
    public VigameCountDownView countDownView;

    //关闭按钮
    public ImageView imgClose;

    //底部文字描述
    public TextView tvDesc;

    //标题
    public TextView tvTittle;

    //Button 文字点击区域
    public TextView tvBtn;

    //Logo小图标
    public ImageView imgIcon;

    //厂商logo
    public ImageView imgLogo;

    //媒体（图片，视频）容器
    public FrameLayout mediaContainer;

    /**
     * Inflated anew on each showInterstitial call and passed to VigameUtils.setAdView for the ad
     * activity.
     */
    public FrameLayout rootView;

    /**
     * Static, so the sound choice is shared by all instances and carries over from one ad to the
     * next for the life of the process.
     */
    public static boolean voiceOn = true;

    public FrameLayout nativeAdContainer;

    public RewardVideo.RewardVideoOpenListener mVideoOpenListener;

    public InterstitialVideo() {
    }

    /**
     * Runs after the close tap. It stops the player, releases the ad data, and nulls the views and
     * listeners held here; these fields stay null until the next loadAd and showInterstitial set
     * them again.
     */
    private void destroyAd() {
        TAG = null;
        if (mNativeData != null) {
            mNativeData.destroyAd();
        }
        mNativeData = null;
        rootView = null;
        mediaContainer = null;
        mVideoOpenListener = null;
        nativeAdContainer = null;
        imgIcon = null;
        tvTittle = null;
        tvDesc = null;
        tvBtn = null;
        imgLogo = null;
        if (ijkVideoView != null)
            ijkVideoView.stop();
        ijkVideoView = null;
        countDownView = null;
    }

    /**
     * onAdLoaded waits for the video itself, not just the ad data. Failures of the request, the
     * render type check or the video load all arrive in onAdLoadFail.
     */
    public interface InterstitialVideoLoadListener {
        void onAdLoadFail(String msg);

        void onAdLoaded();
    }

    /**
     * onAdShow, onAdClicked and onAdError come from the ad's interaction listener; onAdClose fires
     * from the close button that appears after the countdown.
     */
    public interface InterstitialVideoOpenListener {
        void onAdShow();

        void onAdClicked();

        void onAdError();

        void onAdClose();
    }

    /**
     * InterstitialVideo类构造方法，参数均由用户传递
     *
     * @param context
     * @param placementId
     */
    public InterstitialVideo(Context context, String placementId) {
        this.mContext = context;
        this.mPlacementId = placementId;
    }

    /**
     * 广告加载
     *
     * @param interstitialVideoLoadListener loadAd成功侦听
     */
    public void loadAd(final InterstitialVideoLoadListener interstitialVideoLoadListener) {
        NativeAd nativeAd = new NativeAd(mContext, mPlacementId);
        // Requests one ad; only the first entry is used.
        nativeAd.loadAd(1, new NativeAd.NativeAdLoadListener() {

            @Override
            public void loadSuccess(List<NativeData> list) {
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    mNativeData = list.get(0);
                    if (mNativeData.getRenderType().equals("plaqueVideo")) {
                        // This video listener is the only path to onAdLoaded, so the caller hears
                        // of success only when the video reports it has loaded.
                        mNativeData.setVideoListener(new NativeAd.NativeAdVideoListener() {
                            @Override
                            public void onVideoLoaded() {
                                interstitialVideoLoadListener.onAdLoaded();
                            }

                            @Override
                            public void onVideoLoadFailed(String error) {
                                interstitialVideoLoadListener.onAdLoadFail(error);
                            }

                            @Override
                            public void onVideoPlayStart() {

                            }

                            @Override
                            public void onVideoPlayFinish() {
                                // Grabs the player's frame at the end of playback. When a frame
                                // comes back, it is laid over the container at full size and the
                                // media view is then removed, leaving a still picture. With no
                                // frame, the player stays in place.
                                Bitmap bitmap = ijkVideoView.decodeFrame();
                                if (bitmap != null) {
                                    ImageView imageView = new ImageView(mContext);
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                    // The player is stopped before its media view is removed
                                    // from the container.
                                    ijkVideoView.stop();
                                    mediaContainer.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    mediaContainer.removeView(mNativeData.getMediaView());
                                }
                            }

                            @Override
                            public void onVideoPlayError(String error) {

                            }
                        });
                    } else {
                        interstitialVideoLoadListener.onAdLoadFail("PlacementId is not plaque type");
                    }
                } else {
                    interstitialVideoLoadListener.onAdLoadFail("InterstitialVideo return empty");
                }
            }

            @Override
            public void loadFailed(String msg) {
                interstitialVideoLoadListener.onAdLoadFail(msg);
            }
        });
    }

    /**
     * 广告显示
     *
     * @param interstitialVideoOpenListener
     */
    public void showInterstitial(final InterstitialVideoOpenListener interstitialVideoOpenListener) {
        // Views are inflated here rather than in loadAd, so each show gets a fresh layout.
        // mNativeData is read right away, so a successful loadAd must come first.
        rootView = (FrameLayout) LayoutInflater.from(mContext).inflate(
                R.layout.vigame_native_plaque_video_layout, null);
        mediaContainer = rootView.findViewById(R.id.media_container);
        countDownView = rootView.findViewById(R.id.countDownView);
        imgClose = rootView.findViewById(R.id.img_close);
        imgIcon = rootView.findViewById(R.id.img_icon);
        imgLogo = rootView.findViewById(R.id.img_log);
        tvTittle = rootView.findViewById(R.id.tv_tittle);
        tvDesc = rootView.findViewById(R.id.tv_desc);
        tvBtn = rootView.findViewById(R.id.tv_btn);
        voiceSelector = rootView.findViewById(R.id.voice_selector);
        // The ad's media view fills the whole container.
        mediaContainer.addView(mNativeData.getMediaView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the current shared sound setting to both the speaker icon and the player before
        // the ad is shown.
        if (voiceOn) {
            voiceSelector.setImageResource(R.drawable.vigame_volume_on);
            mNativeData.getMediaView().setVoiceOpen(true);
        } else {
            voiceSelector.setImageResource(R.drawable.vigame_volume_off);
            mNativeData.getMediaView().setVoiceOpen(false);
        }
        voiceSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the static flag, so the new setting also applies to later ads.
                voiceOn = !voiceOn;
                if (voiceOn) {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_on);
                    mNativeData.getMediaView().setVoiceOpen(true);
                } else {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_off);
                    mNativeData.getMediaView().setVoiceOpen(false);
                }
            }
        });
        // The player is taken as the media view's first child; the cast holds only when that child
        // is an IJKVideoView.
        ijkVideoView = (IJKVideoView) mNativeData.getMediaView().getChildAt(0);
        // The countdown keeps the close button hidden. When it finishes, the countdown view is
        // hidden, the close button shown, and only then is its click handler attached.
        countDownView.setTimeLength(5000);
        countDownView.start();
        countDownView.setCountDownTimerListener(new VigameCountDownView.CountDownTimerListener() {
            @Override
            public void onStartCount() {

            }

            @Override
            public void onFinishCount() {
                countDownView.setVisibility(View.GONE);
                imgClose.setVisibility(View.VISIBLE);
                imgClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The ad activity is closed and the listener told before destroyAd nulls
                        // this object's fields.
                        VigameUtils.closeAdActivity(mContext);
                        interstitialVideoOpenListener.onAdClose();
                        destroyAd();
                    }
                });
            }
        });
        // Rewinds the player so the video starts from the beginning on every show.
        ijkVideoView.seekTo(0);
        // Registers the root view with the ad so its show, click and error events reach the
        // caller's listener.
        mNativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {

            @Override
            public void onShow() {
                interstitialVideoOpenListener.onAdShow();
            }

            @Override
            public void onClick() {
                interstitialVideoOpenListener.onAdClicked();
            }

            @Override
            public void onError() {
                interstitialVideoOpenListener.onAdError();
            }
        });
        // The root view is stored in VigameUtils before VigameApiActivity is started, so it is
        // already there when that activity starts.
        VigameUtils.setAdView(rootView);
        mContext.startActivity(new Intent(mContext, VigameApiActivity.class));
        // Icon, logo and texts are filled after the activity start call. A missing or failed icon
        // falls back to the ad's logo bitmap.
        if (mNativeData.getIconUrl() != null) {
            new PictureLoader(mContext).getPicture(mNativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
                @Override
                public void onLoaded(Bitmap bmp) {
                    imgIcon.setImageBitmap(bmp);
                }

                @Override
                public void onFail() {
                    imgIcon.setImageBitmap(mNativeData.getLogo());
                }
            });
        } else {
            imgIcon.setImageBitmap(mNativeData.getLogo());
        }
        imgLogo.setImageBitmap(mNativeData.getLogo());
        // Only a null title or description hides its view; an empty string leaves the view visible
        // with no text.
        if (mNativeData.getTittle() != null) {
            tvTittle.setText(mNativeData.getTittle());
        } else {
            tvTittle.setVisibility(View.GONE);
        }
        if (mNativeData.getDesc() != null) {
            tvDesc.setText(mNativeData.getDesc());
        } else {
            tvDesc.setVisibility(View.GONE);
        }
        // Default label, used when the ad gives no button text.
        String btnText = "下载";
        if (mNativeData.getButtonDesc() != null) {
            // Keeps only the last two characters of the button text, e.g. "立即下载" becomes "下载";
            // a shorter text stays whole.
            btnText = mNativeData.getButtonDesc().substring(Math.max(0, mNativeData.getButtonDesc().length() - 2));
        }
        tvBtn.setText(btnText);
        // The size is set in pixels converted from 20 dp, so it follows screen density but not the
        // user's font scale.
        tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, VigameUtils.dip2px(mContext, 20));
        // Download events drive the button label: a percentage while downloading, then install and
        // open labels once the download finishes and the app is installed, and back to the
        // download label on failure.
        mNativeData.setDownLoadListener(new NativeAd.NativeAdDownloadListener() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadFinish() {
                tvBtn.setText("安装");
            }

            @Override
            public void onDownloading(int progress) {
                tvBtn.setText(progress + "%");
            }

            @Override
            public void onDownloadFailed(String msg) {
                tvBtn.setText("下载");
            }

            @Override
            public void onInstalled(String packageName) {
                tvBtn.setText("打开");
            }
        });
    }

}
