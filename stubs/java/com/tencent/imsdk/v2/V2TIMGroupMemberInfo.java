// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): a group member (the
// sender of a group message, or a member entering or leaving).
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo {
    String userID;
    String nickName;
    String faceUrl;

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getFaceUrl() {
        return faceUrl;
    }
}
