// Stand-in for the Baidu location SDK (com.baidu.location, not served here): receives a place.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
