// Stand-in for the Tencent LiteAV demo helper com.tencent.liteav.debug.URLUtils (demo source, not
// shipped here): push and play addresses of a stream, made from its ID. There is no streaming
// server; the addresses are "trtc://live.local/push|play/<id>" and "rtmp://live.local/live/<id>".
package com.tencent.liteav.debug;

public class URLUtils {
    private static final String HOST = "live.local";

    public enum PushType { RTC, RTMP }

    public enum PlayType { RTC, RTMP }

    public static String generatePushUrl(String streamId, PushType type) {
        return type == PushType.RTMP ? "rtmp://" + HOST + "/live/" + streamId : "trtc://" + HOST + "/push/" + streamId;
    }

    public static String generatePlayUrl(String streamId, PlayType type) {
        return type == PlayType.RTMP ? "rtmp://" + HOST + "/live/" + streamId : "trtc://" + HOST + "/play/" + streamId;
    }
}
