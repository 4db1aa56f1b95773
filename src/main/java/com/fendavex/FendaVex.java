/*
 * Wraps in-app billing for Lua and records the device's IMSI, IMEI and operator code. Constructing
 * it with the activity stores that activity statically, works out the operator and starts billing
 * setup. Setup then queries prices for props_1 to props_8 and consumes any owned props_1 to
 * props_4, one at a time. Prices go to the Lua function given to setPriceCallback. A purchase
 * starts in pay, continues through onPayComplete and the purchase and consume listeners, and ends
 * in one JSON report to the Lua function given to pay. Shared state lives in static fields, and
 * isConsuming blocks new purchases while a consume is running.
 */
package com.fendavex;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.xbl.staract.Staract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class FendaVex {
	/**
	 * Set by the constructor and used by the billing and callback methods for toasts, alerts and
	 * GL-thread posts, so a FendaVex must exist before those methods run.
	 */
	public static Staract activity;

	private static String TAG = "FendaVex";
	private static String imei = null, imsi = null;
	/**
	 * Operator code from getOperatorByImsi: -1 when there is no IMSI, 0 for an unmatched prefix,
	 * and 1 to 3 for the matched prefix groups.
	 */
	private static int operator = -1;
	private static IabHelper mHelper;
	/**
	 * Maps each queried SKU to its price text, plus one "currency" key and the "result" flag that
	 * is added before the map goes to Lua.
	 */
	private static HashMap<String, Object> mPrices = new HashMap<String, Object>();
	private static Inventory mInventory;
	private static int priceCallback;
	/**
	 * True while a consume call is in flight; pay refuses new purchases until it clears.
	 */
	private static boolean isConsuming = false;
	/**
	 * Next props_N slot that preConsume examines. Values 1 to 4 mean the startup consume chain is
	 * still running and 5 means it has ended, which is how the consume listener tells the two
	 * kinds of consumption apart.
	 */
	private static int index = 1;
	private static int callbackFun;
	private static String payCode = "";
	private static int rand = 0;

	/**
	 * The operator and IMEI are read before billing starts, and index is reset so a new instance
	 * rescans from props_1.
	 */
	public FendaVex(Staract staract) {
		activity = staract;
		index = 1;
		operator = getOperatorByImsi(getImsi(activity));
		getImei(activity);
		initPay();
	}

	private void initPay() {
		// init pay
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhgi/ED+WEY92ATkWWhJaHvUtDPcgiaaMpB2Cj8KLNbeBtjNBPEwLhdt8jbvTKJRtUX0jjNaZlC+QXNaCOgbKffwDpiqI7aLs/kOqnW1vRuQzTvIztVuk1T9K7TFd98yQYJjyxfhQumYKVktHY+FDyTmDmM849pBqgZ40V2HMUKK28b5YQkwYm85n2sb9MARWp9lvPImkYa40DtIK3BbwEdx4+Wu8tyilpKlHnV/A3QrWmPoWsfyyvdSq7K/5v++J5nBX/DhA075l1MY3FLKrnxUH6nPAhzSTCc/4ZbJt8P+uSO3pblWVza3I17wjxrJBInB8+ZCGrqJbkOA54nLpZQIDAQAB";
		// Setup is asynchronous, so prices and owned items arrive later through the listeners
		// below.
		mHelper = new IabHelper(activity, base64EncodedPublicKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						// mHelper is null after onDestory, so a setup result that arrives after
						// disposal is dropped.
						if (mHelper == null) {
						        return;
						}
						mHelper.enableDebugLogging(true, TAG);

						if (!result.isSuccess()) {
							// Oh noes, there was a problem.
							Log.d(TAG,
									"In-app Billing setup failed: " + result);
						}else{
							// Post-Setup: Get details about the price of each SKU
							Log.d(TAG, "Setup successful. Querying inventory.");
							// Details are requested for props_1 to props_8, but preConsume only
							// consumes props_1 to props_4 at startup.
							List<String> additionalSkuList = new ArrayList<String>();
							additionalSkuList.add("props_1");
							additionalSkuList.add("props_2");
							additionalSkuList.add("props_3");
							additionalSkuList.add("props_4");
							additionalSkuList.add("props_5");
							additionalSkuList.add("props_6");
							additionalSkuList.add("props_7");
							additionalSkuList.add("props_8");
							mHelper.queryInventoryAsync(true,additionalSkuList,mGotInventoryListener);
						}
					}
				});
	}

	/**
	 * Runs once when the inventory query ends, whether it succeeded or not, and always reports
	 * prices to Lua at the end, even when none were found.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
			if (inventory != null) {
				if (inventory.mSkuMap != null) {
					for (Map.Entry<String, SkuDetails> e : inventory.mSkuMap.entrySet()) {
						String k = e.getKey();
						SkuDetails v =  e.getValue();
						mPrices.put(k, v.getPrice());
						// Each entry overwrites "currency", so the map keeps the currency of
						// whichever SKU is iterated last.
						mPrices.put("currency", v.getCurrency());
					}
				}
				
				// The inventory must be saved before preConsume runs, because preConsume reads
				// owned purchases from mInventory.
				if (inventory.mPurchaseMap != null) {
					// has purchased,consume it
					mInventory = inventory;
					isConsuming = preConsume();
				}
			}

			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
			} else {
				Log.d(TAG, "Query inventory was successful.");
			}

			onQueryInventoryCompleted();
		}
	};

	/**
	 * A failure is reported to Lua at once. A success is only consumed here, and the Lua report
	 * waits for the consume listener. A purchase whose SKU differs from payCode gets neither.
	 */
	private static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			  if (result.isFailure()) {
				    Toast.makeText(activity, "购买失败:"+payCode, Toast.LENGTH_LONG).show();
				    callback(1);
			  }
			  else if (purchase.getSku().equals(payCode)) {
				    Log.d(TAG, "Purchase finished. Starting consumption.");
				    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				    
				  }

		}
	};

	// 消耗商品的监听器。做相应的处理。
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Shared by the startup chain and by purchases made through pay, so each finished consume
		// either starts the next startup consume or reports the purchase.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase
					+ ", result: " + result);
			// An index of 4 or less means the startup chain may still hold owned items, so the
			// next one is consumed; when preConsume finds none it sets index to 5 and returns
			// false.
			if(index<=4){
				isConsuming = preConsume();
			}else{
				isConsuming = false;
				// An empty payCode means no purchase was started through pay, so the end of the
				// startup chain reports nothing to Lua.
				if(!"".equals(payCode)){
					if (purchase.getSku().equals(payCode)) {
					    if (result.isSuccess()) {
					    	Toast.makeText(activity, "购买成功:"+payCode, Toast.LENGTH_LONG).show();
						    callback(0);
					    }
					    else {
					    	activity.alert("Error while consuming: " + result);
					    	callback(1);
					    }

					}
				}
			}
			
			Log.d(TAG, "End consumption flow.");
		}
	};

	// 依次消耗已购买但未消耗的props_1~props_4，返回是否开始了一次消耗
	private static boolean preConsume() {
		// Starts at most one consume per call, scanning from index, and returns whether it started
		// one; mInventory must already be set. Example: owning props_2 and props_4, the first call
		// consumes props_2 and sets index to 3. The listener's call then consumes props_4 and sets
		// index to 5, and when that consume finishes the listener ends the chain.
		for (int ii = index; ii <= 4; ii++) {
			Purchase purchase = mInventory.getPurchase("props_" + ii);
			if (purchase == null) { continue;}
			System.out.println("iiii:" + ii);
			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			index = ii + 1;
			return true;
		}
		index = 5;
		return false;
	}

	/**
	 * A non-empty map means a query result has already been collected, so it is sent at once;
	 * otherwise the inventory listener sends it when the query ends.
	 */
	public static void setPriceCallback(int luaCallbackFunction) {
		priceCallback = luaCallbackFunction;
        if(mPrices.size() !=0 ){
			onQueryInventoryCompleted();
		}
	}

	private static void onQueryInventoryCompleted() {
		activity.runOnGLThread(new Runnable() {
			public void run() {
				// Drops the flag from an earlier send so that the size test counts only prices.
				// Eight priced SKUs give nine entries with currency, so result is 0; an empty map
				// gives result 1.
				mPrices.remove("result");
				if (mPrices.size() == 0) {
					mPrices.put("result", 1);
				} else {
					mPrices.put("result", 0);
				}
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(priceCallback,
						FendaVex.hashMapToJson(mPrices));
				// The handle is released after one call, so Lua must register a new function for
				// each price request.
				Cocos2dxLuaJavaBridge.releaseLuaFunction(priceCallback);
			}
		});
	}

	/**
	 * Reports a purchase to the Lua function stored by pay: result 0 for success or 1 for failure,
	 * with the operator, the SKU and the caller's number echoed back.
	 */
	private static void callback(final int result) {
		activity.runOnGLThread(new Runnable() {
			public void run() {
				HashMap<String, Object> data = new HashMap<String, Object>();
				data.put("result", result);
				data.put("operator", operator);
				data.put("payType", payCode);
				data.put("randNum", rand);
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFun,
						hashMapToJson(data));
				Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFun);
			}
		});
	}

	/**
	 * The handle, SKU and number are stored before the branch because both paths end in callback,
	 * which reads them.
	 */
	public static void pay(String code, int randNum, int luaCallbackFunction) {
		callbackFun = luaCallbackFunction;
		payCode = code;
		rand = randNum;
		// The toast is posted to the UI thread, while callback posts separately to the GL thread.
		if (isConsuming) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "正在处理上笔购买，请稍候再试。", Toast.LENGTH_LONG).show();
                }
		    });
			callback(1);
		} else {
			// 启动支付界面
			mHelper.launchPurchaseFlow(activity, code, 10001,
					mPurchaseFinishedListener, code);
		}
	}

	/**
	 * Passes the activity result to the billing helper, which finishes the purchase flow and calls
	 * the purchase listener. Returns whether the helper handled the request.
	 */
	public static boolean onPayComplete(int requestCode, int resultCode,
			Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Nulling the helper is what lets the setup listener detect disposal.
	 */
	public static void onDestory() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;
	}

	/**
	 * Same conversion as NativeInterFace.hashMapToJson: every value is quoted as a string and keys
	 * are written unescaped. At least one entry is needed.
	 */
	public static String hashMapToJson(HashMap<String, Object> map) {
		String string = "{";
		char quote = '\"';
		for (Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator(); it
				.hasNext();) {
			Map.Entry<String, Object> e = it.next();
			string += quote + e.getKey() + quote + ":";
			string += quote
					+ (e.getValue() == null ? "" : e.getValue().toString()
							.replace("\\", "\\\\").replace("\"", "\\\""))
					+ quote + ",";
		}
		string = string.substring(0, string.lastIndexOf(","));
		string += "}";
		return string;
	}

	/**
	 * Caches the device id and queries it again only while the cached value is null or blank.
	 */
	private static String getImei(Context context) {
		if ((imei == null) || (imei.trim().length() <= 0))
			imei = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		return imei;
	}

	private static String getImsi(Context context) {
		if ((imsi == null) || (imsi.trim().length() <= 0)) {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			imsi = tm.getSubscriberId();

		}
		
		return imsi;
	}

	/**
	 * Matches the IMSI's first five digits against the prefix groups. For example, an IMSI
	 * starting 46001 gives 2 and one starting 46005 gives 3; any other non-null IMSI gives 0, and
	 * null gives -1.
	 */
	private int getOperatorByImsi(String imsiCode) {
		int operator = -1;
		if (imsiCode != null) {

			// IMSI前3位460，国家代号（中国的国家代号是460）；前4-5位00，运营商代号：00为中国移动系统；前4-5位01，运营商代号：01为中国联通系统；前4-5位03，运营商代号：03为中国电信系统。
			if (imsiCode.startsWith("46000")||
			        imsiCode.startsWith("46002")||
			        imsiCode.startsWith("46007"))   
			{
				operator = 1;
			} else if (imsiCode.startsWith("46001")) {
				operator = 2;
			} else if (imsiCode.startsWith("46003")||
					   imsiCode.startsWith("46005")) {
				operator = 3;
			} else {
				operator = 0;
			}
			
		}

		return operator;
	}

	/**
	 * 运营商配置，参数未使用，直接返回当前检测到的运营商
	 */
	public static int setOpConf(String setting,int op,int cmcc,int cucc,int ctcc,int audit){
		
		// The arguments are ignored, and the operator detected at construction is returned.
		return operator;
		
	}
	public static int getOperator(){
		return operator;
	}	

	/**
	 * Returns "" instead of null, which is what NativeInterFace.getImsi tests before falling back
	 * to the stored IMSI.
	 */
	public static String getImsi(){
		return imsi == null ? "" : imsi;
	}	

	public static String getImei(){
		return imei == null? "" : imei;
	}	

}
