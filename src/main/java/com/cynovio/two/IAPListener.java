/*
 * Receives purchase SDK callbacks for AppActivity. A billing success with a known pay code becomes
 * a native grant through jniHelper.BuyAllObject. Other results are logged or printed. The billing,
 * query and unsubscribe callbacks dismiss the activity's progress dialog, while onInitFinish sends
 * its text to IAPHandler as message 10000.
 */
package com.cynovio.two;

import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class IAPListener implements OnPurchaseListener {

	private final String TAG = "IAPListener";
	private AppActivity context;
	private IAPHandler iapHandler;

	public IAPListener(Context context,IAPHandler iapHandler) {
		// The cast requires the passed context to be an AppActivity; any other Context throws
		// ClassCastException here.
		this.context = (AppActivity)context;
		this.iapHandler = iapHandler;
	}
	
	/**
	 * The before and after apply and download hooks have empty bodies.
	 */
	public void onAfterApply() {

	}

	public void onAfterDownload() {

	}

	public void onBeforeApply() {

	}

	public void onBeforeDownload() {

	}

	public void onInitFinish(int initResult) {
		Log.d(TAG, "Init finish, status code = " + initResult);
		Message msg = iapHandler.obtainMessage(10000);
		String result = "初始化结果：" + Purchase.getReason(initResult);
		msg.obj = result;
		msg.sendToTarget();
	}

	public void onBillingFinish(int statusCode, HashMap arg1) {
		    Log.d(TAG, "billing finish, status code = " + statusCode);
		    String result = "订购结果：" + "订购成功";
		    iapHandler.obtainMessage(10001);
		    // These three status codes are treated as success, so result keeps its success text;
		    // any other code replaces it with the SDK's reason text.
		    if (statusCode == 102 || statusCode == 104 || statusCode == 1001) {
		      if (arg1 != null) {
		        String paycode = (String) arg1.get("Paycode");

		        if (paycode != null && paycode.trim().length() != 0)
		        {
		        	// Pay codes are matched ignoring case, and each one maps to its own native
		        	// value; an unknown or blank code grants nothing.
		        	if(paycode.equalsIgnoreCase("30000825806004")){
		        		jniHelper.BuyAllObject(1);
		        	}
		        	else if(paycode.equalsIgnoreCase("30000825806005")){
		        		jniHelper.BuyAllObject(2);
		        	}
		        	else if(paycode.equalsIgnoreCase("30000825806006")){
		        		jniHelper.BuyAllObject(3);
		        	}
		        	else if(paycode.equalsIgnoreCase("30000825806007")){
		        		jniHelper.BuyAllObject(11);    
		        	}
		        	else if(paycode.equalsIgnoreCase("30000825806008")){
		        		jniHelper.BuyAllObject(15);
		        	}
		        	
		        }
		        	
		      }
		      	
		    }
		    else {
		      result = "订购结果：" + Purchase.getReason(statusCode);
		    }
		    context.dismissProgressDialog();
		    System.out.println(result);
	}

	public void onQueryFinish(int queryResult, HashMap result) {
		Log.d(TAG, "license finish, status code = " + queryResult);
		iapHandler.obtainMessage(10002);
		String info = "查询成功,该商品已购买";
		// Only status 101 counts as a successful query; the optional LeftDay, OrderId and Paycode
		// values are then appended when they are non-blank.
		if (queryResult != 101) {
			info = "查询结果：" + Purchase.getReason(queryResult);
		} else {
			String values = (String) result.get("LeftDay");
			if (values != null && values.trim().length() != 0) {
				info += ",剩余时间 ： " + values;
			}

			values = (String) result.get("OrderId");
			if (values != null && values.trim().length() != 0) {
				info += ",OrderID ： " + values;
			}
			values = (String) result.get("Paycode");
			if (values != null && values.trim().length() != 0) {
				info += ",Paycode:" + values;
			}
		}
		System.out.println(info);
		context.dismissProgressDialog();
	}
	
	public void onUnsubscribeFinish(int queryResult) {
		String result = "退订结果：" + Purchase.getReason(queryResult);
		System.out.println(result);
		context.dismissProgressDialog();
		
		
	}

}
