// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): an entry of
// getGroupMemberList; the stand-in knows no filters other than "all".
package com.tencent.imsdk.v2;

public class V2TIMGroupMemberFullInfo extends V2TIMGroupMemberInfo {
    public static final int V2TIM_GROUP_MEMBER_FILTER_ALL = 0x00;
}
