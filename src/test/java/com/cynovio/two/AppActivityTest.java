/*
 * Runs AppActivity under Robolectric against the local HTTP server and checks what the activity
 * hands to the game, which ShadowJniHelper.received records. Before each test the record is
 * cleared, billing is set unpaid and a fresh activity is built from the package's launch intent,
 * so every test starts from the same state. Work the activity posts to the main thread runs only
 * when idle is called. Results that come back on background threads are waited for with await,
 * which keeps idling while it polls. Purchase results that only reach System.out are captured with
 * printed.
 */
package com.cynovio.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import mm.purchasesdk.Purchase;

import org.cocos2dx.lib.ShadowJniHelper;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private Intent launcher;
	private AppActivity activity;

	/**
	 * Runs once per class, and start returns early if the server is already up. Its code map is
	 * static, so a code no test redeemed stays registered for later tests; that is why each test
	 * registers a code of its own.
	 */
	@BeforeClass
	public static void serve() throws IOException {
		GameServer.start();
	}

	@Before
	public void launch() {
		// received and the paid flag are static, so without this reset, calls and payments from an
		// earlier test would show up in this one.
		ShadowJniHelper.received.clear();
		Purchase.setPaid(false);
		launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.cynovio.two");
		// setup() takes the activity through create, start and resume, so the init toast is
		// already shown when a test begins.
		activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times, 10 ms apart, which is about five seconds. The looper is idled
		// each round so that callbacks posted from other threads can run, and the final assert
		// fails the test if the condition never held.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String printed(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Output is buffered as UTF-8, and System.out is restored in finally even if the job
		// throws, so later tests print normally again.
		System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private Intent started() throws InterruptedException {
		await(() -> shadowOf(activity).peekNextStartedActivity() != null);
		// getNextStartedActivity removes the intent it returns, so a second call in the same test
		// waits for a newer start.
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Opens the redeem dialog, checks its title, types the code and presses the positive button.
	 * It does not wait for the server's answer; callers do that with awaitMessage.
	 */
	private static void redeem(String code) {
		AppActivity.DuiHuan();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请输入兑换码", shadowOf(dialog).getTitle());
		((EditText) shadowOf(dialog).getView()).setText(code);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void awaitMessage(String message) throws InterruptedException {
		// String.valueOf turns the dialog's CharSequence message into a String that equals can
		// compare.
		await(() -> message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	@Test
	public void startShowsInitResult() {
		assertEquals(AppActivity.class.getName(), launcher.getComponent().getClassName());
		assertEquals("初始化结果：" + Purchase.getReason(Purchase.INIT_OK), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createFileHandsFolderToGame() {
		AppActivity.CreateFile();
		idle();
		String path = activity.getExternalFilesDir(null).getAbsolutePath();
		assertEquals(Collections.singletonList(path), ShadowJniHelper.received);
		assertTrue(new File(path).isDirectory());
	}

	@Test
	public void buyGrantsOnlyWhenPaid() {
		// The progress dialog is shown first so that the test can check that a failed order
		// dismisses it.
		activity.showProgressDialog();
		String out = printed(() -> {
			AppActivity.buy("30000825806004");
			idle();
		});
		assertTrue(out, out.contains("订购结果：" + Purchase.getReason(Purchase.NOT_PAID)));
		assertTrue(ShadowJniHelper.received.isEmpty());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Once paid, the order callback gets ORDER_OK with the paycode, and for paycode
		// 30000825806007 the game must receive 11.
		Purchase.setPaid(true);
		AppActivity.buy("30000825806007");
		idle();
		assertEquals(Arrays.asList(11), ShadowJniHelper.received);
	}

	@Test
	public void rateOpensMarketPage() throws InterruptedException {
		AppActivity.rate();
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.cynovio.two", intent.getDataString());
	}

	@Test
	public void sharePicOffersPicture() throws InterruptedException {
		AppActivity.sharePic("/sdcard/shot.jpg");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File("/sdcard/shot.jpg")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void callHelpDialsHelpLine() throws InterruptedException {
		AppActivity.callHelp();
		Intent intent = started();
		assertEquals(Intent.ACTION_CALL, intent.getAction());
		assertEquals("tel:4000000000", intent.getDataString());
	}

	@Test
	public void queryAndUnsubscribePrintResultAndDismissProgress() {
		// The listener is private, so it is read by reflection and its callbacks are called
		// directly instead of through a billing flow.
		IAPListener listener = ReflectionHelpers.getField(activity, "mListener");
		HashMap<String, String> result = new HashMap<String, String>();
		result.put("Paycode", "30000825806004");
		activity.showProgressDialog();
		Dialog progress = ShadowDialog.getLatestDialog();
		String out = printed(() -> {
			listener.onQueryFinish(101, result);
			listener.onQueryFinish(Purchase.NOT_PAID, null);
			listener.onUnsubscribeFinish(Purchase.NOT_PAID);
			idle();
		});
		assertTrue(out, out.contains("查询成功,该商品已购买,Paycode:30000825806004"));
		assertTrue(out, out.contains("查询结果：" + Purchase.getReason(Purchase.NOT_PAID)));
		assertTrue(out, out.contains("退订结果：" + Purchase.getReason(Purchase.NOT_PAID)));
		assertFalse(progress.isShowing());
	}

	@Test
	public void redeemGrantsCoinsOnce() throws InterruptedException {
		GameServer.addCode("AB 12", 100);
		// The server answers the first request with the coin count and removes the code. The
		// second attempt therefore gets no coins, and received keeps only the 8100 from the first.
		redeem("AB 12");
		awaitMessage("成功兑换100金币。");
		assertEquals(Arrays.asList(8100), ShadowJniHelper.received);

		redeem("AB 12");
		awaitMessage("兑换码错误或没有网络连接。");
		assertEquals(Arrays.asList(8100), ShadowJniHelper.received);
	}

	@Test
	public void redeemWithoutNetworkFailsWithoutRequest() throws InterruptedException {
		GameServer.addCode("CD 34", 50);
		ConnectivityManager conn = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, redeeming must fail and the game must get nothing, even though
		// the server holds a valid code worth 50 coins.
		shadowOf(conn).setActiveNetworkInfo(null);
		redeem("CD 34");
		awaitMessage("兑换码错误或没有网络连接。");
		assertTrue(ShadowJniHelper.received.isEmpty());
	}

	@Test
	public void checkSmallAppliesServedSettings() throws InterruptedException {
		AppActivity.checkSmall();
		// The settings are fetched in the background, so the test waits until the shared Purchase
		// instance's style becomes 2. Only then does it check that the game received 5001 and then
		// 5004.
		await(() -> Purchase.getInstance().style == 2);
		assertEquals(Arrays.asList(5001, 5004), ShadowJniHelper.received);
	}
}
