// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): the init options; the
// stand-in keeps the log level only.
package com.tencent.imsdk.v2;

public class V2TIMSDKConfig {
    public static final int V2TIM_LOG_ERROR = 6;

    private int logLevel = V2TIM_LOG_ERROR;

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
