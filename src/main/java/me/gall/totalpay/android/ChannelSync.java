package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import me.gall.totalpay.android.logstore.LogUtil;
import me.gall.totalpay.android.logstore.PrefsStore;

/**
 * Where the TotalPay server is, and the channel's billings kept in step with it: the billing points
 * (the charges config) come down, the billing results waiting in TP_BILLINGS go up.
 */
public final class ChannelSync {

	/** The server's root URL, ending in "/"; by default this machine. */
	static final String SERVER_PROPERTY = "totalpay.server";
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8090/";

	private static ChannelSync instance;
	private Context context;

	private ChannelSync(Context context) {
		this.context = context;
	}

	public static ChannelSync getInstance(Context context) {
		if (instance == null) {
			instance = new ChannelSync(context);
		}
		instance.context = context;
		return instance;
	}

	/** The mobile-proxy server. */
	public static String getServerUrl(Context context) {
		return System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
	}

	/** The REST API: channels, config files and results. */
	public static String getBaseUrl(Context context) {
		return getServerUrl(context) + "api/";
	}

	/** Downloads the channel's billing points (totalpay.conf) when the server has newer ones. */
	public void updateLocalBillings() {
		String channelId = TotalPayManager.getChannelId(context);
		if (channelId != null) {
			ConfigUpdater.getInstance(context).updatePayments(channelId);
		}
	}

	/**
	 * Posts each billing result kept in TP_BILLINGS (timestamp to result JSON) to the server and
	 * drops the ones it takes (201); the others wait for the next sync.
	 */
	public void uploadBillingResults() {
		SharedPreferences billings = PrefsStore.getInstance(context).getBillingsPrefs();
		for (Map.Entry<String, ?> entry : billings.getAll().entrySet()) {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(getBaseUrl(context) + "result").openConnection();
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Timestamp", entry.getKey());
				conn.setRequestProperty("Content-Type", "application/json");
				conn.setDoOutput(true);
				OutputStream out = conn.getOutputStream();
				out.write(String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8));
				out.close();
				if (conn.getResponseCode() == 201) {
					billings.edit().remove(entry.getKey()).commit();
				}
			} catch (IOException e) {
				LogUtil.info(Util.getLogName(ChannelSync.class), "Network problem:" + e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
}
