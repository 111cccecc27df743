// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): a sent group text
// message, as handed to the sender's callback.
package com.tencent.imsdk.v2;

public class V2TIMMessage {
    public static final int V2TIM_PRIORITY_NORMAL = 2;

    final String userID;
    final String nickName;
    final String groupID;
    final V2TIMTextElem textElem;

    V2TIMMessage(String userID, String nickName, String groupID, String text) {
        this.userID = userID;
        this.nickName = nickName;
        this.groupID = groupID;
        this.textElem = new V2TIMTextElem(text);
    }

    public String getUserID() {
        return userID;
    }

    public String getNickName() {
        return nickName;
    }

    public String getGroupID() {
        return groupID;
    }

    public V2TIMTextElem getTextElem() {
        return textElem;
    }
}
