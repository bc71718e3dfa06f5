package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;

import me.gall.totalpay.android.logstore.PrefsStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TotalPayManagerTest extends StandInTest {

	/**
	 * The local files that init should write to the files dir; each is dated by a
	 * "<name>_TP_LAST_UPDATE_TIMESTAMP" setting.
	 */
	private static final String[] CONFIG_FILES = { "channel.conf", "totalpay.conf", "escrow.conf",
			"blacklist.conf", "billing-plugins.conf" };

	private SharedPreferences settings() {
		return PrefsStore.getSettingsPrefs(activity);
	}

	@Test
	public void initEnablesTheChannelAndCachesDatedConfigFiles() throws Exception {
		TotalPayManager.init(activity, "7", false);
		drain();

		assertEquals(1, settings().getInt("CHANNEL_STATE_7", 0));
		assertTrue(settings().getBoolean(TotalPayManager.PAY_CHARGES_FIRST, false));
		for (String name : CONFIG_FILES) {
			assertTrue(name, new File(activity.getFilesDir(), name).exists());
			assertTrue(name, settings().getLong(name + "_TP_LAST_UPDATE_TIMESTAMP", 0) > 0);
		}
		assertTrue(Util.consumeStream(activity.openFileInput("channel.conf")).contains("channel 7"));
	}

	@Test
	public void configFilesAsNewAsTheServersAreNotFetchedAgain() throws Exception {
		TotalPayManager.init(activity, "7", false);
		drain();
		long blacklist = settings().getLong("blacklist.conf_TP_LAST_UPDATE_TIMESTAMP", 0);
		long escrow = settings().getLong("escrow.conf_TP_LAST_UPDATE_TIMESTAMP", 0);
		// A later fetch then gets a strictly greater timestamp, so the escrow check below can tell
		// a refetch from none.
		Thread.sleep(5);

		TotalPayManager.init(activity, "7", false);
		drain();

		// blacklist is asked "since" its date and answers 304; escrow has no date and is fetched
		assertEquals(blacklist, settings().getLong("blacklist.conf_TP_LAST_UPDATE_TIMESTAMP", 0));
		assertTrue(settings().getLong("escrow.conf_TP_LAST_UPDATE_TIMESTAMP", 0) > escrow);
	}

	@Test
	public void localCacheUpdatesAreLimitedToThreeADayUnlessForced() throws Exception {
		TotalPayManager.setChannelId(activity, "7");
		ConfigUpdater updater = ConfigUpdater.getInstance(activity);
		Calendar now = Calendar.getInstance();
		// The counter key is the year, a dash and the day of the year; four unforced updates stop
		// at 3, and a forced one still counts, giving 4.
		String today = now.get(Calendar.YEAR) + "-" + now.get(Calendar.DAY_OF_YEAR);
		for (int i = 0; i < 4; i++) {
			updater.updateLocalCache("7", false);
		}
		assertEquals(3, settings().getInt(today, 0));
		updater.updateLocalCache("7", true);
		assertEquals(4, settings().getInt(today, 0));
	}

	@Test
	public void payIsRefusedWithoutAnEnabledChannelOrWithABadPriceOrType() throws Exception {
		// With no channel id there is no enabled channel, so pay refuses before looking at price
		// or type.
		TotalPayManager.init(activity);
		assertRefused(100, TotalPayManager.TYPE_ALL, UnavailablePaymentsException.class);

		server.disabledChannels.add("9");
		TotalPayManager.init(activity, "9", false);
		drain();
		assertRefused(100, TotalPayManager.TYPE_ALL, UnavailablePaymentsException.class);

		server.disabledChannels.clear();
		TotalPayManager.init(activity, "7", false);
		drain();
		assertRefused(0, TotalPayManager.TYPE_ALL, IllegalArgumentException.class);
		assertRefused(100, "card", IllegalArgumentException.class);
		// Refused calls must not open any payment screen.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withTheServerUnreachableTheSavedChannelStateStands() throws Exception {
		settings().edit().putInt("CHANNEL_STATE_9", 2).commit();
		System.setProperty(ChannelSync.SERVER_PROPERTY, "http://127.0.0.1:1/");
		TotalPayManager.init(activity, "9", false);
		drain();
		assertRefused(100, TotalPayManager.TYPE_ALL, UnavailablePaymentsException.class);
	}

	@Test
	public void aPluginWhoseDigestDiffersIsDownloadedAgain() throws Exception {
		File plugin = new File(Util.getBillingPluginsDir(activity), "sms.jar");
		Files.write(plugin.toPath(), "old".getBytes());
		server.files.put("sms.jar", "new");
		server.files.put("billingType-plugins", "[{\"billingType\":\"sms\",\"fileMD5\":\""
				+ Util.getMD5Msg("new") + "\",\"downloadFileUrl\":\"" + server.url() + "api/sms.jar\"}]");

		TotalPayManager.init(activity, "7", false);
		drain();

		assertEquals("new", new String(Files.readAllBytes(plugin.toPath())));
	}

	private void assertRefused(int price, String type, Class<? extends Exception> refusal) {
		// fail() throws an AssertionError, which is not a RuntimeException, so it escapes the
		// catch. The exact class is compared, so a subclass of the expected refusal does not pass.
		try {
			TotalPayManager.pay(price, "宝石", type, "note", listener);
			fail("paid " + price + " " + type);
		} catch (RuntimeException e) {
			assertEquals(refusal, e.getClass());
		}
	}

	@Test
	public void aSuccessfulResultIsUploadedOnceAndKeptAsNotified() throws Exception {
		TotalPayManager.setChannelId(activity, "7");
		PaymentDetail detail = new PaymentDetail(new JSONObject("{\"id\":\"2\",\"price\":200}"), 0);
		PaymentResultUploader uploader = PaymentResultUploader.getInstance(activity);

		// The upload takes cid from the channel set above, tpPrice from the detail's price and
		// orderid from the extra JSON.
		uploader.reportChargesResult("0", detail, new JSONObject("{\"orderid\":\"o1\"}"), null);
		drain();
		JSONObject sent = new JSONObject(server.results.get(0));
		assertEquals("7", sent.getString("cid"));
		assertEquals("200", sent.getString("tpPrice"));
		assertEquals("o1", sent.getString("orderid"));
		// A copy is kept after the upload, with result "4" and the detail's id. Resending it below
		// must not upload a second time.
		JSONObject kept = new JSONObject(uploader.getRemainResults().values().iterator().next());
		assertEquals("4", kept.getString("result"));
		assertEquals(2, kept.getInt("id"));

		uploader.resendStoredResults(activity);
		drain();
		assertEquals(1, server.results.size());
	}

	@Test
	public void storedResultsAreResentAndDroppedOnceTaken() throws Exception {
		PaymentResultUploader uploader = PaymentResultUploader.getInstance(activity);
		// Result stored under key 5; a successful resend must upload it and remove it.
		uploader.saveRemainResult(activity, 5L, "{\"result\":\"1\",\"tpPrice\":\"100\",\"uid\":\"u\",\"version\":\"2.0.0\"}");

		uploader.resendStoredResults(activity);
		drain();

		assertEquals(1, server.results.size());
		assertTrue(uploader.getRemainResults().isEmpty());
	}

	@Test
	public void networkChangeSyncsWhenTheAppIsNotRunning() throws Exception {
		TotalPayManager.setChannelId(activity, "7");
		PrefsStore store = PrefsStore.getInstance(activity);
		store.getBillingsPrefs().edit().putString("1", "{\"result\":\"1\"}").commit();
		// One pending billing entry and one pending result; the later checks expect both to be
		// cleared.
		store.getResultsPrefs().edit().putString("2", "{\"result\":\"1\",\"tpPrice\":\"1\",\"uid\":\"u\",\"version\":\"2.0.0\"}").commit();
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

		// Under Robolectric's default process list the app counts as running, so the receiver must
		// not upload. The sleep gives any stray upload time to show.
		new NetworkStateChangeReceiver().onReceive(activity, change);
		Thread.sleep(200);
		assertTrue("running app syncs itself", server.results.isEmpty());

		// Marking this process IMPORTANCE_CACHED makes the app look not running to the receiver.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo();
		background.pid = android.os.Process.myPid();
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		new NetworkStateChangeReceiver().onReceive(activity, change);

		// The receiver works in the background, so this polls until both uploads have arrived and
		// the stored results are gone. drain then finishes what is left, before the channel state
		// and the blacklist file are checked.
		await(() -> server.results.size() == 2 && store.getResultsPrefs().getAll().isEmpty());
		drain();
		assertTrue(store.getBillingsPrefs().getAll().isEmpty());
		assertEquals(1, settings().getInt("CHANNEL_STATE_7", 0));
		assertTrue(new File(activity.getFilesDir(), "blacklist.conf").exists());
	}
}
