/*
 * Holds process-wide push settings in one lazily created instance. setContext must be called
 * before props() is used, because props() builds a preferences-backed APSProperties from that
 * context. The boolean getters read flags keyed by the PROPERTY_ constants, each with its own
 * default. The base URL and the grouped-notification message are runtime values with fallbacks: a
 * fixed endpoint for the URL, and string resources that take precedence over the set message.
 */
package com.solroro.aps;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;

class Settings
{
	/**
	 * The JVM initializes this holder class only on the first getInstance call, and class
	 * initialization is thread-safe, so exactly one Settings is built without explicit locking.
	 */
	private static class InstanceHolder {
		private static final Settings INSTANCE = new Settings();
    }
	
	static final String APS_PREFERENCES_NAME = "aps.preferences";
	
	static final String PROPERTY_SHOW_TRAY_NOTIFICATION = "Push.showTrayNotification";
	static final String PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED = "Push.showTrayNotificationsWhenFocused";
	static final String PROPERTY_SHOW_APP_ON_TRAY_CLICK = "Push.showAppOnTrayClick";
	static final String PROPERTY_TRAY_LAUNCHED_APP = "Push.trayLaunched";
	static final String PROPERTY_TRAY_FOCUSED_APP = "Push.trayFocused";
	static final String PROPERTY_TRAY_PAYLOAD = "Push.trayPayload";
	static final String PROPERTY_FOCUS_APP_ON_PUSH = "Push.focusAppOnPush";
	static final String PROPERTY_SINGLE_CALLBACK = "Push.singleCallback";
	static final String PROPERTY_PAYLOADS = "Push.payloads";
	
	public boolean debug = false;
	public String appKey = null;
	public String pushType = "gcm";
	
	private APSProperties properties;
	private String groupedNotificationMessage;
	private URL baseURL;
	private Context ctx;
	
	public final static Settings getInstance()
	{
		return InstanceHolder.INSTANCE;
	}
	
	private Settings()
	{
	}
	
	public void setContext(Context ctx)
	{
		this.ctx = ctx;
	}
	
	public APSProperties props()
	{
		// Throws until setContext has run. The APSProperties is then created once and cached, so a
		// later setContext call does not change which context it uses.
		if (ctx == null) throw new RuntimeException("Application context not provided");
		
		if (properties == null) {
			properties = new APSProperties(ctx, APS_PREFERENCES_NAME, false);
		}
		return properties;
	}

	/**
	 * Both tray-click and tray-notification default to true when unset, while focused-tray,
	 * focus-on-push and single-callback default to false.
	 */
	public boolean showAppOnTrayClick()
	{
		return props().getBool(PROPERTY_SHOW_APP_ON_TRAY_CLICK, true);
	}
	
	public boolean showTrayNotification() {
		return props().getBool(PROPERTY_SHOW_TRAY_NOTIFICATION, true);
	}

	public boolean showTrayNotificationsWhenFocused() {
		return props().getBool(PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, false);
	}
	
	public boolean focusAppOnPush() {
		return props().getBool(PROPERTY_FOCUS_APP_ON_PUSH, false);
	}
	
	public boolean useSingleCallback() {
		return props().getBool(PROPERTY_SINGLE_CALLBACK, false);
	}

	public URL getBaseURL()
	{
		if (baseURL != null) return baseURL;
		// This local shadows the field, so the fallback URL is rebuilt on every call and never
		// stored. If construction fails, null is returned.
		URL baseURL = null;
		try {
			baseURL = new URL("https://api.cloud.solroro.com/v1");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return baseURL;
	}
	
	public void setBaseURL(URL baseURL) {
		this.baseURL = baseURL;
	}

	public void setGroupedNotificationMessage(String message) {
		this.groupedNotificationMessage = message;
	}
	
	// A string resource aps_grouped_notification_message (or acs_grouped_notification_message), if defined, overrides the message set at runtime
	public String getGroupedNotificationMessage() {
		// The aps_ resource is checked first, then acs_. Only when both are null does the value
		// from setGroupedNotificationMessage apply, and that value may itself be null.
		String message = CCPushService.getInstance().getResourceString(ctx, "aps_grouped_notification_message");
		if (message == null) {
			message = CCPushService.getInstance().getResourceString(ctx, "acs_grouped_notification_message");
		}
		return (message == null) ? groupedNotificationMessage : message;
	}
}
