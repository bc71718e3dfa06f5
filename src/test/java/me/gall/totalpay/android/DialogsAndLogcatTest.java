/*
 * Checks the payment SDK's loading and message dialogs and its logcat recorder under Robolectric,
 * on a plain Activity created for each test. Dialog views are looked up by resource name through
 * Util.getViewIdentifier, so these tests depend on the names the dialog layouts use; text reads a
 * TextView from a given dialog.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.gall.totalpay.android.logstore.LogcatRecorder;
import me.gall.totalpay.android.ui.LoadingDialog;
import me.gall.totalpay.android.ui.MessageDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogsAndLogcatTest {

	/**
	 * Built and set up as a field, so each test gets a fresh, resumed Activity to host the
	 * dialogs.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private String text(Dialog dialog, String name) {
		return ((TextView) dialog.findViewById(Util.getViewIdentifier(activity, name))).getText().toString();
	}

	@Test
	public void loadingDialogShowsItsMessageUntilDismissed() {
		LoadingDialog loading = new LoadingDialog(activity);
		loading.setMessage("正在验证");
		loading.show();
		assertTrue(loading.isShowing());
		assertEquals("正在验证", text(ShadowDialog.getLatestDialog(), "tipTextView"));

		// The second show comes after finish(), so the dialog must stay hidden even though show
		// was called again.
		loading.dismiss();
		assertFalse(loading.isShowing());
		activity.finish();
		loading.show();
		assertFalse("not over a finishing activity", loading.isShowing());
	}

	@Test
	public void messageDialogShowsTitleMessageAndTheButtonsGiven() {
		List<String> clicks = new ArrayList<>();
		MessageDialog dialog = MessageDialog.getInstance(activity);
		dialog.setTitle("提示");
		dialog.setMessage("确定退出吗？");
		// Only the left button gets a label and a listener; clicking it must call that listener
		// exactly once.
		dialog.setLeftButton("退出", v -> clicks.add("left"));
		dialog.show();

		Dialog shown = ShadowDialog.getLatestDialog();
		assertEquals("提示", text(shown, "tp_alert_title"));
		assertEquals("确定退出吗？", text(shown, "tp_alert_content"));
		assertEquals("退出", text(shown, "tp_alert_left_btn"));
		assertEquals("no right button given: it keeps its word", "取消", text(shown, "tp_alert_right_btn"));
		shown.findViewById(Util.getViewIdentifier(activity, "tp_alert_left_btn")).performClick();
		assertEquals("[left]", clicks.toString());
	}

	@Test
	public void aLongMessageScrollsInAFixedHeightAndTheContactIsAppended() {
		MessageDialog dialog = MessageDialog.getInstance(activity);
		// Thirty repeats overflow the dialog, so the scroll view's height must be fixed at 200 dp
		// converted to pixels by the screen density; with appendContact set, the contact follows
		// the message after a newline, a carriage return and another newline.
		dialog.setMessage("支付失败。".repeat(30));
		dialog.setServiceContact("客服电话：4000000000");
		dialog.setAppendContact(true);
		dialog.show();

		Dialog shown = ShadowDialog.getLatestDialog();
		ViewGroup scroll = shown.findViewById(Util.getViewIdentifier(activity, "tp_main_scrollview"));
		float density = activity.getResources().getDisplayMetrics().density;
		assertEquals((int) (200 * density), scroll.getLayoutParams().height);
		assertTrue(text(shown, "tp_alert_content").endsWith("。\n\r\n客服电话：4000000000"));
	}

	@Test
	public void logcatRecorderWritesToExternalStorageUntilStopped() throws Exception {
		// Storage is marked mounted first, because the recorder writes there; the test waits until
		// its first log file exists, then stops the recorder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File log = new File(Environment.getExternalStorageDirectory(), "Totalpay/TPLogcat0.log");

		LogcatRecorder.getInstance().start();
		StandInTest.await(log::exists);
		LogcatRecorder.getInstance().stop();
	}
}
