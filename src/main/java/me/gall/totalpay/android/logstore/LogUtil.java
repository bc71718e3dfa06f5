/*
 * Five logging levels with empty bodies, so every call returns without recording anything.
 */
package me.gall.totalpay.android.logstore;

public class LogUtil{
	
	static public void verbose(String tag, String msg) {
	}

	static public void debug(String tag, String msg) {
	}

	static public void info(String tag, String msg) {
	}

	static public void warning(String tag, String msg) {
	}
	
	static public void error(String tag, String msg) {
	}

}
