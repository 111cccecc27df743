package com.wt.friends.ui.live.room.im.impl;

import android.app.Activity;

import com.tencent.imsdk.v2.V2TIMGroupListener;
import com.tencent.imsdk.v2.V2TIMGroupMemberInfo;
import com.tencent.imsdk.v2.V2TIMManager;
import com.wt.friends.ui.live.room.bean.AudienceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 直播间成员变化: forwards the V2TIM member enter/leave events of the user's rooms, as AudienceInfo,
 * to the one screen set last (on the main thread). Java, so that screens may override the listener
 * with List or MutableList.
 */
public class IMRoomManager {

    public interface OnMemberChangeListener {
        void onMemberEnter(String groupId, List<AudienceInfo> memberList);

        void onMemberLeave(String groupId, AudienceInfo info);
    }

    private static final IMRoomManager INSTANCE = new IMRoomManager();

    private OnMemberChangeListener mListener;

    private final V2TIMGroupListener mGroupListener = new V2TIMGroupListener() {
        @Override
        public void onMemberEnter(String groupID, List<V2TIMGroupMemberInfo> memberList) {
            OnMemberChangeListener l = listener();
            if (l == null) return;
            List<AudienceInfo> list = new ArrayList<>();
            if (memberList != null) {
                for (V2TIMGroupMemberInfo m : memberList) list.add(toAudience(m));
            }
            l.onMemberEnter(groupID, list);
        }

        @Override
        public void onMemberLeave(String groupID, V2TIMGroupMemberInfo member) {
            OnMemberChangeListener l = listener();
            if (l != null && member != null) l.onMemberLeave(groupID, toAudience(member));
        }
    };

    public static IMRoomManager getInstance() {
        return INSTANCE;
    }

    /** Sets the screen told of member changes; the V2TIM listener is registered anew for the user logged in now. */
    public void setMemberChangeListener(OnMemberChangeListener listener) {
        mListener = listener;
        V2TIMManager.getInstance().removeGroupListener(mGroupListener);
        V2TIMManager.getInstance().addGroupListener(mGroupListener);
    }

    /** The listener, unless it is a screen that has been destroyed since. */
    private OnMemberChangeListener listener() {
        if (mListener instanceof Activity && ((Activity) mListener).isDestroyed()) mListener = null;
        return mListener;
    }

    private static AudienceInfo toAudience(V2TIMGroupMemberInfo m) {
        return new AudienceInfo(m.getUserID(), m.getNickName(), m.getFaceUrl());
    }
}
