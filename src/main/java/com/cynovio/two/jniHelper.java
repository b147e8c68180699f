/*
 * Declares static native methods that are implemented in native code. Java uses them to send
 * version details, a resource path, and purchase, redemption or config results to the game's
 * native side.
 */
package com.cynovio.two;

public class jniHelper {

	public static native void SendInfo();
	public static native void SendInfoNotDoing();
	public static native void SendInfoPur();
	public static native void SendInfoForintegral(int objects);
	public static native void SendVersionCode(int versionCode);
	public static native void SendVersionName(String versionName);
	public static native void SendVersion(int versionCode,String versionName);
	public static native void BuyAllObject(int flag);
	public static native void SendWhichNum(boolean flag);
	public static native void SendVersionResource(String filePath);
}
