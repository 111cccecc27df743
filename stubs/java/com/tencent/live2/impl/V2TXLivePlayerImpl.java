// Stand-in for Tencent LiteAV (com.tencent.live2.impl, not usable here: its native code does not
// load). No stream is decoded: the player only keeps its state (readable through the getters
// below) and answers 0, or -2 (invalid parameter) for an empty play URL.
package com.tencent.live2.impl;

import android.content.Context;

import com.tencent.live2.V2TXLivePlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class V2TXLivePlayerImpl extends V2TXLivePlayer {
    private TXCloudVideoView renderView;
    private String playUrl;
    private boolean videoPaused, audioPaused;

    public V2TXLivePlayerImpl(Context context) {
    }

    @Override
    public int setRenderView(TXCloudVideoView view) {
        renderView = view;
        return 0;
    }

    @Override
    public int startLivePlay(String url) {
        if (url == null || url.isEmpty()) return -2;
        playUrl = url;
        videoPaused = audioPaused = false;
        return 0;
    }

    @Override
    public int stopPlay() {
        playUrl = null;
        return 0;
    }

    @Override
    public int pauseVideo() {
        videoPaused = true;
        return 0;
    }

    @Override
    public int resumeVideo() {
        videoPaused = false;
        return 0;
    }

    @Override
    public int pauseAudio() {
        audioPaused = true;
        return 0;
    }

    @Override
    public int resumeAudio() {
        audioPaused = false;
        return 0;
    }

    // State, for checks.
    public TXCloudVideoView getRenderView() { return renderView; }
    /** The URL being played, or null. */
    public String getPlayUrl() { return playUrl; }
    public boolean isVideoPaused() { return videoPaused; }
    public boolean isAudioPaused() { return audioPaused; }
}
