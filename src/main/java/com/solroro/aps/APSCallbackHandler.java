/*
 * Receives a push payload as the raw string the push carried.
 */
package com.solroro.aps;

public interface APSCallbackHandler {
	public void onCallback(String payload);
}
