/*
 * Holds the SharedPreferences file names and hands out the matching preference objects. The
 * Context is stored statically. create always builds a new instance, and getInstance reuses the
 * existing one but still replaces the stored Context. Building an instance seeds the
 * common-messages file with a default customer-service message if none is stored. The static
 * getters take a Context per call, and the instance getters use the stored one. Most getters go
 * through the application context; getCommonMsgsPrefs and the constructor use the stored Context
 * directly.
 */
package me.gall.totalpay.android.logstore;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
	private static PrefsStore instance;
	/**
	 * Shared by all callers and overwritten on every create or getInstance call. It must be
	 * assigned before the constructor runs, since the constructor reads it; both factory methods
	 * do so first.
	 */
	private static Context mContext;

	public static final String TOTALPAY_RESULTS = "TP_RESULTS";
	public static final String TOTALPAY_RESULTS_EXTRA = "TOTALPAY_RESULTS_EXTRA";
	
	public static final String TP_SETTING = "TP_SETTING";
	
	public static final String TP_SHARED_PREFS_COMMON_MSGS = "TP_COMMON_MSGS";
	
	/**
	 * Private, so this file is reachable only through getBillingsPrefs.
	 */
	private static final String TP_BILLINGS = "TP_BILLINGS";
	
	public static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";
	public static final String TP_BILLING_MODULES = "TP_BILLING_MODULES";
	public static final String TP_MMSMS_INIT = "TP_MMSMS_INIT";
	
	public static final String TP_MSG_COSTOM_SERVICE = "tp_msg_costom_service";

	/**
	 * Always replaces the instance, so the default-message seeding runs again.
	 */
	public static PrefsStore create(Context ctx, boolean isLite){
		mContext = ctx;
		instance = new PrefsStore();
		return instance;
	}
	
	/**
	 * The Context is replaced even when an instance already exists, so instance getters use the
	 * latest caller's Context.
	 */
	public static PrefsStore getInstance(Context ctx){
		mContext = ctx;
		if(instance == null) instance = new PrefsStore();
		return instance;
	}
	
	private PrefsStore(){
		/*for costom service*/
		SharedPreferences commonMsgsPrefs = mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE);
		String costomServiceMsg = commonMsgsPrefs.getString(TP_MSG_COSTOM_SERVICE, "");
		// A missing key and a stored empty string are both treated as unset; commit writes the
		// default synchronously.
		if(costomServiceMsg.equals("")){
			costomServiceMsg = "如您对本次结果产生疑问，或支付后未正常获得功能，请致电：010-55501234-100";
			commonMsgsPrefs.edit().putString(TP_MSG_COSTOM_SERVICE, costomServiceMsg).commit();
		}
	}

	public static SharedPreferences getSettingsPrefs(Context context){
		return context.getApplicationContext().getSharedPreferences(TP_SETTING, Context.MODE_PRIVATE);
	}
	
	public static SharedPreferences getMmsSmsInitPrefs(Context context){
		return context.getApplicationContext().getSharedPreferences(TP_MMSMS_INIT, Context.MODE_PRIVATE);
	}

	public SharedPreferences getCommonMsgsPrefs(){
		return mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE);
	}
	public SharedPreferences getBillingsPrefs(){
		return mContext.getApplicationContext().getSharedPreferences(TP_BILLINGS, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getResultsPrefs(){
		return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getResultsExtraPrefs(){
		return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS_EXTRA, Context.MODE_PRIVATE);
	}
	
	public SharedPreferences getPaymentRecordPrefs(){
		return mContext.getApplicationContext().getSharedPreferences(TP_PAYMENT_RECORD, Context.MODE_PRIVATE);
	}
}
