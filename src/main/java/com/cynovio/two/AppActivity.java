/*
 * Extends the Cocos2d-x activity so native game code can call static entry points that post
 * numbered messages to one shared Handler on the main thread. That handler then shows dialogs,
 * starts intents or places a purchase order. The handler is created in onCreate, so every static
 * entry point needs onCreate to have run first. Redemption codes and the remote config are fetched
 * on worker threads. ParseHttpString and ParseTxt parse the replies and report results to native
 * code through jniHelper.BuyAllObject, and to the user through handler messages 10 and 11.
 */
package com.cynovio.two;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.EditText;

import com.chinaMobile.MobileAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Timer;
import java.util.TimerTask;

import mm.purchasesdk.Purchase;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	
	private static final String APPID = "YOUR_APP_ID";
	private static final String APPKEY = "YOUR_APP_KEY";
	/**
	 * Static so the static entry points can reach it; it is null until onCreate assigns it, and
	 * each later onCreate replaces it.
	 */
	private static Handler handler = null;
	/**
	 * Written by buy just before message 2 is posted and read when the handler places the order,
	 * so a second buy before the handler runs overwrites the first code.
	 */
	private static String payCode = "00";
	/**
	 * Written by sharePic and read by message 4 about 300 ms later.
	 */
	private static String picPath = "00";
	private Context context;
	/**
	 * Success text built by ParseHttpString and shown by message 11; it must be set before that
	 * message is posted.
	 */
	public String duihuancoins;
	private IAPListener mListener;
	private ProgressDialog mProgressDialog;
	public Purchase purchase;
	
	public String duihuancode = "";
	
	/**
	 * When true, onCreate skips purchase SDK setup and message 2 places no order, so purchase
	 * stays null.
	 */
	public boolean kongApk = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// Created on the UI thread in onCreate, so handleMessage runs on the main thread even when
		// worker or timer threads post to it; dialogs and startActivity need that thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Makes sure the app's external files directory exists, then passes its
					// absolute path to native code.
					String resourcePath = getExternalFilesDir(null)
							.getAbsolutePath();
					File resourceDir = new File(resourcePath);
					if (!resourceDir.exists()) {
						resourceDir.mkdirs();
					}
					jniHelper.SendVersionResource(resourcePath);
					break;
				case 2:
					if(!kongApk){
					
						// Places the order for the last payCode; its outcome arrives in
						// mListener.onBillingFinish.
						purchase.order(context, payCode, mListener);
						
					}
					break;
				case 3:
					try {
						// Failures such as no app able to open the market link are caught and only
						// logged.
						Uri uri = Uri.parse("market://details?id="
								+ getPackageName());
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(it);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					Intent share = new Intent(Intent.ACTION_SEND);
					share.setType("image/jpeg");
					// Shares the file at picPath as a JPEG through the system chooser.
					share.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(picPath)));
					startActivity(Intent.createChooser(share, "Share"));
					break;
				case 10:
					new AlertDialog.Builder(context).setTitle("提示")
					.setMessage("兑换码错误或没有网络连接。").setPositiveButton("确定", null)
							.show();
					break;
				case 11:
					new AlertDialog.Builder(context).setTitle("提示")
					        .setMessage(duihuancoins).setPositiveButton("确定", null)
							.show();
					break;
				case 100:
					 // Asks for a redemption code; pressing the positive button hands the typed
					 // text to DuihuanMa, and cancel does nothing.
					 final EditText et = new EditText(context);
					  new AlertDialog.Builder(context).setTitle("请输入兑换码")
					      .setView(et).setPositiveButton("兑换", new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
					            String input = et.getText().toString();
					            
					            DuihuanMa(input);
					            
					        }
					      }).setNegativeButton("取消", null).show();
					break;
				case 102:
					checkSmallBool();
					break;
				case 110:
					Intent i = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:4000000000"));
					startActivity(i);
					break;
				}
			}
		};
		// Purchase setup runs after the handler exists; errors from setAppInfo and init are only
		// logged, so purchase may be set but not initialised.
		if(!kongApk){
		IAPHandler iapHandler = new IAPHandler(this);
		mListener = new IAPListener(this, iapHandler);
		purchase = Purchase.getInstance();
		try {
			purchase.setAppInfo(APPID, APPKEY);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		try {
			// The init result is delivered asynchronously to mListener.onInitFinish.
			purchase.init(context, mListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
	}

	public static void CreateFile() {
		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	public static void buy(String s) {
		payCode = s;
		Message msg = handler.obtainMessage();
		msg.what = 2;
		handler.sendMessage(msg);
	}

	/**
	 * Uses a one-shot Timer to post message 3 after 300 ms; cancelling inside run ends the timer's
	 * thread once the single task has fired.
	 */
	public static void rate() {
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Message msg = handler.obtainMessage();
				msg.what = 3;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(task, 300);
	}

	public static void sharePic(String tmppicPath) {
		final Timer timer = new Timer();
		picPath = tmppicPath;
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				Message msg = handler.obtainMessage();
				msg.what = 4;
				handler.sendMessage(msg);
			}
		};
		timer.schedule(task, 300);
	}

	public static void callHelp() {
		Message msg = handler.obtainMessage();
		msg.what = 110;
		handler.sendMessage(msg);
	}
	

	public static void DuiHuan() {
		Message msg = handler.obtainMessage();
		msg.what = 100;
		handler.sendMessage(msg);

	}
	
	/**
	 * Shows the progress dialog, stores the code, then checks connectivity and sends the GET on a
	 * new thread. Every path ends in ParseHttpString, where an empty string means failure and
	 * leads to the error dialog.
	 */
	public void DuihuanMa(String code)
	{
		showProgressDialog();
		duihuancode = code;
		
		final Thread threadhttp = new Thread() {
			@Override
			public void run() {
				Log.i("thread", "ZY  getThread");
				ConnectivityManager conn = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (conn == null) {
					ParseHttpString("");
					return;
				}

				NetworkInfo networkinfo = conn.getActiveNetworkInfo();
				if (networkinfo != null && networkinfo.isAvailable()) {
					String url = "http://www.game-server.example/gamesetting/promo/redeem.php?pwd=YOUR_PASSWORD&pid=p207&code=";
					// Uri.encode escapes the user's text so characters such as & or spaces cannot
					// change the query.
					String full_url = url + Uri.encode(duihuancode);
					HttpGet mHttpGet = new HttpGet(full_url);
					HttpClient mHttpClient = new DefaultHttpClient();
					InputStream mInputStream = null;
					try {
						Log.i("thread", "ZY  getThread 111");
						HttpResponse mHttpResponse = mHttpClient
								.execute(mHttpGet);
						HttpEntity mHttpEntity = mHttpResponse.getEntity();
						mInputStream = mHttpEntity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(mInputStream));
						Log.i("thread", "ZY  getThread 222");
						String strHttpString = "";

						// Lines are joined without separators, so a multi-line reply is parsed as
						// one string.
						for (String str = null; (str = reader.readLine()) != null;) {
							Log.i("thread", "ZY xxxxxxxxx");
							Log.i("thread", str);
							strHttpString += str;
						}
						ParseHttpString(strHttpString);

						Log.i("thread", "ZY =========" + strHttpString);


					} catch (Exception e) {
						Log.i("thread", "ZY  Exception0.....");
						e.printStackTrace();
						// Any failure, including a NumberFormatException thrown inside
						// ParseHttpString, is reported as an empty reply, which shows the error
						// dialog.
						ParseHttpString("");
					} finally {
						dismissProgressDialog();
						try {
							Log.i("thread", "ZY  Exception1.....");
							if (mInputStream != null)
								mInputStream.close();
						} catch (IOException e) {
							Log.i("thread", "ZY  Exception2.....");
							e.printStackTrace();
						}
					}

				} else {
					ParseHttpString("");
				}
			}
		};
		threadhttp.start();

	}
	
	/**
	 * The reply must contain "param1" and a comma. The coins are the text from just after the
	 * first comma up to, but not including, the last character. For example, "param1,250}" gives
	 * "250", sends 8250 to native code and shows a message for 250 coins.
	 */
	public void ParseHttpString(String httpString) {
		// Surrounding whitespace is removed first, so a blank reply counts as empty.
		httpString = httpString.trim();
		if (httpString.length() == 0) {
			Log.i("111", "ZY httpstring is null");
			Message msg = handler.obtainMessage();
			msg.what = 10;
			handler.sendMessage(msg);
			dismissProgressDialog();
			return;
		}

		int n = httpString.indexOf("param1");
		if(n == -1)
		{
			Message msg = handler.obtainMessage();
			msg.what = 10;
			handler.sendMessage(msg);
			dismissProgressDialog();
			
			return;
		}
		// This finds the first comma anywhere in the reply, not necessarily one after "param1".
		n = httpString.indexOf(",");
		if(n == -1)
		{
			Message msg = handler.obtainMessage();
			msg.what = 10;
			handler.sendMessage(msg);
			dismissProgressDialog();
			
			return;
		}
		// The coin count sits between the comma and the closing character
		String httpstr = httpString.substring(n+1, httpString.length()-1);
		// Non-digit text throws here; the catch in DuihuanMa turns that into the error dialog.
		int coins = Integer.parseInt(httpstr);
		
		jniHelper.BuyAllObject(coins+8000);
		
		duihuancoins = String.format("成功兑换%d金币。", coins);
		
		
		Message msg = handler.obtainMessage();
		msg.what = 11;
		handler.sendMessage(msg);
		
		dismissProgressDialog();
		
	}	

	public static void checkSmall() {
		Message msg = handler.obtainMessage();
		msg.what = 102;
		handler.sendMessage(msg);
	}
	/**
	 * Downloads the remote config on a worker thread and feeds each line to ParseTxt in order. A
	 * failure passes "", which matches no key and changes nothing.
	 */
	public void checkSmallBool() {

		final Thread threadhttp = new Thread() {
			@Override
			public void run() {
				Log.i("thread", "ZY  getThread");
				ConnectivityManager conn = (ConnectivityManager) context
						.getApplicationContext().getSystemService(
								Context.CONNECTIVITY_SERVICE);
				if (conn == null) {
					ParseTxt("");
					return;
				}

				NetworkInfo networkinfo = conn.getActiveNetworkInfo();
				if (networkinfo != null && networkinfo.isAvailable()) {
					InputStream mInputStream = null;
					try {
						String url = "http://www.game-server.example/gamesetting/2048/sysconfig.txt";
						HttpGet mHttpGet = new HttpGet(url);
						HttpClient mHttpClient = new DefaultHttpClient();
						HttpResponse mHttpResponse = mHttpClient
								.execute(mHttpGet);
						HttpEntity mHttpEntity = mHttpResponse.getEntity();
						mInputStream = mHttpEntity.getContent();
						BufferedReader reader = new BufferedReader(
								new InputStreamReader(mInputStream));
						for (String str = null; (str = reader.readLine()) != null;) {
							ParseTxt(str);
						}

					} catch (Exception e) {
						Log.i("thread", "small...");
						e.printStackTrace();
						ParseTxt("");
					} finally {
						dismissProgressDialog();
						try {
							Log.i("thread", "small 2.....");
							if (mInputStream != null)
								mInputStream.close();
						} catch (IOException e) {
							Log.i("thread", "small 3.....");
							e.printStackTrace();
						}
					}

				} else {
					ParseTxt("");
				}
			}
		};
		threadhttp.start();

	}
	
	// Applies one line of the remote config: gift display flags and pay UI style
	public void ParseTxt(String line)
	{
		// Each key is checked on its own, so one line can trigger several branches. A matching
		// line sends the first value if "[yes]" appears anywhere in it, otherwise the second.
		String key = "gift_ganen_mainui_display";
		int n1 = line.indexOf(key);
		if(n1>=0)
		{
			int n2 = line.indexOf("[yes]");
			if(n2 > -1)
			{
				jniHelper.BuyAllObject(5001);
			}
			
			else
			{
				jniHelper.BuyAllObject(5002);
			}
		}
		key = "gift_1yuan_display_alltime";
		n1 = line.indexOf(key);
		if(n1>=0)
		{
			int n2 = line.indexOf("[yes]");
			if(n2 > -1)
			{
				jniHelper.BuyAllObject(5003);
			}
			 
			else
			{
				jniHelper.BuyAllObject(5004);			
			}
		}
		
		key = "mmiap_pay_ui_style";
		n1 = line.indexOf(key);
		if(n1 >= 0)
		{
			// Skips the comma and the character after it, then drops the last character. For
			// example, "mmiap_pay_ui_style,[2]" gives "2]" and then "2".
			String temp = line.substring(line.indexOf(",")+2);
			String temp1 = temp.substring(0,temp.length()-1);
			Integer style = Integer.valueOf(temp1);
			// A style outside 1 to 3 leaves the SDK settings unchanged; non-numeric text throws,
			// which the caller's catch turns into ParseTxt("").
			if(style == 1)
			{
				purchase.setAppInfo(APPID, APPKEY, 1);
			}
			else if(style == 2)
			{
				purchase.setAppInfo(APPID, APPKEY, 2);
			}
			else if(style == 3)
			{
				purchase.setAppInfo(APPID, APPKEY, 3);
			}
		}
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		// MobileAgent's resume and pause calls are paired with the activity lifecycle.
		MobileAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobileAgent.onPause(this);
	}
	/**
	 * The dialog is created once and reused; show is skipped while it is already visible, so
	 * repeated calls stack nothing.
	 */
	public void showProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(AppActivity.this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setMessage("加载中...");
		}
        if(!mProgressDialog.isShowing())
        {
            mProgressDialog.show();
        }
	}
	/**
	 * Safe to call with no dialog or a hidden one, which is why every failure path can call it.
	 */
	public void dismissProgressDialog() {
        if (null != mProgressDialog && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
	}
}
