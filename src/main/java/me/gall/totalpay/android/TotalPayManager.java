/*
 * Static entry point for the payment flow: init stores the activity, builds a main-thread Handler
 * for a loading dialog, copies bundled plugins, checks resources and assets, reads the
 * mobile-proxy flag from channel.conf and, when online, fetches channel info in the background and
 * refreshes local caches. fetchChannelInfo writes the shared static state (channelState,
 * mobileProxy, configLoaded) and settings prefs that pay reads later. pay validates the channel,
 * price and type, then starts MobileProxyActivity or PaymentActivity with an Intent of extras,
 * keeping the listener in a static field exposed through getPayListener. pay and the progress
 * helpers use the activity and mHandler set by init, so init must come first.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.ui.LoadingDialog;
import me.gall.totalpay.android.logstore.LogUtil;
import me.gall.totalpay.android.logstore.PrefsStore;

import org.json.JSONObject;

public final class TotalPayManager {

	private static final String                TEST_MODE = "TP_TEST_MODE";
	private static final String                TP_CHANNEL_ID = "TP_CHANNEL_ID";

	/**
	 * INIT means no channel fetch has finished in this process, and pay then falls back to the
	 * persisted state. ENABLE and DISABLE are set from the server response.
	 */
	private static final int INIT = 0, ENABLE = 1, DISABLE = 2,
			NOT_CONNECTED = 3; // 初始,有效,不可用状态
	/**
	 * Message codes that mHandler maps to showing or dismissing the loading dialog.
	 */
	private static final int HANDLE_SHOW_PROCESS = 1,
			HANDLE_DISMISS_PROCESS = 2;
	public static final int CARRIER_UNKNOWN = 0;
	public static final int CARRIER_CMCC = 1;
	public static final int CARRIER_UNICOM = 2;
	public static final int CARRIER_TELECOM = 3;

	public static final String TYPE_ALL = "all";
	public static final String TYPE_CHARGES = "charges";
	public static final String TYPE_ESCROW = "escrow";
	/**
	 * Set to true only after a 200 response is fully parsed in fetchChannelInfo, and reset to
	 * false by init.
	 */
	public static boolean configLoaded = false;

	public static final String NOTIFICATION_TEXT = "NOTIFICATION_TEXT";
	/**
	 * Holds the boolean derived from the server's isPopMsg. pay forwards it as the PAYCHARGESFIRST
	 * extra, defaulting to true when it is absent.
	 */
	static final String PAY_CHARGES_FIRST = "NOTIFICATION_ENABLE";

	static final String TP_BLACKLIST_DISABLE = "TP_BLACKLIST_DISABLE";
	private static Activity activity;
	private static TotalPayListener listener;
	private static PaymentDetail paymentDetail;
	private static Handler mHandler;
	private static LoadingDialog progressDialog;
	/**
	 * Volatile because the background fetch writes it while pay reads it on the caller's thread.
	 */
	private static volatile int channelState = INIT;

	/**
	 * Seeded from channel.conf during init, then overwritten by the server response. pay routes to
	 * MobileProxyActivity only when this is true and localOnly is false.
	 */
	private static boolean mobileProxy = false;
	/**
	 * Set only by the four-argument init. When true, it skips billing sync and result resending
	 * and forces PaymentActivity.
	 */
	private static boolean localOnly = false;
	private static int updateBilling = 0 ;


	/**
	 * Any failure here is caught and only printed, so mobileProxy keeps its earlier value (false
	 * right after init); this covers a null stream, bad JSON or a missing isMobileProxy key.
	 */
	private static void loadMobileProxyConfig(){
		LogUtil.info(Util.getLogName(TotalPayManager.class), "initMobileProxy");
		InputStream configStream = ConfigUpdater
				.getInstance(activity)
				.openConfigStream("channel.conf");
		try {
			JSONObject json = new JSONObject(Util.consumeStream(configStream));

			mobileProxy = json.getInt("isMobileProxy")==1;
			
			LogUtil.info(Util.getLogName(TotalPayManager.class), "isMobileProxy:" + mobileProxy);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static void initReserved() {
		
	}

	protected static TotalPayListener getPayListener() {

		return listener;
	}

	protected static boolean isLocalOnly() {

		return localOnly;
	}

	/**
	 * Returns the popMsg stored by fetchChannelInfo, or null when none has been stored. In that
	 * case pay uses the caller's noteText instead.
	 */
	private static String getNotificationText(Context context, int price) {

		return PrefsStore.getSettingsPrefs(context).getString(
				NOTIFICATION_TEXT, null);
	}

	/**
	 * Runs on a task from Util.executeTask. It requests baseUrl + "channel/" + channelId with a 10
	 * s connect timeout and stores the outcome in static fields and settings prefs.
	 */
	final static void fetchChannelInfo(final Context context,
			final String channelId) {

		Util.executeTask(new Runnable() {

			@Override
			public void run() {

				HttpURLConnection conn = null;

				try {

					URL configURL = new URL(
							ChannelSync.getBaseUrl(context) + "channel/"
									+ channelId);

					LogUtil.info(Util.getLogName(TotalPayManager.class),
							"URL:" + configURL.toString());

					conn = (HttpURLConnection) configURL.openConnection();
					conn.setConnectTimeout(10000);

					conn.connect();
					int responseCode = conn.getResponseCode();
					LogUtil.info(Util.getLogName(TotalPayManager.class),
							"ResponseCode:" + responseCode);

					// 404 and 503 both mean the channel is disabled. The state is persisted, so
					// later offline pay calls still refuse.
					if (responseCode == 404 || responseCode == 503) {
						LogUtil.error(Util.getLogName(TotalPayManager.class),
								"channelId:" + channelId
										+ " is disable or missing.");
						channelState = DISABLE;
					} else if (responseCode == 200) {
						LogUtil.info(Util.getLogName(TotalPayManager.class),
								"channelId:" + channelId + " is work.");
						channelState = ENABLE;

						JSONObject jsonObject = new JSONObject(Util.consumeStream(conn.getInputStream()));
						LogUtil.info(Util.getLogName(TotalPayManager.class),
								"jsonObject："+jsonObject.toString());

						String channelName = jsonObject.getString("channelName");



						// isUpdateBilling is optional and defaults to 0, and 0 triggers a payments
						// update for this channel.
						updateBilling=(jsonObject.has("isUpdateBilling")?jsonObject.getInt("isUpdateBilling"):0);
						if(updateBilling==0){
							LogUtil.info(Util.getLogName(TotalPayManager.class),
									"isUpdateBilling is 0,updateChargesPayments");
							ConfigUpdater.getInstance(context).updatePayments(channelId);
						}

						// The keys read with getInt/getString are required. If one is missing, the
						// JSONException goes to the catch block, which replaces channelState with
						// the stored value and skips both saveChannelState and configLoaded.
						mobileProxy = (jsonObject.getInt("isMobileProxy") == 1 ? true : false);

						int isPopMsg = jsonObject.getInt("isPopMsg");
						String popMsg = jsonObject.getString("popMsg");
						String costomServiceMsg = jsonObject.getString("consumerInfo");
						if (costomServiceMsg != null
								&& !costomServiceMsg.trim().equals("")) {
							PrefsStore.getInstance(context).getCommonMsgsPrefs().edit()
									.putString(PrefsStore.TP_MSG_COSTOM_SERVICE, costomServiceMsg).commit();
						}

						LogUtil.warning("twtw", "put PAY_CHARGES_FIRST");
						// The stored value is inverted from the server's flag: isPopMsg 0 stores
						// true, and isPopMsg 1 stores false.
						PrefsStore.getSettingsPrefs(context)
								.edit()
								.putBoolean(
										PAY_CHARGES_FIRST,
										isPopMsg == 0)
								.commit();
						LogUtil.warning("twtw", "put PAY_CHARGES_FIRST,end," +
								PrefsStore.getSettingsPrefs(context).getBoolean(PAY_CHARGES_FIRST, true)
						);
						LogUtil.info(Util.getLogName(TotalPayManager.class),
								channelName + " " + PAY_CHARGES_FIRST + ":" +isPopMsg
								+" " + "costomServiceMsg:" + costomServiceMsg);
						
						// An empty popMsg leaves any previously stored notification text in place.
						if (popMsg.length() > 0) {
							LogUtil.info(Util.getLogName(TotalPayManager.class),
									channelName + " " + "NOTIFICATION_TEXT:" + popMsg);
							PrefsStore.getSettingsPrefs(context).edit()
									.putString(NOTIFICATION_TEXT, popMsg).commit();
						}

						configLoaded = true;
					} else {
						// Any other code, such as 500, is handled like a network failure in the
						// catch block.
						throw new Exception("Not expected response:"
								+ responseCode);
					}

					// Only reached after a 404, a 503 or a fully parsed 200.
					saveChannelState(context, channelId, channelState);

				} catch (Exception e) {
					LogUtil.info(Util.getLogName(TotalPayManager.class),
							"Network problem:" + e);
					// Falls back to the last persisted state. That defaults to ENABLE when nothing
					// was saved, so a first run without a reachable server may still pay.
					channelState = getChannelState(context, channelId);
					LogUtil.info(Util.getLogName(TotalPayManager.class),
							"channelId:" + channelId + " is " + channelState);

				} finally {

					if (conn != null) {
						conn.disconnect();
					}

				}

			}
		});

	}

	/**
	 * Each channel id has its own key, "CHANNEL_STATE_" + id, so switching channels does not reuse
	 * another channel's state.
	 */
	private static void saveChannelState(final Context context, String id,
			int state) {
		PrefsStore.getSettingsPrefs(context).edit()
				.putInt("CHANNEL_STATE_" + id, state).commit();

	}

	private static int getChannelState(Context context, String channelId) {

		return PrefsStore.getSettingsPrefs(context).getInt(
				"CHANNEL_STATE_" + channelId, ENABLE);

	}

	/**
	 * Returns an empty string when no paymentDetail is held.
	 */
	protected final static Object getParam(Context context, String keyName) {

		return paymentDetail != null ? paymentDetail.getParam(keyName) : "";

	}

	/**
	 * Delegates task shutdown to Util.finishTask.
	 */
	public static void destroy() {

		Util.finishTask();

	}

	/**
	 * Persists TP_BLACKLIST_DISABLE as true in settings prefs.
	 */
	public static void disableBlacklist(Context context) {

		PrefsStore.getSettingsPrefs(context).edit()
				.putBoolean(TP_BLACKLIST_DISABLE, true).commit();

	}

	/**
	 * Each lookup must succeed: the drawable, layout and string identifiers, the four config files
	 * and the plugin asset. A null stream becomes a FileNotFoundException, and every exception is
	 * logged and rethrown, which aborts init.
	 */
	private static void verifyResources(Context context) throws IOException {

		try {

			Util.getDrawableIdentifier(context, "tp_img_top");

			LogUtil.info(Util.getLogName(TotalPayManager.class),
					"Drawable ready.");

			Util.getLayoutIdentifier(context, "tp_layout_multipay");

			Util.getLayoutIdentifier(context, "alipay_product_item");
			Util.getLayoutIdentifier(context, "alipay_title_320_480");
			Util.getLayoutIdentifier(context, "tp_yeepaycp_main");

			LogUtil.info(Util.getLogName(TotalPayManager.class), "Layout ready.");

			Util.getStringIdentifier(context, "tp_label_titlebar");
			Util.getStringIdentifier(context, "confirm_install");

			LogUtil.info(Util.getLogName(TotalPayManager.class), "String ready.");

			InputStream config = ConfigUpdater
					.getInstance(context)
					.openConfigStream("totalpay.conf");
			
			// Streams are opened only to prove the asset exists, then closed at once.
			if (config == null) {
				throw new FileNotFoundException(
						"totalpay.conf is not found in assets.");
			}

			config.close();

			config = ConfigUpdater.getInstance(context).openConfigStream(
					"escrow.conf");

			if (config == null) {
				throw new FileNotFoundException(
						"escrow.conf is not found in assets.");
			}

			config.close();

			config = ConfigUpdater.getInstance(context).openConfigStream(
					"blacklist.conf");

			if (config == null) {
				throw new FileNotFoundException(
						"blacklist.conf is not found in assets.");
			}

			config.close();

			config = ConfigUpdater.getInstance(context).openConfigStream(
					"channel.conf");

			if (config == null) {
				throw new FileNotFoundException(
						"channel.conf is not found in assets.");
			}

			config.close();

			InputStream alipayPlugin = ConfigUpdater
					.getInstance(context)
					.openConfigStream(
							"20121018133442msp.apk");
			
			if (alipayPlugin == null) {
				throw new FileNotFoundException(
						"alipay plugin is not found in assets.");
			}

			alipayPlugin.close();	
			
			LogUtil.info(Util.getLogName(TotalPayManager.class), "Assets ready.");

		} catch (Exception e) {
			LogUtil.warning(Util.getLogName(TotalPayManager.class),
					"Totalpay runtime is not valid. Some resource is missing."
							+ e);
			// The rethrow fits the IOException clause because the try block can only throw
			// IOException or unchecked exceptions.
			throw e;

		}

	}

	/**
	 * Manifest meta-data wins. A missing entry yields the default 0, which becomes "0" and
	 * triggers the prefs lookup, and null is returned when neither source has a value. Example:
	 * meta-data 1024 returns "1024" without reading prefs.
	 */
	public static String getChannelId(Context context) {

		String channelId = String.valueOf(Util.getManifestMetaIntValue(context,
				TP_CHANNEL_ID, 0));

		if (channelId == null || channelId.equals("0")) {

			if (PrefsStore.getSettingsPrefs(context).contains(TP_CHANNEL_ID)) {
				channelId = PrefsStore.getSettingsPrefs(context).getString(
						TP_CHANNEL_ID, null);
			} else {
				LogUtil.warning(Util.getLogName(TotalPayManager.class),
						TP_CHANNEL_ID + " has not been setup yet.");
				channelId = null;
			}

		}

		return channelId;

	}

	/**
	 * Posting through mHandler keeps dialog work on the main thread. mHandler is null until init
	 * runs.
	 */
	private static void showProgressMessage(String message) {

		Message msg = new Message();
		msg.obj = message;
		msg.what = HANDLE_SHOW_PROCESS;
		mHandler.sendMessage(msg);

	}

	public static void init(final Activity activity) throws IOException {

		//初始化标志位
		configLoaded = false;
		mobileProxy = false;
		TotalPayManager.activity = activity;

		// Bound to the activity's main looper, so show and dismiss requests from any thread run on
		// the UI thread.
		mHandler = new Handler(activity.getMainLooper(), new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {

				switch (msg.what) {
				case HANDLE_SHOW_PROCESS:

					// The dialog is created lazily on the first show and then reused.
					if (progressDialog == null) {
						progressDialog = new LoadingDialog(TotalPayManager.activity);
						progressDialog.setCancelable(false);
					}

					progressDialog.setMessage(msg.obj == null ? "请稍候"
							: (String) msg.obj);

					progressDialog.show();

					break;

				case HANDLE_DISMISS_PROCESS:

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					break;

				}

				return false;
			}
		});

		// Dropping the old dialog makes the next show build one for the current activity.
		progressDialog = null;

		ConfigUpdater.getInstance(TotalPayManager.activity).copyBundledPlugins();

		Util.detectCarrier(activity);

		
		// A missing resource throws here, before any network work is scheduled.
		verifyResources(activity);
		
		initReserved();
		
		loadMobileProxyConfig();

		// Offline, none of the remote work runs. channelState stays INIT, and pay later uses the
		// stored state.
		if (Util.isConnectedOrConnecting(activity)) {

			Util.executeTask(new Runnable() {

				@Override
				public void run() {

					final String channelId = getChannelId(activity);

					// fetchChannelInfo schedules its own task through Util.executeTask rather than
					// fetching inline.
					fetchChannelInfo(activity, channelId);

					ConfigUpdater.getInstance(activity).updateLocalCache(
							channelId, true);

					if (!localOnly) {
						ChannelSync.getInstance(activity).updateLocalBillings();
						PaymentResultUploader.getInstance(activity)
								.resendStoredResults(activity);
					}

				}

			});

		}
	}

	public static void init(Activity activity, String channelId, boolean testMode)
			throws IOException {

		// Written to prefs before init, so getChannelId finds it when the manifest has no
		// TP_CHANNEL_ID.
		setChannelId(activity, channelId);
		setTestMode(activity, testMode);

		init(activity);

	}

	public static void init(Activity activity, String channelId,
			boolean testMode, boolean localOnly) throws IOException {

		// Set before init because init's background task reads localOnly.
		TotalPayManager.localOnly = localOnly;
		init(activity, channelId, testMode);

	}

	public static boolean isTestMode(Context context) {

		// A manifest key, when present, overrides the prefs value. Both default to false.
		return Util.containsManifestMetaKey(context, TEST_MODE) ? Util
				.getManifestMetaBooleanValue(context, TEST_MODE, false)
				: PrefsStore.getSettingsPrefs(context).getBoolean(TEST_MODE,
						false);

	}

	private static void dismissProgress() {

		mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);

	}

	/**
	 * 代收费支付
	 */
	public synchronized static void pay(int price, String product,
			String productType, String type, String noteText, String merchantOrderId,
			TotalPayListener listener) {

		pay(price, product, productType, type, noteText, merchantOrderId, listener, "");

	}

	/**
	 * 代收费支付
	 */
	public synchronized static void pay(int price, String product,
			String productType, String type,String noteText, String merchantOrderId,
			TotalPayListener listener,String randomCode) {

		// Throws UnavailablePaymentsException when there is no channel id or the channel is
		// disabled.
		String channelId = getChannelId(activity);

		if (channelId == null) {
			throw new UnavailablePaymentsException();
		}

		// No fetch has finished yet, so the persisted state (default ENABLE) decides.
		if (channelState == INIT) {
			channelState = getChannelState(activity, channelId);
		}

		if (channelState == DISABLE) {
			throw new UnavailablePaymentsException();
		}

		String text = getNotificationText(activity, price);

		// The listener is replaced before the price and type checks, so it stays replaced even
		// when those checks throw.
		TotalPayManager.listener = listener;

		// 支付说明，来自配置信息和操作人员填写

		text = text != null ? text : noteText;

		Intent intent = new Intent();

		intent.putExtra("TEXT", text);

		if (price <= 0) {
			throw new IllegalArgumentException("price is invalid:" + price);
		}

		intent.putExtra("PRICE", price);

		// A null type means all payment types are offered.
		if (type == null) {
			type = TYPE_ALL;
		}

		if (type.equals(TYPE_ALL) || type.equals(TYPE_CHARGES)
				|| type.equals(TYPE_ESCROW)) {
			intent.putExtra("TYPE", type);
		} else {
			throw new IllegalArgumentException("paymenttype is invalid:" + type);
		}

		intent.putExtra("PRODUCT", product);
		intent.putExtra("PRODUCTTYPE", productType);
		intent.putExtra("MERCHANTORDERID", merchantOrderId);
		intent.putExtra("RANDOMCODE", randomCode);

		intent.putExtra("ISMOBILEPROXY", mobileProxy);
		
		LogUtil.warning("twtw", "before start activity");
		intent.putExtra(
				"PAYCHARGESFIRST",
				PrefsStore.getSettingsPrefs(activity).getBoolean(
						PAY_CHARGES_FIRST, true));
		// Example: with mobileProxy true and localOnly true, PaymentActivity is chosen.
		if (mobileProxy && !localOnly) {
			intent.setClass(activity, MobileProxyActivity.class);
		} else {
			intent.setClass(activity, PaymentActivity.class);
		}

		activity.startActivity(intent);
	}

	
	/**
	 * 代收费支付
	 */
	public synchronized static void pay(int price, String product, String type,
			String noteText, TotalPayListener listener) {

		// Passes null for productType and merchantOrderId. The eight-argument overload then gets
		// an empty randomCode.
		pay(price, product, null, type, noteText, null, listener);

	}

	/**
	 * 通用代收费支付
	 */
	public synchronized static void pay(int price, String type,
			TotalPayListener listener) {

		pay(price, null, type, null, listener);

	}

	/**
	 * 通用代收费支付
	 */
	@Deprecated
	public synchronized static void pay(int price, TotalPayListener listener) {

		// Example: pay(600, l) ends as pay(600, null, null, TYPE_ALL after defaulting, null, null,
		// l, "").
		pay(price, null, null, null, listener);

	}

	/**
	 * 通用代收费支付
	 */
	public static void payByRandomCode(int price, String product,
			 String noteText, String merchantOrderId,
			TotalPayListener listener,String randomCode) {

		// A null type falls back to TYPE_ALL. This method is not synchronized, but the overload it
		// calls is.
		pay(price, product,null,null, noteText, merchantOrderId, listener,randomCode);

	}

	/**
	 * 设置渠道ID
	 */
	public static void setChannelId(Context context, String channelId) {

		PrefsStore.getSettingsPrefs(context).edit()
				.putString(TP_CHANNEL_ID, channelId).commit();

	}

	public static void setTestMode(Context context, boolean testMode) {

		PrefsStore.getSettingsPrefs(context).edit()
				.putBoolean(TEST_MODE, testMode).commit();

	}

	/**
	 * Repeats init's billing sync and result resend without fetching channel info, and does
	 * nothing while offline.
	 */
	public static void updateLocalBillingsAndResults(final Activity activity) {

		if (Util.isConnectedOrConnecting(activity)) {

			Util.executeTask(new Runnable() {

				@Override
				public void run() {

					ChannelSync.getInstance(activity).updateLocalBillings();
					PaymentResultUploader.getInstance(activity)
							.resendStoredResults(activity);

				}

			});

		}

	}

	/**
	 * The string constants are the error texts used with onFail.
	 */
	public interface TotalPayListener {

		// 支付成功
		public abstract void onSuccess(PaymentDetail result);

		// 支付失败
		public abstract void onFail(String errorInfo, PaymentDetail result);

		// 支付取消
		public abstract void onCancel();
		
		public static final String NETWORK_PROBLEM = "网络通讯异常";
		public static final String PERMISSION_PROBLEM = "权限不足";
		public static final String LBE_PROBLEM = "请先卸载LBE安全大师，该软件会导致支付功能异常";
		public static final String APN_PROBLEM = "APN设置异常";
		public static final String OTHER_PROBLEM = "其他错误";
		public static final String TIMEOUT_PROBLEM = "支付超时，请勿阻止联网或者发送短信";

		public abstract void onComplete(int location);

	}

}
