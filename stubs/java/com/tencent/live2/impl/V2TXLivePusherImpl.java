// Stand-in for Tencent LiteAV (com.tencent.live2.impl, not usable here: its native code does not
// load). No camera, microphone or streaming server: the pusher only keeps its state (readable
// through the getters below) and answers 0, or -2 (invalid parameter) for an empty push URL.
package com.tencent.live2.impl;

import android.content.Context;

import com.tencent.live2.V2TXLiveDef;
import com.tencent.live2.V2TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class V2TXLivePusherImpl extends V2TXLivePusher {
    private TXCloudVideoView renderView;
    private boolean cameraOn, frontCamera, microphoneOn;
    private String pushUrl;

    public V2TXLivePusherImpl(Context context, V2TXLiveDef.V2TXLiveMode mode) {
    }

    @Override
    public int setRenderView(TXCloudVideoView view) {
        renderView = view;
        return 0;
    }

    @Override
    public int startCamera(boolean frontCamera) {
        cameraOn = true;
        this.frontCamera = frontCamera;
        return 0;
    }

    @Override
    public int stopCamera() {
        cameraOn = false;
        return 0;
    }

    @Override
    public int startMicrophone() {
        microphoneOn = true;
        return 0;
    }

    @Override
    public int stopMicrophone() {
        microphoneOn = false;
        return 0;
    }

    @Override
    public int startPush(String url) {
        if (url == null || url.isEmpty()) return -2;
        pushUrl = url;
        return 0;
    }

    @Override
    public int stopPush() {
        pushUrl = null;
        return 0;
    }

    // State, for checks.
    public TXCloudVideoView getRenderView() { return renderView; }
    public boolean isCameraOn() { return cameraOn; }
    public boolean isFrontCamera() { return frontCamera; }
    public boolean isMicrophoneOn() { return microphoneOn; }
    /** The URL being pushed to, or null. */
    public String getPushUrl() { return pushUrl; }
}
