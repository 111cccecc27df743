// Stand-in for the Baidu location SDK (com.baidu.location, not served here): one place as the
// device reports it. Parts it does not know are null.
package com.baidu.location;

public class BDLocation {

    private final String province, city, district, street;

    public BDLocation(String province, String city, String district, String street) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
    }

    /** The full address, e.g. "中国广东省深圳市南山区科技园路". */
    public String getAddrStr() {
        StringBuilder s = new StringBuilder("中国");
        for (String part : new String[]{province, city, district, street}) if (part != null) s.append(part);
        return s.toString();
    }

    public String getCountry() {
        return "中国";
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    /** Not known to the stand-in. */
    public String getAdCode() {
        return null;
    }

    /** Not known to the stand-in. */
    public String getTown() {
        return null;
    }
}
