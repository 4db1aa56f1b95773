/*
 * Game activity that, on creation, publishes itself as NativeInterFace.s_instance and creates a
 * FendaVex. It hands activity results to FendaVex first and calls FendaVex.onDestory after
 * destruction. alert and onExit let any thread show a dialog on the UI thread or end the game from
 * the GL thread.
 */
package com.xbl.staract;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.fendavex.FendaVex;
import com.fendavex.NativeInterFace;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 游戏入口Activity
 */
public class Staract extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeInterFace.s_instance = this;
        new FendaVex(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // onPayComplete reports whether it took the result; only results it declines reach the
        // default handling.
        if (!FendaVex.onPayComplete(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        FendaVex.onDestory();
    }

    public void alert(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(Staract.this).setMessage(message)
                        .setPositiveButton(android.R.string.ok, null).show();
            }
        });
    }

    // 退出游戏：回调lua后关闭Activity
    public void onExit(final int luaCallbackFunction) {
        runOnGLThread(new Runnable() {
            public void run() {
                // The Lua callback gets "0" before its id is released and the activity closes.
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, "0");
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
                finish();
            }
        });
    }
}
