// Stand-in for Tencent LiteAV (com.tencent.live2, not usable here): the pusher's working mode.
package com.tencent.live2;

public class V2TXLiveDef {
    public enum V2TXLiveMode {
        TXLiveMode_RTC
    }
}
