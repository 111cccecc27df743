package com.wt.friends.model;

/**
 * A mall banner, parsed by Gson from the MALL_BANNER_URL data: the picture url and the goods it
 * links to ("" or "0" for none). Neither getter returns null.
 */
public class BannerInfo {

    private String banner = "";
    private String product_id = "";

    public String getBanner() {
        return banner == null ? "" : banner;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public String getProduct_id() {
        return product_id == null ? "" : product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }
}
