/*
 * Records the outcome of charge payments and delivers it to the server. reportChargesResult builds
 * a JSON result, and uploadChargesPaymentResult first stores it in the results preferences under
 * its timestamp, then posts it with a sign header. A 201 reply either marks the stored entry as
 * notified (result "4") or deletes it, while any other outcome leaves it for resendStoredResults.
 * A second store of "extra" results is posted by postResultToServer to a test- or production-mode
 * endpoint and cleared on 200 or 500. Non-repeatable payments are remembered in the payment record
 * preferences so isPaymentDone can report them.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import me.gall.totalpay.android.logstore.LogUtil;
import me.gall.totalpay.android.logstore.PrefsStore;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentResultUploader {
	private static PaymentResultUploader instance;
	private Context context;

	private PaymentResultUploader(Context _context) {
		context = _context;
	}
	
	/**
	 * Chooses the endpoint for extra results only; charge results go to the base URL from
	 * ChannelSync instead.
	 */
	private String getUploadUrl(boolean isTestMode){
		if(isTestMode)
			return "http://www.baidu.com/log-app/sendLog";
		else
			return "http://uniview.wostore.cn/log-app/sendLog";
	}

	/**
	 * Single shared instance; each call replaces its context with the one passed in.
	 */
	public static PaymentResultUploader getInstance(Context _context) {
		if (instance == null) {
			instance = new PaymentResultUploader(_context);
		}
		instance.context = _context;
		return instance;
	}

	/**
	 * Stores the extra result under its timestamp as a string key, which resendStoredResults
	 * parses back to a long before calling postResultToServer.
	 */
	public void saveExtraRemainResult(long timeStamp, String resultData) {
		PrefsStore prefsStore = PrefsStore.getInstance(context);
		prefsStore.getResultsExtraPrefs().edit().putString(String.valueOf(timeStamp), resultData).commit();
	}

	/**
	 * A null resultData is ignored; the edit is synchronized on the results preferences object so
	 * concurrent saves of the same timestamp key do not interleave.
	 */
	public void saveRemainResult(final Context context, final long timeStamp, final String resultData) {
		try {
			if (resultData != null) {
				PrefsStore prefsStore = PrefsStore.getInstance(context);
				synchronized (prefsStore.getResultsPrefs()) {
					SharedPreferences.Editor editor = prefsStore.getResultsPrefs().edit();
					if(prefsStore.getResultsPrefs().contains(String.valueOf(timeStamp))) 
						editor.remove(String.valueOf(timeStamp));
					editor.putString(String.valueOf(timeStamp), resultData);
					editor.commit();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void reportChargesResult(String result, PaymentDetail pd, JSONObject paymentRes, String errorMessage) {
		// Only mode 0 is handled; any other mode logs an error and returns without marking or
		// uploading anything.
		if (pd.getMode() != 0) {
			LogUtil.error(Util.getLogName(getClass()), "Not a charges transaction.");
			return;
		}
		// Non-repeatable payments are marked done before the upload starts, so the record is kept
		// even if the upload fails.
		if (!pd.isRepeatable()) {
			String type = pd.getId();
			markPaymentDone(type);
			LogUtil.info(Util.getLogName(getClass()), "Success transaction complete.");
		}

		long chargingTimeStamp = System.currentTimeMillis();
		JSONObject stats;
		try {
			stats = new JSONObject();
			stats.put("cid", TotalPayManager.getChannelId(context));
			stats.put("tpFid", pd.getId());
			stats.put("tpCarrier", String.valueOf(pd.getCarrier()));
			stats.put("tpType", pd.getType());
			stats.put("tpPrice", String.valueOf(pd.getPrice()));
			// An errorMessage, when given, replaces the payment's remark in the report.
			stats.put("tpRemark", errorMessage==null?pd.getRemark():errorMessage);
			stats.put("uid", Util.getDeviceUniqueID(context));
			stats.put("result", result);
			String keywords = pd.getParam("TP_keyword");
			if (keywords != null && keywords.length() > 0) {
				stats.put("keywords", keywords);
			}
			// Any JSON failure here, such as paymentRes lacking orderid, lands in the catch below
			// before anything is stored or sent.
			stats.put("orderid", paymentRes.get("orderid"));
			stats.put("version",TpConstants.VERSION);
			uploadChargesPaymentResult(chargingTimeStamp, stats.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when no stored result uses this timestamp as key.
	 */
	public boolean isRemainResultAbsent(long timeStamp) {
		PrefsStore prefsStore = PrefsStore.getInstance(context);
		if (prefsStore.getResultsPrefs().contains(String.valueOf(timeStamp))) {
			return false;
		}
		return true;
	}

	public boolean isPaymentDone(String type) {
		return PrefsStore.getInstance(context).getPaymentRecordPrefs().getBoolean(type, false);
	}
	
	/**
	 * True only for a non-repeatable payment whose id is already marked done; repeatable payments
	 * always yield false.
	 */
	public boolean shouldRecordPayment(PaymentDetail paymentDetail) {
		return !paymentDetail.isRepeatable() && this.isPaymentDone(paymentDetail.getId());
	}

	/**
	 * Called after a 201 reply: does nothing unless the entry is still stored, then keeps a "0"
	 * result rewritten as "4" or deletes any other result.
	 */
	public void resendRemainResult(long timeStamp, String resultData) {
		PrefsStore prefsStore = PrefsStore.getInstance(context);
		if (prefsStore.getResultsPrefs().contains(String.valueOf(timeStamp))) {
			try {
				LogUtil.info(Util.getLogName(getClass()),"uploadPaymentResultSuccess,This is a remain result. Time to deal with it.");
				JSONObject result = new JSONObject(resultData);
				if (result.getString("result").equals("0")) { 
					
					if(result.has("id")){
						
						LogUtil.info(Util.getLogName(getClass()),"SMS_RESULT_SEND_SUCCESS,id is :"+result.getString("id"));
					
					}
					// Rewriting to "4" keeps the entry but makes uploadChargesPaymentResult skip
					// it on later resends.
					result.put("result", "4"); // Has been notified successful.
					prefsStore.getResultsPrefs().edit().putString(String.valueOf(timeStamp), result.toString()).commit();
				} else {
					LogUtil.info(Util.getLogName(getClass()),"remove it.");
					prefsStore.getResultsPrefs().edit().remove(String.valueOf(timeStamp)).commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void markPaymentDone(String type) {
		PrefsStore.getInstance(context).getPaymentRecordPrefs().edit().putBoolean(type, true).commit();
	}

	public void removeExtraRemainResult(long timeStamp, String resultData) {
		PrefsStore prefsStore = PrefsStore.getInstance(context);
		if (prefsStore.getResultsExtraPrefs().contains(String.valueOf(timeStamp))) {
			LogUtil.info(Util.getLogName(getClass()),"This is an extra remain result. Time to remove it." + resultData);
			prefsStore.getResultsExtraPrefs().edit().remove(String.valueOf(timeStamp)).commit();
		}
	}

	/**
	 * Results already at "4" are skipped, "3" results without an id may wait briefly, and
	 * everything else is saved and then posted on a background task.
	 */
	public void uploadChargesPaymentResult(long timeStamp, String resultData) {
		LogUtil.info(Util.getLogName(getClass()), "uploadChargesPaymentResult." + resultData);
		try {
			JSONObject result = new JSONObject(resultData);
			String resultCode = result.getString("result");
			String id = null;
			if(result.has("id"))
				id = result.getString("id"); 
			if (resultCode.equals("4")) {
				LogUtil.info(Util.getLogName(getClass()), "Skipped because has been notified once." + resultData);
				return;
			}
			int wait = 3000; 
			// Wait up to three seconds for a pending result to receive its id.
			while (resultCode.equals("3") && (id == null || id.equals("")) && wait > 0) {
				try {
					Thread.sleep(1000);
					wait =wait-1000;
					LogUtil.info(Util.getLogName(getClass()), "shangxing result not back,wait...");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Each pass rereads the stored entry to see whether another writer has added an
				// id; with wait starting at 3000 and dropping by 1000, at most three passes run.
				SharedPreferences preferences = PrefsStore.create(context, true).getResultsPrefs();
				String refreshedData = preferences.getString(String.valueOf(timeStamp), null);
				// If the entry has been removed meanwhile, waiting stops and the upload goes
				// ahead.
				if (refreshedData == null) {
					LogUtil.warning(Util.getLogName(getClass()), "Something maybe wrong!!");
					break;
				}
				result = new JSONObject(refreshedData);
				LogUtil.info(Util.getLogName(getClass()), "refresh content:"+ refreshedData);
				resultCode = result.getString("result");
				id = null;
				if(result.has("id"))
					id = result.getString("id"); 
				if (resultCode.equals("4")) {
					LogUtil.info(Util.getLogName(getClass()), "Skipped because has been notified once." + result);
					return;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Saving before posting means a failed or interrupted post leaves the entry for
		// resendStoredResults to retry.
		LogUtil.info(Util.getLogName(getClass()), "Save first." + timeStamp);
		saveRemainResult(context, timeStamp, resultData);
		final String content = resultData;
		final long finalTimeStamp =  timeStamp;
		Util.executeTask(new Thread() {
			public void run() {
				// The sign is the MD5 of tpPrice, uid, version and result joined with no
				// separator, e.g. "200", "u1", "2.0.0", "0" hash "200u12.0.00"; if any field is
				// missing, sign stays empty.
				String sign = "";
				try {
					JSONObject json = new JSONObject(content);
					String tpPrice = json.getString("tpPrice");
					String uid = json.getString("uid");
					String version = json.getString("version");
					String result = json.getString("result");
					sign = Util.getMD5Msg(tpPrice + uid + version + result);
					LogUtil.info(Util.getLogName(PaymentResultUploader.class),
							"sign:" + sign);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				HttpURLConnection conn = null;
				try {
					// With no network the post is abandoned through the catch, leaving the stored
					// entry in place.
					if (!Util.isConnectedOrConnecting(context)) {
						throw new Exception("Network disable now.");
					}
					URL url = new URL(ChannelSync.getBaseUrl(context)+"result"); 
					LogUtil.info(Util.getLogName(getClass()), "NOTIFY:"+url.toString());
					
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Timestamp",String.valueOf(finalTimeStamp)); 
					conn.setRequestProperty("sign", sign);
					conn.setRequestProperty("Content-Type",
							"application/json");
					conn.setDoInput(true);
					conn.setDoOutput(true);

					OutputStream out = conn.getOutputStream();
					out.write(content.getBytes("utf-8"));
					out.flush();
					out.close();

					conn.connect();

					int responseCode = conn.getResponseCode();
					LogUtil.info(Util.getLogName(PaymentResultUploader.class),"ResponseCode:" + responseCode);
					if (responseCode == 201) {
						LogUtil.info(Util.getLogName(PaymentResultUploader.class), "Result is uploaded.");
						try {
							JSONObject remainResultJson = new JSONObject(content); 
							if (remainResultJson.getString("result").equals("0")) {
								String resultId = Util.consumeStream(conn.getInputStream());
								LogUtil.info(Util.getLogName(PaymentResultUploader.class),"resultId:"+resultId);
								// For a "0" result the response body is the server's id; an empty
								// body or "1" stores nothing new, so the entry stays at "0" and is
								// posted again on the next resend.
								if (resultId != null	&& !resultId.trim().equals("") && !resultId.trim().equals("1")) {
									// A non-numeric body makes parseInt throw, which the outer
									// catch logs as a network problem.
									remainResultJson.put("id", Integer.parseInt(resultId));
									resendRemainResult(finalTimeStamp, remainResultJson.toString());
								}
							} else {
								resendRemainResult(finalTimeStamp, content);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						// Any reply other than 201 leaves the stored entry untouched for the next
						// launch.
						LogUtil.error(Util.getLogName(PaymentResultUploader.class), "Upload fail. Will try it next launch.");
					}
				} catch (Exception e) {
					LogUtil.info(Util.getLogName(PaymentResultUploader.class), "Network problem:" + e + ". Will try it next launch.");
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	/**
	 * Replays every stored charge result through uploadChargesPaymentResult and every extra result
	 * through postResultToServer; keys must be numeric timestamps, since Long.parseLong runs on
	 * each.
	 */
	public void resendStoredResults(Context context) {
		Map<String, String> remainResults = getRemainResults();
		for (Map.Entry<String, String> entry : remainResults.entrySet()) {
			LogUtil.info(Util.getLogName(getClass()), "Find a remain result. " + entry.getKey() + ".Try to upload again."+ entry.getValue());
			uploadChargesPaymentResult(Long.parseLong(entry.getKey()), entry.getValue());
		}
		Map<String, String> extraRemainResults = getExtraRemainResults();
		for (Map.Entry<String, String> entry : extraRemainResults.entrySet()) {
			LogUtil.info(Util.getLogName(getClass()), "Find an extra remain result. Try to upload again."+ entry.getValue());
			postResultToServer(Long.parseLong(entry.getKey()), entry.getValue());
		}
	}
	
	/**
	 * Posts one extra result on a background task; the stored entry is removed on 200 or 500 and
	 * kept for a later resend on any other code or exception.
	 */
	public void postResultToServer(final long timeStamp, final String resultData) {
		Util.executeTask(new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(getUploadUrl(TotalPayManager.isTestMode(context)));
					LogUtil.info(Util.getLogName(getClass()), "POST:"+url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.addRequestProperty("content-type", "application/json;charset=utf-8");
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					LogUtil.info(Util.getLogName(getClass()), "DATA:"+resultData);
					OutputStream out = conn.getOutputStream();
					out.write(resultData.getBytes("UTF-8"));
					conn.connect();
					int responseCode = conn.getResponseCode();
					LogUtil.info(Util.getLogName(getClass()), "RESPONSE:"+responseCode);
					if (responseCode == 200) { 
						removeExtraRemainResult(timeStamp, resultData);
						LogUtil.info(Util.getLogName(getClass()), "Woow, send complete.");
					} else if (responseCode == 500) {
						removeExtraRemainResult(timeStamp, resultData);
						LogUtil.info(Util.getLogName(getClass()), "Woow, send error but always complete.");
					} else {
						throw new Exception("ResponseCode:" + responseCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtil.info(Util.getLogName(getClass()), "Woow, send error." + e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			};
		});

	}

	/**
	 * The cast holds only if every value in the results store is a String, as the save methods
	 * write.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getRemainResults() {
		return (Map<String, String>) PrefsStore.getInstance(context).getResultsPrefs().getAll();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getExtraRemainResults() {
		return (Map<String, String>) PrefsStore.getInstance(context).getResultsExtraPrefs().getAll();
	}

}
