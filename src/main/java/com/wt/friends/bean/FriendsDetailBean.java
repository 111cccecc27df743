/*
 * Gson target for a user's profile page: their info, the viewer's relation flags, a remark,
 * circles and recent dynamic posts, each post with its own images.
 */
package com.wt.friends.bean;

import java.util.ArrayList;
import java.util.List;

public class FriendsDetailBean {
    public UserInfoDTO userInfo;
    public int is_follow;
    public int is_friends;
    public int is_blacklist;
    public String remarks;
    /**
     * Element type is left open, so Gson fills it with generic values rather than a specific
     * class.
     */
    public List<?> circle_list;
    public ArrayList<DynamicDTO> dynamic_list;

    public static class UserInfoDTO {
        public int id;
        public String wx_headimg;
        public String nickname;
        public String head_icon;
        public String introduce;
        public int fans;
        public int age_group;
        public String age_group_title;
        public int year;
        public String birthday;
        public String address;
        public String hobby;
        public int area_id;
        public int city_id;
        public int province_id;
        public int follow;
        public int is_prohibit_adding;
        public int is_see;
        public List<?> integral;
    }

    public static class DynamicDTO {
        public int id;
        public int uid;
        public String title;
        public String content;
        public int collection_num;
        public int comment_num;
        public String address;
        public int fabulous_num;
        /**
         * Numeric here, while ActivitysBean keeps create_time as a string, so the two types cannot
         * be filled from the same JSON without care over this field.
         */
        public int create_time;
        public List<ImgsDTO> imgs;

        /**
         * Separate from ActivitysBean.ImgsDTO even though the fields match, so the two image types
         * cannot be used in place of each other.
         */
        public static class ImgsDTO {
            public String imgurl;
            public String img_id;
        }
    }
}
