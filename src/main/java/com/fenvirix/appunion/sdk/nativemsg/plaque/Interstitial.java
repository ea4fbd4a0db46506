/*
 * Builds and shows a centered dialog ad from one native ad entry whose render type is "plaque".
 * loadAd requests a single entry, inflates the layout, fills the icon, title, description, logo
 * and media view, and reports success only once the first large image has loaded. showAd then
 * sizes the layout from that image's aspect ratio, puts it in a new non-cancelable dialog, and
 * wires up the close button and the ad's show, click and error callbacks. The views, the
 * NativeData and the loaded bitmap are fields shared by both calls, so showAd must follow a
 * successful loadAd.
 */
package com.fenvirix.appunion.sdk.nativemsg.plaque;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.libCore.API.R;
import com.fenvirix.appunion.sdk.PictureLoader;
import com.fenvirix.appunion.sdk.VigameUtils;
import com.fenvirix.appunion.sdk.nativemsg.NativeAd;
import com.fenvirix.appunion.sdk.nativemsg.NativeData;

import java.util.List;

/**
 * 静态插屏广告类 （不带视频），图标，文本，图片均有显示<br/>
 * <ol style="PADDING-RIGHT: 0px; PADDING-LEFT: 30px; PADDING-BOTTOM: 0px; PADDING-TOP: 0px">
 * <li>调用流程：new Interstitial() 后调用loadAd()，再调用showAd()</li>
 * <br/>
 * </ol>
 */
public class Interstitial {

    public final String TAG = "VigameNativeAd";

    /**
     * Used to inflate the layout, load pictures and convert dp values; the dialog itself is built
     * on the Activity passed to showAd instead.
     */
    public Context mContext;

    /**
     * Rebuilt by each showAd call; the close button cancels whichever dialog was built last.
     */
    public Dialog mDialog;
    public RelativeLayout rlPlaqueContainer;

    //媒体（图片，视频）容器
    public FrameLayout mediaContainer;

    //Logo小图标
    public ImageView imgIcon;

    //大图
    public ImageView imgBig;

    //厂商logo
    public ImageView imgLogo;

    //描述文字
    public TextView tvDesc;

    //标题文字
    public TextView tvTittle;

    //广告点击区域
    public RelativeLayout rootView;


    public LinearLayout plaqueLinearHead;

    /**
     * First entry of the last successful load; showAd calls registerView on it to receive the
     * show, click and error events.
     */
    public NativeData nativeData;

    public String mPlacementId;

    //关闭按钮
    public ImageView close;

    /**
     * Kept from loadAd so that showAd can derive the layout height from the image's
     * height-to-width ratio.
     */
    public Bitmap imgBigBitmap;

    public Interstitial() {
    }

    /**
     * Turning off both cancel flags means neither the back key nor a tap outside closes the
     * dialog, so the close button is the only way out. The window has no background, wraps its
     * content and is centered, with the navigation bar hidden in sticky immersive mode.
     */
    private void newDialog(Context context) {
        mDialog = new Dialog(context, R.style.APINativeDialog);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);

        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(null);

