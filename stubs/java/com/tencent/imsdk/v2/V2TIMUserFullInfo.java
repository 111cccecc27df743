// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): a profile as written by
// setSelfInfo (fields left null are not changed) and read by getUsersInfo.
package com.tencent.imsdk.v2;

public class V2TIMUserFullInfo extends V2TIMUserInfo {

    public String getNickname() {
        return nickName;
    }

    public void setNickname(String nickname) {
        this.nickName = nickname;
    }

    @Override
    public String getFaceUrl() {
        return faceUrl;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }
}
