/*
 * Loads one native ad for a placement and, if its render type is "video", shows it full screen as
 * a reward video with a countdown, a sound toggle, a close button and the app's icon, title and
 * description. loadAd must succeed before showAd, because showAd reads the stored NativeData. The
 * playback callbacks set up in loadAd use the player view and container that showAd fills in.
 * showAd inflates the layout, puts the ad's media view in it, hands the root view to VigameUtils
 * and starts VigameApiActivity. Tapping close closes that activity, reports onAdClose and clears
 * the ad data and view references through destroyAd, so showing again needs a new loadAd.
 */
package com.fenvirix.appunion.sdk.nativemsg.video;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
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
import com.fenvirix.appunion.sdk.video.IJKVideoView;

import java.util.List;

/**
 * 视频激励广告
 */
public class RewardVideo {

    /**
     * Callbacks for showAd. onVideoStart and onVideoFinished come from the video listener set in
     * loadAd, onVideoShow and onAdClicked from registerView, and onAdClose from the close button.
     * onVideoError can come from either the video listener or registerView.
     */
    static public interface RewardVideoOpenListener {
        void onVideoStart();

        void onVideoFinished();

        void onVideoError();

        void onAdClicked();

        void onVideoShow();

        void onAdClose();
    }


    /**
     * Static, so the sound choice made in one ad carries over to every later RewardVideo in the
     * process; showAd applies it and the speaker button flips it.
     */
    public static boolean voiceOn = true;

    public FrameLayout rootView;
    public FrameLayout mediaContainer;
    public FrameLayout nativeAdContainer;
    public IJKVideoView ijkVideoView;
    public VigameCountDownView countDownView;
    public ImageView imgClose;
    public ImageView imgIcon, imgLogo;
    public TextView tvTittle, tvDesc, tvBtn;
    public ImageView voiceSelector;
    /**
     * Set by showAd and read by the video callbacks created in loadAd; before showAd, or after
     * destroyAd, those callbacks find it null and report nothing.
     */
    public RewardVideoOpenListener mVideoOpenListener;

    /**
     * The single ad from the last successful load; showAd reads it without a null check, so loadAd
     * must have reached loadSuccess with a non-empty list first.
     */
    public NativeData mNativeData;
    public String placementId;
    public Context mContext;

    public RewardVideo() {
    }

    /**
     * Keeps the context and placement id, which destroyAd leaves in place, so loadAd can run again
     * on the same object.
     */
    public RewardVideo(Context context, String placementId) {
        mContext = context;
        this.placementId = placementId;
    }

    /**
     * Calls the ad data's own destroyAd while the reference still exists, then clears it together
     * with the view and listener fields.
     */
    private void destroyAd() {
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
        ijkVideoView = null;
        countDownView = null;
    }