            WindowManager.LayoutParams lp = window.getAttributes();
            if (null != lp) {
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.CENTER;
                lp.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            window.setAttributes(lp);
        }
    }

    /**
     * onAdLoaded fires only after the large image has been fetched. Every other outcome of loadAd,
     * including an empty list or a wrong render type, goes to onAdLoadFail with a short message.
     */
    public interface InterstitialLoadListener {
        void onAdLoadFail(String msg);

        void onAdLoaded();

    }

    /**
     * onAdShow, onAdClicked and onAdError are forwarded from the ad's own interaction listener;
     * onAdClose fires when the close button is tapped.
     */
    public interface InterstitialOpenListener {
        void onAdShow();

        void onAdClicked();

        void onAdError();

        void onAdClose();
    }

    /**
     * Interstitial类构造方法，参数均由用户传递
     *
     * @param mContext
     * @param placementId
     */
    public Interstitial(Context mContext, String placementId) {
        this.mContext = mContext;
        this.mPlacementId = placementId;
    }

    /**
     * 广告加载
     *
     * @param interstitialLoadListener loadAd成功侦听
     */
    public void loadAd(final InterstitialLoadListener interstitialLoadListener) {
        NativeAd nativeAd = new NativeAd(mContext, mPlacementId);
        // Asks for one ad; only the first list entry is ever used.
        nativeAd.loadAd(1, new NativeAd.NativeAdLoadListener() {
            @Override
            public void loadSuccess(List<NativeData> list) {
                if (list != null && list.size() > 0 && list.get(0) != null) {
                    nativeData = list.get(0);
                    // Only the "plaque" render type fills this layout; any other type fails the
                    // load before any views are inflated.
                    if (nativeData.getRenderType().equals("plaque")) {
                        // Inflated with no parent, so the view has no layout params until showAd
                        // sets it into the dialog window with explicit ones.
                        rootView = (RelativeLayout) LayoutInflater.from(mContext).inflate(
                                R.layout.vigame_native_plaque_layout, null);
                        rlPlaqueContainer = rootView.findViewById(R.id.rl_plaque_container);
                        plaqueLinearHead = rootView.findViewById(R.id.plaque_linear_head);
                        imgIcon = rootView.findViewById(R.id.img_icon);
                        tvTittle = rootView.findViewById(R.id.tv_tittle);
                        tvDesc = rootView.findViewById(R.id.tv_desc);
                        mediaContainer = rootView.findViewById(R.id.media_container);
                        imgBig = rootView.findViewById(R.id.img_big);
                        imgLogo = rootView.findViewById(R.id.img_logo);
                        close = rootView.findViewById(R.id.img_close);

                        // The icon loads separately from the load result: a missing URL or a
                        // failed fetch only hides the icon view and never fails the load.
                        if (nativeData.getIconUrl() != null) {
                            new PictureLoader(mContext).getPicture(nativeData.getIconUrl(), new PictureLoader.PicLoadListener() {
                                @Override
                                public void onLoaded(Bitmap bmp) {
                                    if (imgIcon != null) {
                                        imgIcon.setImageBitmap(bmp);
                                    }
                                }

                                @Override
                                public void onFail() {
                                    imgIcon.setVisibility(View.GONE);
                                }
                            });
                        } else {
                            imgIcon.setVisibility(View.GONE);
                        }


                        // The large image decides the outcome. Its bitmap is shown and kept for
                        // sizing, and only then is onAdLoaded called; a missing URL or a failed
                        // fetch reports onAdLoadFail instead.
                        if (nativeData.getImgList() != null && nativeData.getImgList().size() > 0 && nativeData.getImgList().get(0) != null) {
                            new PictureLoader(mContext).getPicture(nativeData.getImgList().get(0), new PictureLoader.PicLoadListener() {
                                @Override
                                public void onLoaded(Bitmap bmp) {
                                    imgBig.setImageBitmap(bmp);
                                    imgBigBitmap = bmp;
                                    interstitialLoadListener.onAdLoaded();
                                }

                                @Override
                                public void onFail() {
                                    interstitialLoadListener.onAdLoadFail("Get picture failed");
                                }
                            });

                        } else {
                            interstitialLoadListener.onAdLoadFail("Picture url is null");
                        }

                        // Title, description, logo and media view are filled right after the image
                        // request starts, without waiting for its callback. An empty or null text
                        // hides its view.
                        if (!TextUtils.isEmpty(nativeData.getTittle())) {
                            tvTittle.setText(nativeData.getTittle());
                        } else {
                            tvTittle.setVisibility(View.GONE);
                        }

                        if (!TextUtils.isEmpty(nativeData.getDesc())) {
                            tvDesc.setText(nativeData.getDesc());
                        } else {
                            tvDesc.setVisibility(View.GONE);
                        }
                        imgLogo.setImageBitmap(nativeData.getLogo());
                        if (nativeData.getMediaView() != null) {
                            mediaContainer.addView(nativeData.getMediaView());
                        }
                    } else {
                        interstitialLoadListener.onAdLoadFail("PlacementId is not plaque type");
                    }

                } else {
                    interstitialLoadListener.onAdLoadFail("Interstitial return empty");
                }
            }

            @Override
            public void loadFailed(String msg) {
                interstitialLoadListener.onAdLoadFail(msg);
            }
        });
    }

    /**
     * Shorter side of the screen in pixels, set by showAd; the ad is laid out at nine tenths of
     * it.
     */
    public int width;

    /**
     * 广告显示
     *
     * @param activity
     * @param interstitialOpenListener
     */
    public void showAd(Activity activity, final InterstitialOpenListener interstitialOpenListener) {
        WindowManager wm = activity.getWindowManager();
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        width = dm.widthPixels;
        // Using the smaller side keeps the ad the same size in portrait and landscape.
        if (dm.widthPixels > dm.heightPixels) {
            width = dm.heightPixels;
        }

        // Height is a fixed 54 dp plus the image scaled to nine tenths of the width, computed left
        // to right in integers. On a 1080 by 1920 screen the width is 1080 and the image width
        // 972, so a 1280 by 720 image gives 972 * 720 / 1280 = 546 pixels plus the 54 dp.
        int height = VigameUtils.dip2px(mContext, 54) + width * 9 / 10 * imgBigBitmap.getHeight() / imgBigBitmap.getWidth();
        FrameLayout.LayoutParams lparam = new FrameLayout.LayoutParams(width * 9 / 10, height);
        // A fresh dialog is built on every showAd, tied to the given activity's window. A view
        // shown before still sits in the closed dialog, so it is taken out of it first.
        newDialog(activity);
        if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        mDialog.getWindow().setContentView(rootView, lparam);
        // The dialog is cancelled before onAdClose is reported, so the listener runs with the ad
        // already dismissed.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.cancel();
                interstitialOpenListener.onAdClose();
            }
        });

        // Registers the whole root view with the ad so its show, click and error events reach the
        // caller's listener.
        this.nativeData.registerView(rootView, new NativeAd.NativeAdInteractionListener() {
            @Override
            public void onShow() {
                interstitialOpenListener.onAdShow();
            }

            @Override
            public void onClick() {
                interstitialOpenListener.onAdClicked();
            }

            @Override
            public void onError() {
                interstitialOpenListener.onAdError();
            }
        });

        // Shown last, once the content and every listener are in place.
        mDialog.show();
    }

}
