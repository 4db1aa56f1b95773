/*
 * Exposes static entry points that Lua calls for device, storage, clipboard, network and lifecycle
 * tasks, routed through the activity in s_instance. Results that Lua waits for come back as either
 * a JSON string from hashMapToJson or a raw string. Each is passed to a Lua function handle on the
 * GL thread, and the handle is then released. connectionChangeLuaFun is the exception: it is kept
 * for repeated use by ConnectionChangeReceiver. IMSI, IMEI and operator values come from FendaVex,
 * and the IMSI is saved in shared preferences for times when the device reports none.
 */
package com.fendavex;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xbl.staract.LogSender;
import com.xbl.staract.Staract;
import com.xbl.staract.SysConstant;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

/**
 * 供lua调用的Java静态接口，结果通过lua回调函数返回
 */
public class NativeInterFace {
    /**
     * Activity that most methods use for context, system services and thread switching; it must be
     * assigned before they run.
     */
    public static Staract s_instance;
    public static String TAG = "NativeInterFace";

    // lua Callback
    public static int connectionChangeLuaFun = 0;

    // 监听网络状态变化的回调
    public static void onConnectionChange(int luaCallbackFunction) {
        // Stored and never released: ConnectionChangeReceiver calls it on every connectivity
        // broadcast while it is non-zero, and passing 0 turns the forwarding off.
        connectionChangeLuaFun = luaCallbackFunction;
    }

