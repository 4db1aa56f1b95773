/*
 * Robolectric tests that drive Staract, FendaVex and NativeInterFace and read each answer to Lua
 * back from the log that Cocos2dxLuaJavaBridge writes for every call. Billing listeners and
 * runOnGLThread tasks are posted to the main looper, so tests run it with idle() before reading,
 * or poll with awaitLua when a worker thread produces the answer. FendaVex's static fields and
 * IabHelper's static maps outlive a test, so emptyStore resets them and the reflection helpers
 * reach FendaVex's hidden statics.
 */
package com.fendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.xbl.staract.Staract;
import com.xbl.staract.SysConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Runs before each test. It clears FendaVex's static mPrices and IabHelper's SKU details and
     * owned purchases, marks external storage mounted (appInfo expects hasSDCard "true"), and
     * makes purchases fail until a test sets paid.
     */
    @Before
    public void emptyStore() throws Exception {
        ((Map<?, ?>) getFendaVex("mPrices")).clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IabHelper.skuDetails.clear();
        IabHelper.owned.clear();
        IabHelper.paid = false;
    }

    static Staract launch() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // created FendaVex.
        return Robolectric.buildActivity(Staract.class).setup().get();
    }

    static void idle() {
        // Runs every task queued on the main looper, where billing listeners and GL-thread work
        // land.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last string the Lua function fn was called with, or null. */
    static String lua(int fn) {
        String prefix = "call " + fn + " ", value = null;
        // Keeps the last matching line; the space after the id keeps "call 11 ..." from matching
        // fn 1, and "release" lines never match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            if (item.msg.startsWith(prefix)) {
                value = item.msg.substring(prefix.length());
            }
        }
        return value;
    }

    /** Runs the main looper until fn has been called back, for at most ten seconds. */
    static String awaitLua(int fn) throws InterruptedException {
        // Sleeps before each idle so that work on another thread, such as an HTTP request, can
        // finish and post its result; returns null if it never comes.
        for (int i = 0; i < 200 && lua(fn) == null; i++) {
            Thread.sleep(50);
            idle();
        }
        return lua(fn);
    }

    static Field fendaVexField(String name) throws Exception {
        Field f = FendaVex.class.getDeclaredField(name);
        // setAccessible lets the tests reach fields that FendaVex does not expose; the null
        // receiver below means only static fields work.
        f.setAccessible(true);
        return f;
    }

    static Object getFendaVex(String name) throws Exception {
        return fendaVexField(name).get(null);
    }

    static void setFendaVex(String name, Object value) throws Exception {
        fendaVexField(name).set(null, value);
    }

    @Test
    public void startAnswersThePriceQuery() throws Exception {
        Staract activity = launch();
        assertSame(activity, NativeInterFace.s_instance);
        // There is no idle here, because the answer to Lua id 0 is already logged when setup
        // returns; with no SKU details known, the result is "1".
        assertEquals("1", new JSONObject(lua(0)).getString("result"));
    }

    @Test
    public void pricesReachTheCallback() throws Exception {
        // Seeded before launch so that the inventory query made during startup already sees both
        // prices.
        IabHelper.skuDetails.put("props_1", new SkuDetails("$0.99", "USD"));
        IabHelper.skuDetails.put("props_8", new SkuDetails("$4.99", "USD"));
        launch();
        FendaVex.setPriceCallback(11);
        idle();
        // Each seeded SKU maps to its price, plus the currency and result "0".
        JSONObject prices = new JSONObject(lua(11));
        assertEquals("$0.99", prices.getString("props_1"));
        assertEquals("$4.99", prices.getString("props_8"));
        assertEquals("USD", prices.getString("currency"));
        assertEquals("0", prices.getString("result"));
    }

    @Test
    public void setPriceCallbackAfterAnEmptyQueryStillSaysNoPrices() throws Exception {
        launch();
        FendaVex.setPriceCallback(12);
        idle();
        // With no prices, the whole answer is the result field alone.
        assertEquals("{\"result\":\"1\"}", lua(12));
    }

    @Test
    public void purchase() throws Exception {
        launch();
        FendaVex.pay("props_2", 7, 21);
        // paid is false after emptyStore, so the purchase fails and Lua gets result "1" with the
        // SKU, the random number and the operator echoed back.
        idle();
        JSONObject answer = new JSONObject(lua(21));
        assertEquals("1", answer.getString("result"));
        assertEquals("props_2", answer.getString("payType"));
        assertEquals("7", answer.getString("randNum"));
        assertEquals(String.valueOf(FendaVex.getOperator()), answer.getString("operator"));
        assertEquals("购买失败:props_2", ShadowToast.getTextOfLatestToast());

        // Now the purchase succeeds; owned is empty afterwards, so the bought item was also
        // consumed.
        IabHelper.paid = true;
        FendaVex.pay("props_3", 8, 22);
        idle();
        assertEquals("0", new JSONObject(lua(22)).getString("result"));
        assertEquals("购买成功:props_3", ShadowToast.getTextOfLatestToast());
        assertTrue(IabHelper.owned.isEmpty());
    }

    @Test
    public void payWhileLeftoversAreConsumedIsRefused() throws Exception {
        // Four purchases are owned before the activity starts, so startup has to consume them.
        for (int i = 1; i <= 4; i++) {
            IabHelper.owned.put("props_" + i, new Purchase("props_" + i));
        }
        // Calling create() alone and then running one looper task at a time stops startup while
        // the consumptions are still queued.
        Robolectric.buildActivity(Staract.class).create();
        shadowOf(Looper.getMainLooper()).runOneTask(); // setup finished
        shadowOf(Looper.getMainLooper()).runOneTask(); // inventory: props_1 being consumed
        // A purchase asked for at this point must be refused with result "1" and a toast asking to
        // wait.
        FendaVex.pay("props_2", 7, 23);
        idle();
        assertEquals("1", new JSONObject(lua(23)).getString("result"));
        assertEquals("正在处理上笔购买，请稍候再试。", ShadowToast.getTextOfLatestToast());
        // After idle, all four leftovers are consumed, and a paid purchase then goes through with
        // "0".
        assertTrue(IabHelper.owned.isEmpty());
        IabHelper.paid = true;
        FendaVex.pay("props_2", 7, 24);
        idle();
        assertEquals("0", new JSONObject(lua(24)).getString("result"));
    }

    @Test
    public void activityResultAlertAndShutdown() throws Exception {
        ActivityController<Staract> controller = Robolectric.buildActivity(Staract.class).setup();
        Staract activity = controller.get();
        // Request code 10001 with no data goes through onActivityResult; the test only needs it
        // not to throw.
        shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);

        activity.alert("Error while consuming: x");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Error while consuming: x", shadowOf(dialog).getMessage());

        // Destroying calls FendaVex.onDestory; after that, onPayComplete must throw
        // NullPointerException, which the test takes as the helper having been released.
        controller.destroy();
        try {
            FendaVex.onPayComplete(10001, 0, null);
            throw new AssertionError("billing helper not released");
        } catch (NullPointerException released) {
        }
    }

    @Test
    public void sim() throws Exception {
        // imsi and imei are static in FendaVex; clearing them keeps values from earlier tests from
        // hiding the ones set below.
        setFendaVex("imsi", null);
        setFendaVex("imei", null);
        ActivityController<Staract> controller = Robolectric.buildActivity(Staract.class);
        TelephonyManager tm = (TelephonyManager) controller.get().getSystemService(Context.TELEPHONY_SERVICE);
        // Set before setup so that the numbers are in place when onCreate builds FendaVex.
        shadowOf(tm).setSubscriberId("460011234567890");
        shadowOf(tm).setDeviceId("860000000000001");
        Staract activity = controller.setup().get();
        // Prefix 46001 gives operator 2, per the table checked at the end.
        assertEquals(2, FendaVex.getOperator());
        assertEquals("460011234567890", FendaVex.getImsi());
        assertEquals("860000000000001", FendaVex.getImei());
        assertEquals(2, FendaVex.setOpConf("", 0, 0, 0, 0, 0));

        NativeInterFace.getImsi(31);
        idle();
        JSONObject answer = new JSONObject(lua(31));
        assertEquals("460011234567890", answer.getString("imsi"));
        assertEquals("860000000000001", answer.getString("imei"));
        assertEquals("2", answer.getString("operator"));

        setFendaVex("imsi", null);
        // With the cached IMSI cleared, getImsi still reports it, so it does not rely on that
        // field alone.
        NativeInterFace.getImsi(32);
        idle();
        assertEquals("460011234567890", new JSONObject(lua(32)).getString("imsi"));

        Method byImsi = FendaVex.class.getDeclaredMethod("getOperatorByImsi", String.class);
        byImsi.setAccessible(true);
        FendaVex fendaVex = new FendaVex(activity);
        // 46000, 46002 and 46007 give 1; 46001 gives 2; 46003 and 46005 give 3; another prefix
        // gives 0; null gives -1.
        String[] imsis = {"46000", "46002", "46007", "46001", "46003", "46005", "31026", null};
        int[] operators = {1, 1, 1, 2, 3, 3, 0, -1};
        for (int i = 0; i < imsis.length; i++) {
            assertEquals(imsis[i], operators[i], byImsi.invoke(fendaVex, imsis[i]));
        }
    }

    @Test
    public void appInfo() throws Exception {
        launch();
        NativeInterFace.getAppInfo(41);
        idle();
        JSONObject info = new JSONObject(lua(41));
        assertEquals("com.xbl.staract", info.getString("packageName"));
        assertEquals("1.0", info.getString("versionName"));
        assertEquals("1", info.getString("versionCode"));
        assertEquals(SysConstant.UPDATE_URL, info.getString("updateUrl"));
        assertNotNull(info.getString("apkPath"));
        assertEquals("true", info.getString("hasSDCard"));
        // basePath is the external storage directory with a trailing separator.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator,
                info.getString("basePath"));
    }

    @Test
    public void diskSpace() {
        launch();
        // External storage gets 10 available blocks and the root directory 20; the second argument
        // of checkAvailableBlock picks which one is checked (1 for external, 0 for root).
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 10, 10);
        ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 20, 20);
        int block = ShadowStatFs.BLOCK_SIZE;
        // The limit is inclusive: exactly 10 blocks of bytes fit, and one byte more does not.
        assertEquals(1, NativeInterFace.checkAvailableBlock(10 * block, 1));
        assertEquals(0, NativeInterFace.checkAvailableBlock(10 * block + 1, 1));
        assertEquals(1, NativeInterFace.checkAvailableBlock(20 * block, 0));
        assertEquals(0, NativeInterFace.checkAvailableBlock(20 * block + 1, 0));
    }

    @Test
    public void httpPost() throws Exception {
        launch();
        // Port 0 lets the system pick a free port; the handler echoes the request body, so Lua
        // receives exactly what was posted.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/post";
            // Pairs are separated by ';' and key from value by ','; the entry with no comma is
            // dropped, and the rest arrive form-encoded.
            NativeInterFace.doHttpPost(url, "k1,v1;skipped;k2,v2", 51);
            String body = awaitLua(51);
            assertTrue(body, body.contains("k1=v1") && body.contains("k2=v2"));
            assertFalse(body, body.contains("skipped"));
        } finally {
            server.stop(0);
        }
        // The server is stopped, so this request fails and Lua gets result "1" with a non-empty
        // error.
        NativeInterFace.doHttpPost("http://127.0.0.1:" + server.getAddress().getPort() + "/post", "", 52);
        JSONObject failure = new JSONObject(awaitLua(52));
        assertEquals("1", failure.getString("result"));
        assertTrue(failure.getString("error").length() > 0);

        HashMap<String, Object> quoted = new HashMap<String, Object>();
        // Both hashMapToJson versions must escape quotes and backslashes so that the JSON parses
        // back to the same text.
        quoted.put("error", "say \"hi\" C:\\x");
        assertEquals("say \"hi\" C:\\x", new JSONObject(NativeInterFace.hashMapToJson(quoted)).getString("error"));
        assertEquals("say \"hi\" C:\\x", new JSONObject(FendaVex.hashMapToJson(quoted)).getString("error"));
    }

    @Test
    public void logUpload() throws Exception {
        Staract activity = launch();
        // 999 one-byte letters, a three-byte character at bytes 999-1001, then 1500 letters: 2502
        // bytes in all.
        String text = "a".repeat(999) + "日" + "b".repeat(1500);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), SysConstant.LOG_FILE))) {
            out.write(text.getBytes("UTF-8"));
        }
        final List<String> blocks = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            // Keeps the decoded log field of each request; the 200 reply with length -1 has no
            // body.
            blocks.add(URLDecoder.decode(form.substring(form.indexOf("log=") + 4), "UTF-8"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            NativeInterFace.startLogSender("http://127.0.0.1:" + server.getAddress().getPort() + "/log",
                    10, 10, 1000, 2200);
            // Expected blocks: bytes 0-998 (the character's second byte sits at offset 1000, so
            // the cut moves before it), then 1000 bytes starting with the character, then 201
            // bytes to reach 2200; in characters that is 999, 998 and 201.
            for (int i = 0; i < 200 && blocks.size() < 3; i++) {
                Thread.sleep(50);
            }
            // Waits a little longer so that a fourth block, if one were sent past the limit, would
            // show up in the list.
            Thread.sleep(300);
            // blocks of at most 1000 bytes, none splitting 日, 2200 bytes in all
            assertEquals(Arrays.asList(text.substring(0, 999), text.substring(999, 1997), text.substring(1997, 2198)),
                    blocks);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void exit() throws Exception {
        Staract activity = launch();
        NativeInterFace.exitGame(61);
        // onExit goes through runOnGLThread, which posts to the main looper, so idle is needed
        // before the callback and finish are seen.
        idle();
        assertNotNull(lua(61));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void clipboard() throws Exception {
        Staract activity = launch();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.clearPrimaryClip();
        NativeInterFace.copyFromClipboard(71);
        idle();
        // An empty clipboard must still answer, with an empty string rather than nothing.
        assertEquals("", lua(71));

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "invite-42"));
        NativeInterFace.copyFromClipboard(72);
        idle();
        assertEquals("invite-42", lua(72));
    }

    @Test
    public void networkChange() throws Exception {
        Staract activity = launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NativeInterFace.onConnectionChange(81);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new ConnectionChangeReceiver().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver must queue the callback for the GL thread rather than call Lua directly;
        // idle then delivers "1" for WiFi.
        assertNull("Lua called outside the GL thread", lua(81));
        idle();
        assertEquals("1", lua(81));

        shadowOf(cm).setActiveNetworkInfo(null);
        // This time the broadcast goes through the system, so something must be registered for the
        // action; with no active network the answer is "0".
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("0", lua(81));
    }

    @Test
    public void openLinkAndPause() {
        Staract activity = launch();
        NativeInterFace.openLink("http://localhost/news");
        // openLink must start an ACTION_VIEW intent for the URL, and gamePause must move the task
        // to the back.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://localhost/news", started.getDataString());

        NativeInterFace.gamePause();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }
}
