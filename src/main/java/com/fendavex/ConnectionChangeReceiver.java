/*
 * Forwards each connectivity broadcast to Lua. Once NativeInterFace holds a listener handle, it
 * reads the current connection status and posts it as a string to that Lua function on the GL
 * thread. The handle is never released, so it fires on every change.
 */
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
            final int status = PSNetwork.getInternetConnectionStatus();
            NativeInterFace.s_instance.runOnGLThread(new Runnable() {
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                            NativeInterFace.connectionChangeLuaFun, String.valueOf(status));
                }
            });
        }
    }
}
