/*
 * Reacts to connectivity and Wi-Fi broadcasts while the app is not running by syncing pending data
 * in the background. If a connection test passes, it refreshes channel info and the local config
 * cache, then uploads billing results and resends stored payment results, in that order.
 */
package me.gall.totalpay.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import me.gall.totalpay.android.logstore.LogUtil;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
	protected static final String SUPPLICANT_CONNECTION_CHANGE = WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION;
	protected static final String WIFI_STATE_CHANGED = WifiManager.WIFI_STATE_CHANGED_ACTION;
	protected static final String CONNECTIVITY_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing happens while Util.isAppRunning reports true, and only the three listed actions
		// start any work.
		if (Util.isAppRunning()) {
			LogUtil.debug(Util.getLogName(getClass()),
					"App is running.");
		} else {

			String action = intent.getAction();
			if (action.equals(CONNECTIVITY_CHANGE)
					|| action.equals(WIFI_STATE_CHANGED)
					|| action.equals(SUPPLICANT_CONNECTION_CHANGE)) {
				try {
					// The connection test and the uploads run on a new thread, away from
					// onReceive's main thread; the catch below covers only starting that thread,
					// not failures inside run.
					new Thread() {
						@Override
						public void run() {
							if (Util.testConnection(context)) {

								String channelId = TotalPayManager
										.getChannelId(context);

								TotalPayManager.fetchChannelInfo(context,channelId);
								ConfigUpdater configUpdater = ConfigUpdater
										.getInstance(context);
								configUpdater.updateLocalCache(channelId, false);
								
								LogUtil.debug(
										Util.getLogName(getClass()),
										"Update local cache complete.");
								ChannelSync.getInstance(context)
										.uploadBillingResults();
								LogUtil.debug(
										Util.getLogName(getClass()),
										"Upload billing result complete.");
								PaymentResultUploader.getInstance(context)
										.resendStoredResults(context);
								LogUtil.debug(
										Util.getLogName(getClass()),
										"Upload charges result complete.");
							} else {
								LogUtil.debug(
										Util.getLogName(getClass()),
										"None available connection.");
								return;
							}
						}

					}.start();

				} catch (Exception e) {
					LogUtil.debug(
							Util.getLogName(getClass()),
							"Stop update when error." + e);
				}
			}
		}
	}
}
