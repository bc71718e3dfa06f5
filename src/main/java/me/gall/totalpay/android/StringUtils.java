/*
 * Reports whether a string is null or only whitespace.
 */
package me.gall.totalpay.android;

public class StringUtils {

	public static boolean isEmpty(String name) {
		if(name == null || name.trim().length() <=0)
			return true;
		return false;
	}
}
