// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): a group member (the
// sender of a group message, or a member entering or leaving): the user's ID, name and face.
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberInfo extends V2TIMUserInfo {
}