    /**
     * 用浏览器打开链接
     * 
     */
    public static void openLink(String url) {
        // Hands the URL to whichever app handles ACTION_VIEW for its scheme.
        s_instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * 获取游戏安装包的信息
     * 
     * @return 一个json字符串：{"apkPath":"apk绝对路径","versionCode":"版本号",
     *         "packageName":"包名",
     *         "versionName":"版本名称","hasSDCard":"sdcard是否存在","channelId"
     *         :渠道Id,"appID":应用Id,"updateUrl":"更新地址","basePath":"sd卡绝对路径"}
     */
    public static void getAppInfo(final int luaCallbackFunction) {

        // The map is built and sent to Lua, and the handle released, all on the GL thread.
        s_instance.runOnGLThread(new Runnable() {
            public void run() {
                HashMap<String, Object> data = new HashMap<String, Object>();

                boolean sdCardExist = Environment.getExternalStorageState()
                        .equals(android.os.Environment.MEDIA_MOUNTED);
                // basePath is added only when external storage is mounted, and it ends with a
                // separator so that Lua can append file names.
                if (!sdCardExist) {
                    data.put("hasSDCard", false);
                } else {
                    String sdcardPath = Environment
                            .getExternalStorageDirectory().getAbsolutePath();
                    String basePath = sdcardPath + File.separator;
                    data.put("hasSDCard", true);
                    data.put("basePath", basePath);
                }

                // If the package lookup throws, the keys put so far are still sent, so the version
                // and path fields can be missing.
                try {
                    PackageInfo pi = s_instance.getPackageManager().getPackageInfo(
                            s_instance.getPackageName(), PackageManager.GET_META_DATA);
                    // hashMapToJson quotes every value, so the version code and hasSDCard reach
                    // Lua as strings such as "12" and "true".
                    data.put("versionCode", pi.versionCode);
                    data.put("packageName", pi.packageName);
                    data.put("versionName", pi.versionName);

                    // The channel and app IDs are fixed strings here; they are not read from the
                    // package metadata, even though GET_META_DATA is requested.
                    data.put("channelId", "1000");
                    data.put("appID", "YOUR_APP_ID");
                    data.put("updateUrl", SysConstant.UPDATE_URL);

                    String apkPath = s_instance.getApplicationInfo().sourceDir;
                    System.out.println("<<<<<<<<<>>>>>>>>>>>>>>" + apkPath);
                    data.put("apkPath", apkPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String nativeInfo = hashMapToJson(data);
                Log.d(TAG, "------------------------------------------------return nativeInfo:"
                        + nativeInfo);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction,
                        nativeInfo);
                // The handle is released after its single call, so Lua passes a new function each
                // time.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
            }
        });

    }

    /**
     * 检查磁盘空闲空间
     * 
     * @param need_space
     *            byte
     * @param type
     *            1 = sd卡，其他 = 系统分区
     * @return 0 or 1 , 1 = enougth
     */
    public static int checkAvailableBlock(int need_space, int type) {
        // need_space is an int count of bytes, so the largest request is 2147483647, compared
        // against a long. Example: asking for 10485760 bytes with 8388608 free returns 0.
        long sd_size;
        // Any type other than 1 checks the partition that holds the system directory.
        if (type == 1) {
            sd_size = readSDCard();
        } else {
            sd_size = readSystem();
        }
        if (sd_size >= need_space) {
            return 1;
        }
        return 0;
    }

    /**
     * 读取sd卡可用空间的大小
     * 
     * @return byte
     */
    public static long readSDCard() {
        String state = Environment.getExternalStorageState();
        long sd_available_size = 0L;

        // An unmounted card reports 0 bytes, so checkAvailableBlock then returns 1 only for a need
        // of 0 or less.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // 获得sdcard上 文件的路径
            File sdcardDir = Environment.getExternalStorageDirectory();
            // 得到一个 StatFs的对象
            StatFs sf = new StatFs(sdcardDir.getPath());
            // 获得sdcard上每个block 的大小
            long blockSize = sf.getBlockSize();
            // 获得sdcard上block的个数
            long blockCount = sf.getBlockCount();
            // 获得可用的block的个数
            long availCount = sf.getAvailableBlocks();

            // 计算 SDCard 剩余大小 KB
            Log.d("", "block大小:" + blockSize + ",block数目:"
                    + blockCount + ",总大小:" + blockSize * blockCount
                    / 1024 + "KB");
            Log.d("", "可用的block数目：:" + availCount + ",剩余空间:"
                    + availCount * blockSize / 1024 + "KB");
            // Free bytes are available blocks times block size, computed as longs: 2500 blocks of
            // 4096 bytes give 10240000 bytes, logged as 10000 KB.
            sd_available_size = availCount * blockSize;
        }

        return sd_available_size;
    }

    public static long readSystem() {
        // Measures the partition of Environment.getRootDirectory, the system directory, not the
        // app's data directory.
        File root = Environment.getRootDirectory();

        StatFs sf = new StatFs(root.getPath());
        // 获得系统分区上每个block 的大小
        long blockSize = sf.getBlockSize();
        // 获得系统分区上block的个数
        long blockCount = sf.getBlockCount();
        // 获得可用的block的个数
        long availCount = sf.getAvailableBlocks();

        Log.d("", "block大小:" + blockSize + ",block数目:"
                + blockCount + ",总大小:" + blockSize * blockCount
                / 1024 + "KB");
        Log.d("", "可用的block数目：:" + availCount + ",可用大小:"
                + availCount * blockSize / 1024 + "KB");
        // Same block arithmetic as readSDCard, but with no mounted-state check.
        return availCount * blockSize;
    }

    /**
     * 游戏暂停：把游戏退到后台，Activity随之暂停
     */
    public static void gamePause() {
        // Passing true moves the task back even when this activity is not its root.
        s_instance.moveTaskToBack(true);
    }

    /**
     * 把HashMap转成json格式的字符串
     * 
     * @param map
     * @return
     */
    public static String hashMapToJson(HashMap<String, Object> map) {
        // Builds a flat JSON object by string concatenation, in the map's iteration order, which
        // HashMap does not fix.
        String string = "{";
        char quote = '\"';
        for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it
                .hasNext();) {
            Map.Entry<String, Object> e = it.next();
            string += quote + e.getKey() + quote + ":";
            // Every value becomes a quoted string and null becomes "". Backslashes are doubled
            // before quotes are escaped, so the backslashes added for quotes are not doubled
            // again: the value a"b\c is written "a\"b\\c". Keys are written as they are.
            string += quote
                    + (e.getValue() == null ? "" : e.getValue().toString()
                            .replace("\\", "\\\\").replace("\"", "\\\""))
                    + quote + ",";
        }
        // Cuts the comma after the last pair. With an empty map there is no comma, lastIndexOf
        // gives -1 and substring throws, so each caller here puts at least one entry.
        string = string.substring(0, string.lastIndexOf(","));
        string += "}";
        return string;
    }

