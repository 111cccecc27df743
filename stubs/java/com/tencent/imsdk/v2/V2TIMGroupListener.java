// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): group events, told to
// the other members of the group on the main thread.
package com.tencent.imsdk.v2;

import java.util.List;

public abstract class V2TIMGroupListener {
    public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
    }

    public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
    }
}
