// Stand-in for the Tencent IM SDK (com.tencent.imsdk.v2, not usable here: the 5.1.62 AAR lacks the
// called API and its native code does not load). There is no IM server: everything lives in this
// process's memory. One user at a time is logged in; profiles (setSelfInfo) are kept per user and
// groups (live rooms) with their owner and members outlive login, logout and unInitSDK.
// A listener belongs to the user logged in when it was added (none if nobody was). Group text
// messages and member enter/leave events go, on the main thread, to the listeners of the group's
// members other than the one who caused them. Error codes are those of the IM service.
package com.tencent.imsdk.v2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class V2TIMManager {
    public static final String GROUP_TYPE_AVCHATROOM = "AVChatRoom";

    static final int ERR_SDK_NOT_INITIALIZED = 6013;
    static final int ERR_SDK_NOT_LOGGED_IN = 6014;
    static final int ERR_INVALID_PARAMETERS = 6017;
    static final int ERR_NO_PERMISSION = 10007;
    static final int ERR_OWNER_CANNOT_QUIT = 10009;
    static final int ERR_GROUP_NOT_FOUND = 10010;
    static final int ERR_GROUP_ID_IN_USE = 10021;
    static final int ERR_GROUP_ID_YOURS = 10025;

    private static final V2TIMManager INSTANCE = new V2TIMManager();

    /** A group: its name, owner and members (the owner is one). */
    static final class Group {
        String name;
        String owner;
        final Set<String> members = new LinkedHashSet<>();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final V2TIMGroupManager groupManager = new V2TIMGroupManager(this);
    private final List<V2TIMSDKListener> sdkListeners = new ArrayList<>();
    private final Map<V2TIMSimpleMsgListener, String> msgListeners = new LinkedHashMap<>();
    private final Map<V2TIMGroupListener, String> groupListeners = new LinkedHashMap<>();
    private final Map<String, V2TIMUserFullInfo> profiles = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    private boolean initialized;
    private String loginUser;
    private long msgSeq;

    public static V2TIMManager getInstance() {
        return INSTANCE;
    }

    public V2TIMGroupManager getGroupManager() {
        return groupManager;
    }

    // ---------------------------------------------------------------- SDK and login

    public synchronized void addIMSDKListener(V2TIMSDKListener listener) {
        if (listener != null && !sdkListeners.contains(listener)) sdkListeners.add(listener);
    }

    public synchronized void removeIMSDKListener(V2TIMSDKListener listener) {
        sdkListeners.remove(listener);
    }

    /** Accepts any app ID; "connects" at once: each SDK listener is told onConnectSuccess. */
    public synchronized boolean initSDK(Context context, int sdkAppID, V2TIMSDKConfig config) {
        initialized = true;
        for (final V2TIMSDKListener l : sdkListeners) main.post(l::onConnectSuccess);
        return true;
    }

    /** Logs out and forgets the SDK listeners; groups and profiles stay. */
    public synchronized void unInitSDK() {
        initialized = false;
        loginUser = null;
        sdkListeners.clear();
    }

    /** Accepts any signature; a user logging in replaces the one logged in before. */
    public synchronized void login(String userID, String userSig, V2TIMCallback callback) {
        int code = !initialized ? ERR_SDK_NOT_INITIALIZED : empty(userID) ? ERR_INVALID_PARAMETERS : 0;
        if (code == 0) {
            loginUser = userID;
            profile(userID);
        }
        answer(callback, code);
    }

    public synchronized void logout(V2TIMCallback callback) {
        loginUser = null;
        answer(callback, 0);
    }

    public synchronized void setSelfInfo(V2TIMUserFullInfo info, V2TIMCallback callback) {
        int code = check(info != null);
        if (code == 0) {
            V2TIMUserFullInfo p = profile(loginUser);
            if (info.nickName != null) p.nickName = info.nickName;
            if (info.faceUrl != null) p.faceUrl = info.faceUrl;
        }
        answer(callback, code);
    }

    /** Profiles of the given users (a user never seen has an ID and no name). */
    public synchronized void getUsersInfo(List<String> userIDList, V2TIMValueCallback<List<V2TIMUserFullInfo>> callback) {
        int code = check(userIDList != null);
        final List<V2TIMUserFullInfo> list = new ArrayList<>();
        if (code == 0) {
            for (String id : userIDList) {
                V2TIMUserFullInfo p = profile(id), copy = new V2TIMUserFullInfo();
                copy.userID = id;
                copy.nickName = p.nickName;
                copy.faceUrl = p.faceUrl;
                list.add(copy);
            }
        }
        answer(callback, code, list);
    }

    // ---------------------------------------------------------------- messages

    public synchronized void addSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        if (listener != null) msgListeners.put(listener, loginUser);
    }

    public synchronized void removeSimpleMsgListener(V2TIMSimpleMsgListener listener) {
        msgListeners.remove(listener);
    }

    /** Sends text to a group the user is in; returns the message ID (null on failure). */
    public synchronized String sendGroupTextMessage(final String text, final String groupID, int priority,
                                                    V2TIMValueCallback<V2TIMMessage> callback) {
        int code = checkMember(groupID);
        if (code != 0 || text == null) {
            answer(callback, code != 0 ? code : ERR_INVALID_PARAMETERS, null);
            return null;
        }
        final String msgID = loginUser + "-" + (++msgSeq);
        final V2TIMGroupMemberInfo sender = member(loginUser);
        answer(callback, 0, new V2TIMMessage(loginUser, sender.nickName, groupID, text));
        for (final V2TIMSimpleMsgListener l : receivers(msgListeners, groupID, loginUser)) {
            main.post(() -> l.onRecvGroupTextMessage(msgID, groupID, sender, text));
        }
        return msgID;
    }

    // ---------------------------------------------------------------- groups

    public synchronized void addGroupListener(V2TIMGroupListener listener) {
        if (listener != null) groupListeners.put(listener, loginUser);
    }

    public synchronized void removeGroupListener(V2TIMGroupListener listener) {
        groupListeners.remove(listener);
    }

    /** Creates a group owned by the user; answers its ID. A used ID gives 10025 if the group is the user's own, else 10021. */
    public synchronized void createGroup(String groupType, String groupID, String groupName, V2TIMValueCallback<String> callback) {
        int code = check(!empty(groupID));
        Group g = code == 0 ? groups.get(groupID) : null;
        if (g != null) code = loginUser.equals(g.owner) ? ERR_GROUP_ID_YOURS : ERR_GROUP_ID_IN_USE;
        if (code == 0) {
            g = new Group();
            g.name = groupName;
            g.owner = loginUser;
            g.members.add(loginUser);
            groups.put(groupID, g);
        }
        answer(callback, code, groupID);
    }

    /** Joins a group (joining it again is fine); the other members are told onMemberEnter. */
    public synchronized void joinGroup(final String groupID, String message, V2TIMCallback callback) {
        int code = check(!empty(groupID));
        Group g = code == 0 ? groups.get(groupID) : null;
        if (code == 0 && g == null) code = ERR_GROUP_NOT_FOUND;
        answer(callback, code);
        if (code == 0 && g.members.add(loginUser)) {
            final List<V2TIMGroupMemberInfo> entered = Collections.singletonList(member(loginUser));
            for (final V2TIMGroupListener l : receivers(groupListeners, groupID, loginUser)) {
                main.post(() -> l.onMemberEnter(groupID, entered));
            }
        }
    }

    /** Leaves a group (the owner cannot: 10009); the members left are told onMemberLeave. */
    public synchronized void quitGroup(final String groupID, V2TIMCallback callback) {
        int code = checkMember(groupID);
        if (code == 0 && loginUser.equals(groups.get(groupID).owner)) code = ERR_OWNER_CANNOT_QUIT;
        answer(callback, code);
        if (code == 0) {
            groups.get(groupID).members.remove(loginUser);
            final V2TIMGroupMemberInfo left = member(loginUser);
            for (final V2TIMGroupListener l : receivers(groupListeners, groupID, loginUser)) {
                main.post(() -> l.onMemberLeave(groupID, left));
            }
        }
    }

    /** Removes a group; only its owner may (else 10007). */
    public synchronized void dismissGroup(String groupID, V2TIMCallback callback) {
        int code = checkMember(groupID);
        if (code == 0 && !loginUser.equals(groups.get(groupID).owner)) code = ERR_NO_PERMISSION;
        if (code == 0) groups.remove(groupID);
        answer(callback, code);
    }

    // ---------------------------------------------------------------- helpers

    /** 0, or why a call (with arguments valid or not) cannot be made now. */
    synchronized int check(boolean valid) {
        if (!initialized) return ERR_SDK_NOT_INITIALIZED;
        if (loginUser == null) return ERR_SDK_NOT_LOGGED_IN;
        return valid ? 0 : ERR_INVALID_PARAMETERS;
    }

    /** 0, or why the user cannot act in the group. */
    synchronized int checkMember(String groupID) {
        int code = check(!empty(groupID));
        if (code != 0) return code;
        Group g = groups.get(groupID);
        return g == null ? ERR_GROUP_NOT_FOUND : g.members.contains(loginUser) ? 0 : ERR_NO_PERMISSION;
    }

    synchronized V2TIMGroupMemberFullInfo member(String userID) {
        V2TIMUserFullInfo p = profile(userID);
        V2TIMGroupMemberFullInfo m = new V2TIMGroupMemberFullInfo();
        m.userID = userID;
        m.nickName = p.nickName;
        m.faceUrl = p.faceUrl;
        return m;
    }

    private V2TIMUserFullInfo profile(String userID) {
        V2TIMUserFullInfo p = profiles.get(userID);
        if (p == null) {
            p = new V2TIMUserFullInfo();
            p.userID = userID;
            profiles.put(userID, p);
        }
        return p;
    }

    /** Listeners whose user is in the group, except the actor's. */
    private <L> List<L> receivers(Map<L, String> listeners, String groupID, String actor) {
        List<L> out = new ArrayList<>();
        Group g = groups.get(groupID);
        for (Map.Entry<L, String> e : listeners.entrySet()) {
            String user = e.getValue();
            if (user != null && !user.equals(actor) && g != null && g.members.contains(user)) out.add(e.getKey());
        }
        return out;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    static String desc(int code) {
        switch (code) {
            case 0: return "success";
            case ERR_SDK_NOT_INITIALIZED: return "sdk not initialized";
            case ERR_SDK_NOT_LOGGED_IN: return "not logged in";
            case ERR_INVALID_PARAMETERS: return "invalid parameters";
            case ERR_NO_PERMISSION: return "no permission (not a member, or not the owner)";
            case ERR_OWNER_CANNOT_QUIT: return "the owner cannot quit the group";
            case ERR_GROUP_NOT_FOUND: return "group not found or dismissed";
            case ERR_GROUP_ID_IN_USE: return "group id used by another user";
            case ERR_GROUP_ID_YOURS: return "group id already used by you";
            default: return "error " + code;
        }
    }

    void answer(final V2TIMCallback callback, final int code) {
        if (callback == null) return;
        main.post(() -> {
            if (code == 0) callback.onSuccess();
            else callback.onError(code, desc(code));
        });
    }

    <T> void answer(final V2TIMValueCallback<T> callback, final int code, final T value) {
        if (callback == null) return;
        main.post(() -> {
            if (code == 0) callback.onSuccess(value);
            else callback.onError(code, desc(code));
        });
    }
}
