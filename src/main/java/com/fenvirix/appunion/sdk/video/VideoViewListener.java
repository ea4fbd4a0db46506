package com.fenvirix.appunion.sdk.video;

/**
 * What IJKVideoView reports of its video.
 */
public interface VideoViewListener {
    void onVideoStartPlay();

    void onVideoFinish();

    void onVideoDownloadFail();

    void onVideoDownloaded(String path);

    void onVideoError(String msg);

    void onVideoPrepared();
}