    /**
     * Requests one ad and reports through rewardVideoListener. Success is not reported when the ad
     * data arrives but only when its video reports onVideoLoaded. An empty list, a null first
     * item, a render type other than "video" or a failed request each end in onAdLoadFail.
     */
    public void loadAd(RewardVideoListener rewardVideoListener) {
        NativeAd nativeAd = new NativeAd(mContext, placementId);
        nativeAd.loadAd(1, new NativeAd.NativeAdLoadListener() {
            @Override
            public void loadSuccess(List<NativeData> nativeDatas) {
                if (nativeDatas == null || nativeDatas.size() <= 0
                        || nativeDatas.get(0) == null) {
                    rewardVideoListener.onAdLoadFail("RewardVideo return empty");
                    return;
                }
                mNativeData = nativeDatas.get(0);
                if (mNativeData.getRenderType().equals("video")) {
                    // This listener stays on the ad data for its whole life, so besides the load
                    // result it also forwards playback start, end and errors to whatever listener
                    // showAd set later.
                    mNativeData.setVideoListener(new NativeAd.NativeAdVideoListener() {
                        @Override
                        public void onVideoLoaded() {
                            rewardVideoListener.onAdLoaded();
                        }

                        @Override
                        public void onVideoLoadFailed(String msg) {
                            rewardVideoListener.onAdLoadFail(msg);
                        }

                        @Override
                        public void onVideoPlayStart() {
                            if (mVideoOpenListener != null) {
                                mVideoOpenListener.onVideoStart();
                            }
                        }

                        @Override
                        public void onVideoPlayFinish() {
                            // Grabs the picture currently on the texture so it can stay on screen
                            // in place of the video; this must happen before stop, which clears
                            // the texture view.
                            Bitmap lastFrameBitmap = ijkVideoView.decodeFrame();
                            if (lastFrameBitmap != null) {
                                ImageView lastFrameImg = new ImageView(mContext);
                                lastFrameImg.setImageBitmap(lastFrameBitmap);
                                lastFrameImg.setScaleType(ImageView.ScaleType.FIT_XY);
                                ijkVideoView.stop();//停止播放
                                // The frame image is added before the media view holding the
                                // video is removed, so the container is never empty. If no frame
                                // could be grabbed, the video view stays in place and is not
                                // stopped here.
                                mediaContainer.addView(lastFrameImg, new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                                ));
                                mediaContainer.removeView(mNativeData.getMediaView());
                            }
                            if (mVideoOpenListener != null) {
                                mVideoOpenListener.onVideoFinished();
                            }
                        }

                        @Override
                        public void onVideoPlayError(String msg) {
                            if (mVideoOpenListener != null) {
                                mVideoOpenListener.onVideoError();
                            }
                        }
                    });
                } else {
                    rewardVideoListener.onAdLoadFail("PlacementId is not reward video type");
                }
            }

            @Override
            public void loadFailed(String msg) {
                rewardVideoListener.onAdLoadFail(msg);
            }
        });
    }

    /**
     * Builds the ad view and opens it. The listener is stored for the video callbacks and is also
     * captured directly by the registerView and close callbacks below.
     */
    public void showAd(RewardVideoOpenListener listener) {
        mVideoOpenListener = listener;
        rootView = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.vigame_native_reward_video_layout, null);
        mediaContainer = rootView.findViewById(R.id.media_container);
        nativeAdContainer = rootView.findViewById(R.id.native_ad_container);
        countDownView = rootView.findViewById(R.id.countDownView);
        imgIcon = rootView.findViewById(R.id.img_icon);
        imgLogo = rootView.findViewById(R.id.img_log);
        tvTittle = rootView.findViewById(R.id.tv_tittle);
        tvDesc = rootView.findViewById(R.id.tv_desc);
        tvBtn = rootView.findViewById(R.id.tv_btn);
        voiceSelector = rootView.findViewById(R.id.voice_selector);
        imgClose = rootView.findViewById(R.id.img_close);

        mediaContainer.addView(mNativeData.getMediaView(), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The media view's first child is taken as the player view. The countdown length is its
        // duration, which is 0 if the player has already been released.
        ijkVideoView = (IJKVideoView) mNativeData.getMediaView().getChildAt(0);
        countDownView.setTimeLength(ijkVideoView.getDuration());
        countDownView.start();
        //判断声音开关
        if (voiceOn) {
            voiceSelector.setImageResource(R.drawable.vigame_volume_on);//有声
            mNativeData.getMediaView().setVoiceOpen(true);
        } else {
            voiceSelector.setImageResource(R.drawable.vigame_volume_off);//静音
            mNativeData.getMediaView().setVoiceOpen(false);
        }

        voiceSelector.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                voiceOn = !voiceOn;
                if (voiceOn) {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_on);//有声
                    mNativeData.getMediaView().setVoiceOpen(true);
                } else {
                    voiceSelector.setImageResource(R.drawable.vigame_volume_off);//静音
                    mNativeData.getMediaView().setVoiceOpen(false);
                }
            }
        });

        countDownView.setCountDownTimerListener(new VigameCountDownView.CountDownTimerListener() {
            @Override
            public void onStartCount() {

            }

            // When the countdown ends it shows "0", then after 200 ms hides the countdown and
            // shows the close button in its place.
            @Override
            public void onFinishCount() {
                countDownView.setEndText("0");
                countDownView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        countDownView.setVisibility(View.GONE);
                        imgClose.setVisibility(View.VISIBLE);
                    }
                }, 200);
            }
        });
        //视频从头播放
        ijkVideoView.seekTo(0);

        // Registers the whole root view with the ad data, which reports show, click and error
        // through the listener passed to showAd.
        mNativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {
            @Override
            public void onShow() {
                listener.onVideoShow();
            }

            @Override
            public void onClick() {
                listener.onAdClicked();
            }

            @Override
            public void onError() {
                listener.onVideoError();
            }
        });

        // The root view is handed over before the activity starts; the texts and images below are
        // filled in afterwards, and the icon may arrive later still through PictureLoader.
        VigameUtils.setAdView(rootView);
        Intent intent = new Intent(mContext, VigameApiActivity.class);
        mContext.startActivity(intent);

        // Falls back to the logo bitmap both when there is no icon URL and when loading the icon
        // fails.
        if (mNativeData.getIconUrl() != null) {
            new PictureLoader(mContext).getPicture(mNativeData.getIconUrl(),
                    new PictureLoader.PicLoadListener() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            imgIcon.setImageBitmap(bitmap);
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

        // Default label when the ad gives no button text; the download callbacks below overwrite
        // it.
        String btnStr = "下载";
        if (mNativeData.getButtonDesc() != null) {
            // Keeps only the last two characters of the button text, e.g. "立即下载" becomes "下载";
            // a shorter text stays whole.
            btnStr = mNativeData.getButtonDesc().substring(Math.max(0, mNativeData.getButtonDesc().length() - 2));
        }
        tvBtn.setText(btnStr);
        // The size is 20 dp converted to pixels, which is why the unit is COMPLEX_UNIT_PX.
        tvBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, VigameUtils.dip2px(mContext, 20));

        // Closes the ad activity and reports onAdClose before destroyAd clears the fields. It uses
        // the captured listener parameter, so the report does not depend on mVideoOpenListener.
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VigameUtils.closeAdActivity(mContext);
                listener.onAdClose();
                destroyAd();
            }
        });

        // Shows the download state on the button: progress as a percentage, so 42 becomes "42%",
        // then the install label, then the open label, or back to the download label if the
        // download fails.
        mNativeData.setDownLoadListener(new NativeAd.NativeAdDownloadListener() {
            @Override
            public void onDownloadStart() {
            }

            @Override
            public void onDownloading(int progress) {
                tvBtn.setText(progress + "%");

            }

            @Override
            public void onDownloadFinish() {
                tvBtn.setText("安装");

            }

            @Override
            public void onDownloadFailed(String error) {
                tvBtn.setText("下载");

            }

            @Override
            public void onInstalled(String packageName) {
                tvBtn.setText("打开");

            }
        });

    }

    /**
     * Load result for loadAd; onAdLoadFail carries the failure message or one of the two fixed
     * texts from loadSuccess.
     */
    public interface RewardVideoListener {

        void onAdLoaded();

        void onAdLoadFail(String error);
    }
}
