// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here): group queries over the
// groups V2TIMManager keeps in memory; answers come on the main thread.
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.List;

public class V2TIMGroupManager {
    private final V2TIMManager im;

    V2TIMGroupManager(V2TIMManager im) {
        this.im = im;
    }

    /** One result per ID: code 0 with the group's profile, or 10010 for an unknown group. */
    public void getGroupsInfo(List<String> groupIDList, V2TIMValueCallback<List<V2TIMGroupInfoResult>> callback) {
        synchronized (im) {
            int code = im.check(groupIDList != null);
            List<V2TIMGroupInfoResult> list = new ArrayList<>();
            if (code == 0) {
                for (String id : groupIDList) {
                    V2TIMManager.Group g = im.groups.get(id);
                    V2TIMGroupInfo info = null;
                    if (g != null) {
                        info = new V2TIMGroupInfo();
                        info.groupID = id;
                        info.groupName = g.name;
                        info.owner = g.owner;
                        info.memberCount = g.members.size();
                    }
                    int c = g == null ? V2TIMManager.ERR_GROUP_NOT_FOUND : 0;
                    list.add(new V2TIMGroupInfoResult(c, V2TIMManager.desc(c), info));
                }
            }
            im.answer(callback, code, list);
        }
    }

    /** All members of a group the user is in, in one page (filter and nextSeq are not looked at). */
    public void getGroupMemberList(String groupID, int filter, long nextSeq,
                                   V2TIMValueCallback<V2TIMGroupMemberInfoResult> callback) {
        synchronized (im) {
            int code = im.checkMember(groupID);
            List<V2TIMGroupMemberFullInfo> list = new ArrayList<>();
            if (code == 0) {
                for (String user : im.groups.get(groupID).members) list.add(im.member(user));
            }
            im.answer(callback, code, new V2TIMGroupMemberInfoResult(list));
        }
    }
}
