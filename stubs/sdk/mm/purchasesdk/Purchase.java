// Stand-in for the billing SDK: no money moves. Every order answers unpaid,
// unless a test's own call has set it paid (setPaid); nothing else does.
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;

public class Purchase {

	public static final int INIT_OK = 100;
	public static final int ORDER_OK = 102;
	public static final int NOT_PAID = 401;

	private static Purchase instance;
	private static boolean paid = false;

	public String appId;
	public String appKey;
	public int style;

	public static synchronized Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	public static void setPaid(boolean paid) {
		Purchase.paid = paid;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "stand-in billing ready";
		case ORDER_OK:
			return "paid";
		case NOT_PAID:
			return "not paid: the billing stand-in takes no money";
		default:
			return "unknown code " + code;
		}
	}

	public void setAppInfo(String appId, String appKey) {
		setAppInfo(appId, appKey, 0);
	}

	public void setAppInfo(String appId, String appKey, int style) {
		this.appId = appId;
		this.appKey = appKey;
		this.style = style;
	}

	public void init(Context context, OnPurchaseListener listener) {
		listener.onInitFinish(INIT_OK);
	}

	public void order(Context context, String payCode, OnPurchaseListener listener) {
		if (!paid) {
			listener.onBillingFinish(NOT_PAID, null);
			return;
		}
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", payCode);
		listener.onBillingFinish(ORDER_OK, result);
	}
}
