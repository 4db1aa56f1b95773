/*
 * Stand-in for the cocos2d-x network helper: reads the connection of the running activity.
 */
package org.cocos2dx.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Maps the active network to 0, 1 or 2 using Android's connectivity service.
 */
public class PSNetwork {
    public static final int NOT_REACHABLE = 0;
    public static final int REACHABLE_VIA_WIFI = 1;
    public static final int REACHABLE_VIA_WWAN = 2;

    /** 0 no network, 1 WiFi, 2 mobile */
    public static int getInternetConnectionStatus() {
        ConnectivityManager cm = (ConnectivityManager) Cocos2dxActivity.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NOT_REACHABLE;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? REACHABLE_VIA_WIFI : REACHABLE_VIA_WWAN;
    }
}
