// Stand-in for Tencent LiteAV (com.tencent.live2, not usable here): a live stream pusher (camera,
// microphone, push). Methods return 0 for success. See impl.V2TXLivePusherImpl.
package com.tencent.live2;

import com.tencent.rtmp.ui.TXCloudVideoView;

public abstract class V2TXLivePusher {
    public abstract int setRenderView(TXCloudVideoView view);

    public abstract int startCamera(boolean frontCamera);

    public abstract int stopCamera();

    public abstract int startMicrophone();

    public abstract int stopMicrophone();

    public abstract int startPush(String url);

    public abstract int stopPush();
}
