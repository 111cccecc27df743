package com.wt.friends.utils.wxhelper.share;

/** What a WeChat share sends: a web page link with its title and text; shareType 0 is a chat. */
public class ShareParams {

    private String title = "";
    private String linkUrl = "";
    private String text = "";
    private int shareType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }
}
