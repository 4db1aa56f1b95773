package com.fendavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.utils.PSNetwork;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NativeInterFace.connectionChangeLuaFun != 0) {
            int status = PSNetwork.getInternetConnectionStatus();
            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                    NativeInterFace.connectionChangeLuaFun, String.valueOf(status));
        }
    }
}
