/*
 * Receives the outcome of a device-token request: the token, or an error message from the push
 * cloud or GCM, such as INVALID_SENDER.
 */
package com.solroro.aps;

public interface APSRetrieveDeviceTokenHandler {
	public void onSuccess(String deviceToken);
	public void onError(String message);
}