    /**
     * 获取sim卡IMSI信息，json: {"imsi":"imsi信息","imei":"imei信息","operator":运营商id} operator
     * 0:未知 1:中国移动 2:中国联通 3:中国电信
     */
    public static void getImsi(final int luaCallbackFunction) {

        // Reads the values FendaVex cached at construction; they are "" when FendaVex found none.
        s_instance.runOnGLThread(new Runnable() {
            public void run() {
                HashMap<String, Object> data = new HashMap<String, Object>();
                String imsi = FendaVex.getImsi();
                String imei = FendaVex.getImei();

                SharedPreferences sp = s_instance.getSharedPreferences("gameConf",
                        Context.MODE_PRIVATE);
                // When the device gives no IMSI, the last one saved under "imsi" in the "gameConf"
                // preferences is sent instead; a non-empty IMSI replaces the saved one. commit
                // writes synchronously on this thread.
                if ("".equals(imsi)) {
                    imsi = sp.getString("imsi", "");
                } else {
                    sp.edit().putString("imsi", imsi).commit();
                }
                data.put("imsi", imsi);
                data.put("imei", imei);
                // The operator code comes from FendaVex as detected at construction and is not
                // recomputed from a stored IMSI.
                data.put("operator", FendaVex.getOperator());
                String nativeInfo = hashMapToJson(data);
                Log.d(TAG, "------------------------------------------------return nativeInfo:"
                        + nativeInfo);
                Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction,
                        nativeInfo);
                Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
            }
        });
    }

    /**
     * Post请求
     * 
     * @param url
     * @param paramStr
     *            参数key1,value1;key2,value2;……
     * @param luaCallbackFunction
     */
    public static void doHttpPost(String url, String paramStr,
            final int luaCallbackFunction) {
        // A new client is created for each request, with its own timeout set below.
        AsyncHttpClient client = new AsyncHttpClient();

        AsyncHttpResponseHandler _responseHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String resp) {
                System.out.println("send success");
                // The raw response body goes to Lua unchanged, while a failure is wrapped as JSON
                // with result 1, so both outcomes share one Lua function in different formats.
                callback(resp);
            }

            @Override
            public void onFailure(Throwable error) {
                System.out.println("send failed");
                HashMap<String, Object> ret = new HashMap<String, Object>();
                ret.put("result", 1);
                ret.put("error", error.toString());
                callback(hashMapToJson(ret));
            }

            // Both outcomes post to the GL thread and release the handle after the call.
            private void callback(final String ret) {
                s_instance.runOnGLThread(new Runnable() {
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(
                                luaCallbackFunction, ret);
                        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
                    }
                });
            }

        };

        RequestParams params = new RequestParams();

        // Pairs are split on ';' and each pair on ','. A pair without exactly two parts is
        // skipped, so "uid,42;name,a,b;x" sends only uid=42. An empty string sends no parameters.
        if (!"".equals(paramStr)) {
            String[] sarray = paramStr.split(";");
            for (int i = 0; i < sarray.length; i++) {
                String[] p = sarray[i].split(",");
                if (p.length == 2)
                    params.put(p[0], p[1]);
            }
        }
        // The timeout is in milliseconds, so 4 seconds.
        client.setTimeout(4000);
        client.post(url, params, _responseHandler);
    }

    /**
     * 日志发送进程，参数原样交给LogSender
     */
    public static void startLogSender(String url_, int sleep_time,
            int file_end_interval, int block_size, int log_limit_size) {
        // Each call creates and starts another LogSender, passing the arguments through unchecked.
        LogSender ls = new LogSender(s_instance);
        ls.setParams(url_, sleep_time, file_end_interval, block_size, log_limit_size);
        ls.start();
    }

    public static void exitGame(int luaCallbackFunction) {
        // The activity handles the exit and the Lua handle.
        s_instance.onExit(luaCallbackFunction);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void copyFromClipboard(final int luaCallback) {
        // The clipboard is read on the UI thread, and the text is then posted to the GL thread for
        // the Lua call.
        s_instance.runOnUiThread(new Runnable() {
            // Kept as a field of this Runnable so that the inner GL-thread Runnable can read the
            // value set in run; it stays "" when the clipboard holds nothing.
            String ret = "";

            @SuppressWarnings("deprecation")
            public void run() {
                try {
                    // The test is strictly greater, so API level 11 itself uses the older
                    // text-only clipboard below.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager c = (ClipboardManager) s_instance
                                .getSystemService(Context.CLIPBOARD_SERVICE); // 获取剪贴板管理器
                        if (c.hasPrimaryClip()) {
                            // Gets the content of the clipboard
                            ClipData clipData = c.getPrimaryClip();
                            // Gets the number of items in the clip
                            int count = clipData.getItemCount();
                            // Gets the last item from the list
                            ClipData.Item item = clipData.getItemAt(count - 1);
                            // Gets the text of the item
                            CharSequence str = item.coerceToText(s_instance);
                            // Only the last item of the clip is used, coerced to text, so non-text
                            // items such as URIs come back in their text form.
                            ret = str.toString();
                        }

                    } else {
                        // The older manager exposes only plain text, checked with hasText.
                        android.text.ClipboardManager c = (android.text.ClipboardManager) s_instance
                                .getSystemService(Context.CLIPBOARD_SERVICE);
                        if (c.hasText()) {
                            ret = c.getText().toString();
                        }
                    }

                    s_instance.runOnGLThread(new Runnable() {

                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallback, ret);
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
                        }
                    });

                } catch (Exception e) {
                    // If any step throws, the trace is printed and the Lua function is neither
                    // called nor released.
                    e.printStackTrace();
                }
            }
        });
    }
}
