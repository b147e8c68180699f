// Stand-in for the billing SDK's listener: the callbacks that the Purchase stand-in calls.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {

	void onInitFinish(int initResult);

	void onBillingFinish(int statusCode, HashMap result);
}
