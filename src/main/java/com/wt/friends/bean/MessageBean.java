/*
 * A single flat message or conversation entry, with sender and recipient info, read and marker
 * flags, counts and several time fields, all filled directly from matching JSON keys.
 */
package com.wt.friends.bean;

public class MessageBean {
    public int id;
    public int uid;
    public int from_type;
    public String from_id;
    public int to_uid;
    public String to_nickname;
    public String to_icon;
    public int state;
    public int type;
    public int is_view;
    public String title;
    public String content;
    public String create_time;
    public String nickname;
    public String head_icon;
    public int count;
    public int friends;
    public int is_mutual;
    public String time;
    public int star_marker;
    public int is_see;
    public int is_chat;
    public int user_num;
    public String name;
    public String remarks;
    public String img;
    public String head_id;
}
