/*
 * Keeps the app's server-provided configuration files current on the device and reads them back.
 * updateLocalCache drives a refresh of the channel, billing-plugin list, escrow and blacklist
 * files, limited by a per-day counter in the settings preferences. Each file is fetched by a
 * FileDownloader, which writes it to app-private storage (or to an absolute path for plugin jars)
 * and records a per-file timestamp in the same preferences; later requests send that timestamp
 * back as the since parameter. openConfigStream prefers the downloaded copy and falls back to the
 * bundled asset of the same name. Plugin jars are checked against the MD5 values in the downloaded
 * plugin list and fetched again when missing or different.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import me.gall.totalpay.android.logstore.LogUtil;
import me.gall.totalpay.android.logstore.PrefsStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigUpdater {
	static final String TP_LAST_UPDATE_TIMESTAMP = "TP_LAST_UPDATE_TIMESTAMP";
	static final String CHANNEL_CONF_FILE = "channel.conf";
	static final String SMS_BLACKLIST_FILE = "blacklist.conf";
	static final String ESCROW_CONF_FILE = "escrow.conf";
	static final String CHARGES_CONF_FILE = "totalpay.conf";
	static final String BILLING_PLUGINS_FILE = "billing-plugins.conf";
	/**
	 * Single shared instance; getInstance overwrites its context on every call, so later downloads
	 * and preference reads use whichever context was passed most recently.
	 */
	private static ConfigUpdater instance;
	private Context context;

	private ConfigUpdater(Context _context) {
		context = _context;
	}

	public static ConfigUpdater getInstance(Context _context) {
		if (instance == null) {
			instance = new ConfigUpdater(_context);
		}
		instance.context = _context;
		return instance;
	}

	/**
	 * An empty or null cid returns before the counter is read, so nothing is fetched or counted;
	 * force bypasses only the daily limit, not this check.
	 */
	public void updateLocalCache(String cid,boolean force) {
		LogUtil.info(Util.getLogName(ConfigUpdater.class), "updateLocalCache");
		if (cid == null || cid.length() <= 0) {
			return;
		}
		SharedPreferences preferences = PrefsStore.getSettingsPrefs(context);
		int updateTimes = preferences.getInt(getTodayKey(), 0);
		// The counter starts at 0, so runs are allowed at counts 0, 1 and 2; on the fourth call of
		// a day it reads 3, 3 > 2 holds, and the call returns unless force is set.
		if (updateTimes > 2&&!force) {
			LogUtil.info(Util.getLogName(getClass()), getTodayKey()
					+ " already update " + updateTimes + " times.");
			return;
		}
		updateChannelConf();
		updateBillingPluginsInfo ();
		updateEscrow(cid);
		updateBlacklist(cid);
		
		// The count is raised once the four requests are issued, without looking at their outcome,
		// so failed downloads still use up one of the day's runs.
		updateTimes++;
		preferences.edit().putInt(getTodayKey(), updateTimes).commit();
	}
	
	/**
	 * Builds the daily counter key from year and day of year without padding, e.g. day 45 gives a
	 * key ending in "-45"; a new day yields a new key, so the count restarts at 0.
	 */
	private String getTodayKey() {
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		return year + "-" + day;
	}

	private void updateBlacklist(String cid) {
		// Returns 0 when the blacklist has never been downloaded, so the first request asks for
		// everything since 0.
		long timestamp = getLastUpdateTimestamp(SMS_BLACKLIST_FILE);
		String url = ChannelSync.getBaseUrl(context) + "blacklist?since="
				+ timestamp+"&cid="+cid;
		downloadFile(url, SMS_BLACKLIST_FILE, false);
	}

	private void updateEscrow(String cid) {
		// Unlike the blacklist and payments requests, the escrow request sends no since value, so
		// it is fetched in full on each run.
		String url = ChannelSync.getBaseUrl(context) + "escrow/" + cid + "?carrier="+Util.getCurrentCarrier();
		downloadFile(url, ESCROW_CONF_FILE, false);
	}

	/**
	 * 下载支付信息配置
	 */
	public void updatePayments(String cid) {
		// The since value comes from the timestamp FileDownloader saved under the same
		// CHARGES_CONF_FILE name after the last successful download.
		String url = ChannelSync.getBaseUrl(context) + "payments/" + cid
				+ "/@all?uid=" + Util.getDeviceUniqueID(context) + "&since="
				+ getLastUpdateTimestamp(CHARGES_CONF_FILE);

		downloadFile(url, CHARGES_CONF_FILE, false);
	}
	
	/***
	 * 更新表地计费插件信息，包括计费类型,对应的下载地址，计费插件文件的MD5等
	 * 注意：由于插件更新之后文件会变动所以文件名不变但是新版插件MD5会变动
	 */
	public void updateBillingPluginsInfo (){
		LogUtil.info(Util.getLogName(ConfigUpdater.class), "updateBillingPluginsInfo");
		String url = ChannelSync.getBaseUrl(context) + "carrier/" + Util.getCurrentCarrier()+"/billingType-plugins";
		downloadFile(url, BILLING_PLUGINS_FILE, false);
		// Reads whatever plugin list is on disk or in assets; it does not wait for the download
		// started on the line above.
		verifyBillingPlugins ();
	}
	
	
	/**
	 * 校验所有的插件文件，确保表地缓存的文件是更新至最新的 ,如果文件MD5不同则重新下载
	 */
	private void verifyBillingPlugins (){
		LogUtil.info(Util.getLogName(ConfigUpdater.class), "checkAndUpdateBillingPlugins");
		Util.executeTask(new Runnable(){

			@Override
			public void run() {
				InputStream inputStream = ConfigUpdater.getInstance(ConfigUpdater.this.context).openConfigStream(ConfigUpdater.BILLING_PLUGINS_FILE);
				// If reading the stream fails, the "[]" default leaves an empty array and no
				// plugin is checked.
				String content = "[]";
				try {
					content = Util.consumeStream(inputStream);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					JSONArray jsonArray = new JSONArray(content);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject object = jsonArray.getJSONObject(i);
						String billingType = object.getString("billingType");
						String expectedMd5 = object.getString("fileMD5");
						LogUtil.info(Util.getLogName(ConfigUpdater.class),billingType+" fileMD5："+expectedMd5);
						String downloadFileUrl = object.getString("downloadFileUrl");
						// Each plugin is kept as <billingType>.jar in the plugins directory, so
						// the MD5 check and the download target the same file.
						String fileName = Util.getBillingPluginsDir(context)+File.separator+billingType+".jar";
						File file = new File(fileName);
						if(file.exists()){ 
							// The whole jar is mapped read-only so Util.getMD5Msg can hash it in
							// one pass.
							MappedByteBuffer byteBuffer = new FileInputStream(file).getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
							String fileMD5 = Util.getMD5Msg(byteBuffer);
							LogUtil.info(Util.getLogName(ConfigUpdater.class),billingType+" getMD5Msg："+fileMD5);
							// A null digest is treated like a mismatch, so an unreadable hash also
							// triggers a fresh download.
							if(fileMD5==null||!fileMD5.equals(expectedMd5)){
								LogUtil.info(Util.getLogName(ConfigUpdater.class),fileName+" md5 check faild,download newest file");
								startDownload(downloadFileUrl, fileName, false , true);
							}
						}else{
							// absolutePath is true here, so FileDownloader writes to fileName as
							// given and stores its timestamp under that full path.
							startDownload(downloadFileUrl, fileName, false , true);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				 
			}});
	}
	
	private void updateChannelConf() {
		String url = ChannelSync.getBaseUrl(context) + "channel/"
				+ TotalPayManager.getChannelId(context);
		downloadFile(url, CHANNEL_CONF_FILE, false);
	}

	public void saveUpdateTimestamp(String configFile, long timestamp) {
		SharedPreferences.Editor editor = PrefsStore.getSettingsPrefs(context)
				.edit();
		editor.putLong(configFile + "_" + TP_LAST_UPDATE_TIMESTAMP, timestamp);
		editor.commit();
	}

	public void downloadFile(String url, String config, boolean noDelay) {
		startDownload(url, config, noDelay, false);
	}

	/**
	 * Performs one GET and, on success, replaces the target file and saves its timestamp; every
	 * failure is logged and swallowed, leaving the old file in place.
	 */
	private class FileDownloader extends Thread {
		private Context context;
		private String url;
		private String filename;
		private boolean absolutePath;

		public FileDownloader(Context _context, String _url, String _filename, boolean _absolutePath) {
			context = _context;
			url = _url;
			filename = _filename;
			absolutePath = _absolutePath;
		}

		public void run() {
			HttpURLConnection conn = null;
			try {
				URL file = new URL(url);
				LogUtil.info(Util.getLogName(getClass()), "FILE:"+file.toString());
				conn = (HttpURLConnection) file.openConnection();
				conn.setDoInput(true);
				conn.setConnectTimeout(10000);
				conn.setRequestMethod("GET");
				conn.connect();
				int responseCode = conn.getResponseCode();
				LogUtil.info(Util.getLogName(getClass()), "ResponseCode:"+responseCode);
				// 304 means the server has nothing newer for the since value, so the file and its
				// timestamp stay as they are.
				if (responseCode == 304) {
					LogUtil.info(Util.getLogName(getClass()), "Nothing to update.");
				} else if (responseCode == 200) {
					LogUtil.info(Util.getLogName(getClass()), "Ready to update.");
					FileOutputStream fo = null ;
					if(absolutePath){
						fo = new FileOutputStream(new File(filename));
					}else{
						// MODE_PRIVATE replaces any existing file of that name in the app's files
						// directory, where openConfigStream looks first.
						fo = context.openFileOutput(filename, Context.MODE_PRIVATE);
					}
					Util.copy(conn.getInputStream(), fo);
					fo.close();
					long timestamp = System.currentTimeMillis();
					
					// The timestamp is stored under filename, so relative config names match
					// getLastUpdateTimestamp(configName), while plugin jars use their full path as
					// key.
					saveUpdateTimestamp(filename, timestamp);
					LogUtil.info(Util.getLogName(getClass()), "Update complete at "+timestamp);
				} else {
					// Any code other than 200 or 304 is turned into an exception so the catch
					// below logs it like a network failure.
					throw new Exception("responseCode:" + responseCode);
				}
			} catch (Exception e) {
				LogUtil.info(Util.getLogName(getClass()), "Network problem:" + e + ". Will try it next time.");
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	/**
	 * With noDelay the downloader's run() executes on the calling thread and blocks it; otherwise
	 * it is handed to Util.executeTask.
	 */
	public void startDownload(String url, String config, boolean noDelay , final boolean absolutePath) {
		FileDownloader fileDownloader = new FileDownloader(context, url,config , absolutePath);
		if (noDelay) {
			fileDownloader.run();
		} else {
			Util.executeTask(fileDownloader);
		}
	}

	/***
	 * 读取配置文件，不存在时读取assets中的默认文件
	 */
	public InputStream openConfigStream(String configName) {
		// Returns null when neither the downloaded file nor the asset exists; callers get the raw
		// stream and are responsible for closing it.
		InputStream fileInputStream = null;
		try {
			fileInputStream = context.openFileInput(configName);
		} catch (Exception e) {
			LogUtil.info(Util.getLogName(getClass()), "Updated " + configName
					+ " not found. Try default one." + e);
			try {
				fileInputStream = context.getAssets().open(configName);
			} catch (IOException e1) {
				LogUtil.info(Util.getLogName(getClass()), "Offline "
						+ configName + " not found in assets. " + e1);
			}
		}
		return fileInputStream;
	}

	/**
	 * Returns 0 when no download of that file has succeeded yet.
	 */
	public long getLastUpdateTimestamp(String configFile) {
		SharedPreferences prefs = PrefsStore.getSettingsPrefs(context);
		long timestamp = prefs.getLong(configFile + "_"
				+ TP_LAST_UPDATE_TIMESTAMP, 0);
		return timestamp;
	}

	/**
	 * Seeds the plugins directory from assets/plugins, copying only files not already present, so
	 * jars fetched later by verifyBillingPlugins are never overwritten by the bundled ones.
	 */
	public void copyBundledPlugins() {
		LogUtil.info(Util.getLogName(ConfigUpdater.class), "copyExistBillingPlugins");
		try { 
			String[] files = context.getAssets().list("plugins");
			for (String fileName : files) {
				LogUtil.info(Util.getLogName(ConfigUpdater.class), "Find plugin:"+fileName);
			
				File file = new File(Util.getBillingPluginsDir(context)+File.separator+fileName);
				if(!file.exists()){
					LogUtil.info(Util.getLogName(ConfigUpdater.class), "Not exists,copy plugin:"+fileName);
					FileOutputStream out = new FileOutputStream(file);
					InputStream in = context.getAssets().open("plugins/"+fileName);
					byte[] b = new byte[1024];
					int len =  0; 
					// Copies in 1024-byte chunks until read returns -1 at end of stream.
					while((len = in.read(b))>0){
						out.write(b, 0, len);
					}
					in.close();
					out.close();
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	
}
