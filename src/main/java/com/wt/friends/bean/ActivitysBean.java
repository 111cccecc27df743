/*
 * Holds one activity post as parsed by Gson, with author info, counters, viewer flags and an image
 * list. Gson maps JSON keys to fields of the same name unless annotated.
 */
package com.wt.friends.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ActivitysBean {
    public int uid;
    public String title;
    public String start_time;
    public String end_time;
    public String create_time;
    /**
     * Unlike the other time fields this one is an int, so the JSON value must be numeric.
     */
    public int update_time;
    public String keywords;
    public String content;
    public int id;
    public int comment_num;
    public int fabulous_num;
    public int collection_num;
    public UserInfoDTO user_info;
    public String circle_ids;
    public int status;
    public int type;
    public int is_comment;
    public int is_collection;
    public int is_fabulous;
    public List<ImgsDTO> imgs;

    public static class UserInfoDTO {
        public int id;
        public String nickname;
        public String avatar;
    }

    public static class ImgsDTO {
        public String img_id;
        public String imgurl;
    }

    public static class UsermemberModelDTO {
        /**
         * Maps the capitalised JSON key to this field; the element type is left open, so entries
         * are not parsed into a specific class.
         */
        @SerializedName("Integral")
        public List<?> integral;
    }
}
