/*
 * Search results split into matching users and activities; activities reuse ActivitysBean so they
 * parse like any activity list.
 */
package com.wt.friends.bean;

import java.util.ArrayList;

public class SearchInfo {


    public ArrayList<UserDTO> user_list;
    public ArrayList<ActivitysBean> activity_list;

    public static class UserDTO {
        public int id;
        public String nickname;
        public String head_icon;
        public String wx_headimg;
        public String keywords;
        public int is_friends;
    }
}
