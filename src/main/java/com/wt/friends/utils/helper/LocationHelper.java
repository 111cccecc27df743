/*
 * Wraps a Baidu LocationClient set up for high accuracy, bd09ll coordinates, address lookup and
 * GPS. The constructor only configures the client, and startClient begins locating. The first
 * result is cached, forwarded to the listener and then stops the client, so each startClient
 * yields one fix. Call setListener before startClient to receive that fix; getBdLocation returns
 * null until one arrives.
 */
package com.wt.friends.utils.helper;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class LocationHelper {


    public interface onGetLoc {

        void handleLocData(BDLocation bdLocation);
    }

    private LocationHelper helper;

    private LocationClient mLocClient;

    private BDLocation mBdLocation;

    private onGetLoc mListener;

    public LocationHelper(Context mContext) {


        initLocation(mContext);

    }

    private void initLocation(Context mContext) {
        LocationClientOption option = new LocationClientOption();

        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);

        option.setCoorType("bd09ll");

        // The 10000 ms period requests repeated fixes, but the listener stops the client after the
        // first result.
        option.setScanSpan(10000);

        option.setIsNeedAddress(true);

        option.setOpenGps(true);

        option.setLocationNotify(true);

        // The listener is notified before the result is cached, so getBdLocation inside the
        // callback still returns the previous fix.
        BDLocationListener listener = bdLocation -> {

            if (mListener != null) {
                mListener.handleLocData(bdLocation);
            }

            mBdLocation = bdLocation;

            stopClient();
        };

        mLocClient = new LocationClient(mContext);

        mLocClient.registerNotifyLocationListener(listener);

        mLocClient.setLocOption(option);
    }

    public BDLocation getBdLocation() {
        return mBdLocation;
    }

    public void startClient() {
        mLocClient.start();
    }

    public void setListener(onGetLoc mListener) {
        this.mListener = mListener;
    }

    public void stopClient() {
        // Guards against a null client, although the constructor always creates one.
        if (mLocClient != null) {

            mLocClient.stop();
        }
    }

}
