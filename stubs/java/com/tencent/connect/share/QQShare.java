// Stand-in for the QQ open SDK (com.tencent.connect.share, not served here): share parameter keys.
package com.tencent.connect.share;

public class QQShare {
    public static final String SHARE_TO_QQ_TITLE = "title";
    public static final String SHARE_TO_QQ_APP_NAME = "appName";
    public static final String SHARE_TO_QQ_TARGET_URL = "targetUrl";
}
