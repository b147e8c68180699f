// Stand-in for the analytics SDK: it takes the app's resume and pause reports and does nothing with them.
package com.chinaMobile;

import android.content.Context;

public class MobileAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
