/*
 * Thrown by pay when no channel id exists or the channel is disabled.
 */
package me.gall.totalpay.android;

public class UnavailablePaymentsException extends IllegalStateException {
	private static final long serialVersionUID = 1L;
}
