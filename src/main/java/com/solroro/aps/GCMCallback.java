/*
 * The internal result of the sender-id request and of GCM registration: onReceived with the value,
 * or onFailed with the cause.
 */
package com.solroro.aps;

interface GCMCallback {
	public void onReceived(String value);
	public void onFailed(Throwable ex);
}
