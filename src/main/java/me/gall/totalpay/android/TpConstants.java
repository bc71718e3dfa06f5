package me.gall.totalpay.android;

/**
 * Holds fixed values shared across the package: log file names and buffer limit, log and debug
 * switches, a default support message, and the version string reportChargesResult sends.
 */
public class TpConstants {
	
	public static final String LOG_DIR = "Totalpay";

	public static final String LOG_FILE = "TPLogcat0.log";

	public static final String  LOG_FILE_BACKUP = "TPLogcat1.log"; 

	public static final boolean LOG_ENABLE = false;

	public static final int LOG_BUFFER_SIZE_MAX = 800000;

	public static final boolean LOCAL_DEBUG = false;
	
	public static final String TP_DEFAULT_COSTOM_SERVICE_MSG_STRING ="如您对本次结果产生疑问，或支付后未正常获得功能，请致电：010-12345678-000";
	
	public static final String VERSION = "2.0.0";
	
}
