// A stand-in for the Baidu location SDK's BDLocationListener, for running here: it receives the fixes of the stand-in LocationClient.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
