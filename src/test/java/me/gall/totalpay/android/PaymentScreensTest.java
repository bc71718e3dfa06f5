/*
 * Drives the payment screens end to end under Robolectric: pay() initialises the SDK, starts a
 * payment, checks which screen the SDK asked for and builds that Activity from the same Intent.
 * The server, listener, activity, view, drain and await members are inherited from StandInTest;
 * with server.mobileProxy set, pay leads to the proxy screen, otherwise to the payment screen.
 * listener.calls records each result the game would get and server.results what was reported back,
 * and tests click views by resource name and compare both.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest extends StandInTest {

	/** Inits the SDK on channel 7, pays 2 yuan and opens the screen pay started. */
	private <T extends Activity> ActivityController<T> pay(Class<T> screen) throws Exception {
		TotalPayManager.init(activity, "7", false);
		// Runs the work init queued before pay is called.
		drain();
		TotalPayManager.pay(200, "宝石", null, TotalPayManager.TYPE_ALL, "十颗宝石", "o1", listener);
		// pay only asks the host Activity to start a screen; the test reads that Intent and builds
		// the Activity itself with the same extras.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		drain();
		return controller;
	}

	private static String text(Activity activity, String name) {
		return ((TextView) view(activity, name)).getText().toString();
	}

	private static void click(Activity activity, String name) throws Exception {
		view(activity, name).performClick();
		// Draining after every click lets the click's queued work and UI updates finish before the
		// next assertion.
		drain();
	}

	/** The text of the QR code shown, read back with zxing (blue on transparent, seen on white). */
	private static String qrCode(Activity activity) throws Exception {
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view(activity, "tp_proxypay_code_img")).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The code is drawn in colour on transparent pixels: each transparent pixel becomes white
		// and each other pixel black, so the reader sees dark modules on a light background.
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = pixels[i] == 0 ? 0xffffffff : 0xff000000;
		}
		// UTF-8 is hinted because the order text includes the product name in Chinese.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(
				bitmap.getWidth(), bitmap.getHeight(), pixels))),
				Collections.singletonMap(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
	}

	@Test
	public void mobileProxyWalksItsStepsAndAnUnpaidOrderCanBeRetried() throws Exception {
		server.mobileProxy = true;
		Activity proxy = pay(MobileProxyActivity.class).get();
		assertEquals("宝石", text(proxy, "tp_intro_product"));
		assertEquals("2元", text(proxy, "tp_intro_price"));
		assertEquals("十颗宝石", text(proxy, "tp_intro_msg"));

		// The first click shows a QR code linking to the proxy app download; the second shows the
		// order as JSON, with price 200 for 2 yuan, the product, channel 7 and a six-digit random
		// code.
		click(proxy, "tp_mobilepay_btn_1");
		assertTrue(qrCode(proxy).startsWith("https://"));
		assertTrue(qrCode(proxy).endsWith("totalpay-android-mobile-proxy.apk"));

		click(proxy, "tp_mobilepay_btn_1");
		JSONObject order = new JSONObject(qrCode(proxy));
		assertEquals(200, order.getInt("price"));
		assertEquals("宝石", order.getString("productName"));
		assertEquals("7", order.getString("cid"));
		assertTrue(order.getString("randomCode").matches("\\d{6}"));

		// btn_2_2 hides the code and is relabelled to verify again; btn_2_1 brings the code back,
		// and a second btn_2_2 click relabels btn_2_1 to pay again, all without any listener call.
		click(proxy, "tp_mobilepay_btn_2_2");
		assertEquals(View.GONE, view(proxy, "tp_proxypay_code_img").getVisibility());
		assertEquals("再次验证", text(proxy, "tp_mobilepay_btn_2_2"));
		click(proxy, "tp_mobilepay_btn_2_1");
		assertEquals(View.VISIBLE, view(proxy, "tp_proxypay_code_img").getVisibility());
		click(proxy, "tp_mobilepay_btn_2_2");
		assertEquals("重新支付", text(proxy, "tp_mobilepay_btn_2_1"));
		assertTrue(listener.calls.isEmpty());

		// Closing is the first time the listener hears anything: a single cancel, and the screen
		// finishes.
		click(proxy, "tp_mobileproxy_close_btn");
		assertEquals(Collections.singletonList("cancel"), listener.calls);
		assertTrue(proxy.isFinishing());
	}

	/** Network lost while the code request is late: one dialog, then the loading dialog until the code comes. */
	@Test
	public void theOrderStepWaitsForALateCodeBehindTheLoadingDialog() throws Exception {
		server.mobileProxy = true;
		TotalPayManager.init(activity, "7", false);
		drain();
		TotalPayManager.pay(200, "宝石", TotalPayManager.TYPE_ALL, "十颗宝石", listener);
		// Waits up to 30 seconds, so the code request queued after it stays late until countDown
		// releases it.
		CountDownLatch held = new CountDownLatch(1);
		Util.executeTask(() -> {
			try {
				held.await(30, TimeUnit.SECONDS); // the code request waits behind this
			} catch (InterruptedException e) {
			}
		});
		ActivityController<MobileProxyActivity> controller = Robolectric.buildActivity(
				MobileProxyActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		Activity proxy = controller.get();
		ConnectivityManager connectivity = (ConnectivityManager) proxy.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		view(proxy, "tp_mobilepay_btn_1").performClick();
		// The first click starts the code request with the network up; with the network removed,
		// the second click must raise exactly one dialog, which the test closes through its left
		// button.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		view(proxy, "tp_mobilepay_btn_1").performClick();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(proxy, "tp_alert_left_btn")).performClick();

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// After the network returns, pause, resume and a looper drain bring up the loading dialog
		// with the connecting message.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertEquals("正在连接服务器，请稍候。。。", ((TextView) loading.findViewById(
				Util.getViewIdentifier(proxy, "tipTextView"))).getText().toString());

		held.countDown();
		// await retries, draining the main looper each time, until the released request has
		// delivered the code and the loading dialog is gone; then no dialog may still show and the
		// QR code must hold the order.
		await(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return !loading.isShowing();
		});
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
		assertTrue(new JSONObject(qrCode(proxy)).getString("randomCode").matches("\\d{6}"));
	}

	@Test
	public void backOnTheMobileProxyAsksThenCancels() throws Exception {
		server.mobileProxy = true;
		Activity proxy = pay(MobileProxyActivity.class).get();

		// onKeyUp is called directly; back first only asks, so the listener hears nothing until
		// the dialog's left button confirms.
		proxy.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(listener.calls.isEmpty());
		ShadowDialog.getLatestDialog().findViewById(Util.getViewIdentifier(proxy, "tp_alert_left_btn")).performClick();

		assertEquals(Collections.singletonList("cancel"), listener.calls);
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void paymentScreenFailsUnpaidAndReportsTheResult() throws Exception {
		Activity screen = pay(PaymentActivity.class).get();
		assertEquals("宝石", text(screen, "tp_intro_product"));
		assertEquals("2元", text(screen, "tp_intro_price"));
		assertEquals("十颗宝石", text(screen, "tp_intro_msg"));

		// Without payment the pay button fails: the listener gets fail with OTHER_PROBLEM ending
		// in 2, the same value sent to the server as tpFid, together with result 1 and order id
		// o1.
		click(screen, "tp_pay_btn");

		assertEquals(Collections.singletonList("fail:" + TotalPayManager.TotalPayListener.OTHER_PROBLEM + ":2"),
				listener.calls);
		assertTrue(screen.isFinishing());
		JSONObject sent = new JSONObject(server.results.get(0));
		assertEquals("1", sent.getString("result"));
		assertEquals("2", sent.getString("tpFid"));
		assertEquals("o1", sent.getString("orderid"));
	}

	@Test
	public void leavingThePaymentScreenCancels() throws Exception {
		ActivityController<PaymentActivity> controller = pay(PaymentActivity.class);

		// Cancel followed by full teardown must give exactly one cancel call, so destroying the
		// screen adds no second one, and nothing is reported to the server.
		click(controller.get(), "tp_cancel_btn");
		controller.pause().stop().destroy();

		assertEquals(Collections.singletonList("cancel"), listener.calls);
		assertTrue(server.results.isEmpty());
	}
}
