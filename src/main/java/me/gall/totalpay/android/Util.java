package me.gall.totalpay.android;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers of the SDK: resources looked up by name (the SDK ships no R class), network and
 * device state, manifest meta-data, digests, streams and the background task runner.
 */
public final class Util {

	/** One worker, so tasks run in the order they are queued (a download before its check). */
	private static ExecutorService executor;
	private static int carrier = TotalPayManager.CARRIER_UNKNOWN;

	private Util() {
	}

	public static String getLogName(Class<?> cls) {
		return "TotalPay-" + cls.getSimpleName();
	}

	/** The id of a resource of the given type and name; FileNotFoundException when it is absent. */
	private static int getIdentifier(Context context, String name, String type)
			throws FileNotFoundException {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		if (id == 0) {
			throw new FileNotFoundException(type + "/" + name + " is not found.");
		}
		return id;
	}

	public static int getDrawableIdentifier(Context context, String name) throws FileNotFoundException {
		return getIdentifier(context, name, "drawable");
	}

	public static int getLayoutIdentifier(Context context, String name) throws FileNotFoundException {
		return getIdentifier(context, name, "layout");
	}

	public static int getStringIdentifier(Context context, String name) throws FileNotFoundException {
		return getIdentifier(context, name, "string");
	}

	public static int getStyleIdentifer(Context context, String name) throws FileNotFoundException {
		return getIdentifier(context, name, "style");
	}

	/** 0 when there is no such id, as findViewById expects. */
	public static int getViewIdentifier(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static View inflateView(Context context, String layoutName) throws FileNotFoundException {
		return LayoutInflater.from(context).inflate(getLayoutIdentifier(context, layoutName), null);
	}

	public static View findViewByName(Context context, View container, String idName)
			throws FileNotFoundException {
		return container.findViewById(getIdentifier(context, idName, "id"));
	}

	public static synchronized void executeTask(Runnable task) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(task);
	}

	/** Stops the runner; the next task starts a new one. */
	public static synchronized void finishTask() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
	}

	public static boolean isConnectedOrConnecting(Context context) {
		NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnectedOrConnecting();
	}

	/** Whether the TotalPay server answers at all, not only whether a network is up. */
	public static boolean testConnection(Context context) {
		if (!isConnectedOrConnecting(context)) {
			return false;
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(ChannelSync.getBaseUrl(context)).openConnection();
			conn.setConnectTimeout(10000);
			conn.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Whether this app is in the foreground or visible (not only woken for a broadcast). */
	public static boolean isAppRunning() {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
	}

	/** Reads the stream to its end as UTF-8 text and closes it; a config that is absent is null. */
	public static String consumeStream(InputStream in) throws IOException {
		if (in == null) {
			throw new FileNotFoundException("No stream to read.");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}

	public static String getDeviceUniqueID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getMD5Msg(String msg) {
		return getMD5Msg(ByteBuffer.wrap(msg.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getMD5Msg(ByteBuffer buffer) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(buffer);
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** Sets the carrier from the SIM's MCC+MNC (460 = China). */
	public static void detectCarrier(Context context) {
		String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.getSimOperator();
		if (operator == null) {
			operator = "";
		}
		switch (operator) {
		case "46000": case "46002": case "46004": case "46007": case "46008":
			carrier = TotalPayManager.CARRIER_CMCC;
			break;
		case "46001": case "46006": case "46009":
			carrier = TotalPayManager.CARRIER_UNICOM;
			break;
		case "46003": case "46005": case "46011":
			carrier = TotalPayManager.CARRIER_TELECOM;
			break;
		default:
			carrier = TotalPayManager.CARRIER_UNKNOWN;
		}
	}

	public static int getCurrentCarrier() {
		return carrier;
	}

	public static String getBillingPluginsDir(Context context) {
		return context.getDir("plugins", Context.MODE_PRIVATE).getAbsolutePath();
	}

	/** The application's meta-data from the manifest, empty when it has none. */
	private static Bundle getManifestMeta(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return meta != null ? meta : Bundle.EMPTY;
		} catch (PackageManager.NameNotFoundException e) {
			return Bundle.EMPTY;
		}
	}

	public static boolean containsManifestMetaKey(Context context, String key) {
		return getManifestMeta(context).containsKey(key);
	}

	public static int getManifestMetaIntValue(Context context, String key, int defaultValue) {
		return getManifestMeta(context).getInt(key, defaultValue);
	}

	public static boolean getManifestMetaBooleanValue(Context context, String key, boolean defaultValue) {
		return getManifestMeta(context).getBoolean(key, defaultValue);
	}

	/** Prices are in fen; the text is in yuan, e.g. 150 gives "1.5". */
	public static String convertPriceIntoString(int price) {
		return BigDecimal.valueOf(price, 2).stripTrailingZeros().toPlainString();
	}
}
