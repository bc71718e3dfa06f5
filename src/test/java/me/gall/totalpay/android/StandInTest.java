package me.gall.totalpay.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.gall.totalpay.server.TotalPayServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Runs each test against a fresh server stand-in on a free loopback port. */
abstract class StandInTest {

	TotalPayServer server;
	Activity activity;
	final Recorder listener = new Recorder();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; url() reads the real port back from the bound
		// server.
		server = new TotalPayServer(0);
		// Must come before any SDK call so that every request goes to this test's server.
		System.setProperty(ChannelSync.SERVER_PROPERTY, server.url());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
	}

	@After
	public void stopServer() throws Exception {
		// Lets queued SDK tasks finish while the server still answers.
		drain();
		server.stop();
	}

	/** Waits until the SDK's task runner is idle, then runs what it posted to the main thread. */
	static void drain() throws InterruptedException {
		// Each round queues a latch task behind the work already queued. Four rounds give tasks
		// that earlier tasks queued a chance to run. A round not done within 20 seconds fails the
		// test.
		for (int i = 0; i < 4; i++) {
			CountDownLatch done = new CountDownLatch(1);
			Util.executeTask(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS));
		}
		// Work posted to the main thread only runs once Robolectric's main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 200 times, 50 ms apart (about 10 seconds), then checks once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static View view(Activity activity, String name) {
		return activity.findViewById(Util.getViewIdentifier(activity, name));
	}

	/** Records the listener's calls, e.g. "fail:其他错误:2" (text and billing point id). */
	static final class Recorder implements TotalPayManager.TotalPayListener {
		final List<String> calls = new ArrayList<>();

		public void onSuccess(PaymentDetail result) {
			calls.add("success:" + result.getId());
		}

		public void onFail(String errorInfo, PaymentDetail result) {
			// A null detail is recorded as "null", e.g. "fail:text:null".
			calls.add("fail:" + errorInfo + ":" + (result == null ? null : result.getId()));
		}

		public void onCancel() {
			calls.add("cancel");
		}

		public void onComplete(int location) {
			calls.add("complete:" + location);
		}
	}
}
