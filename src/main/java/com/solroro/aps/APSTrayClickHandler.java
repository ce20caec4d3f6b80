/*
 * Told of a tray click: onLaunchedApp when the click started the app, onFocusedApp when it brought
 * an existing activity to the front.
 */
package com.solroro.aps;

public interface APSTrayClickHandler {
	public void onLaunchedApp(String payload);
	public void onFocusedApp(String payload);
}
