/*
 * Holds process-wide static push configuration: server address parts, the debug and secure flags,
 * app key, push type, and tray-behavior flags read from a shared properties store. Every tray
 * getter goes through props(), which lazily builds that store from the context given to
 * setContext, so setContext must come first. getFullURL assembles the API address from the secure
 * flag and base URL unless a full URL was set explicitly.
 */
package com.solroro.cloudpush;

import android.content.Context;

import com.solroro.aps.APSProperties;
import com.solroro.aps.CCPushService;

public class Settings {

	private static String baseURL;
	private static String apiURL;
	private static Context ctx;
	private static String groupedNotificationMessage;
	public static final String APS_PREFERENCES_NAME = "aps.preferences";

	/**
	 * Keys into the APSProperties store; the getters below read five of them, each with its own
	 * fallback value.
	 */
	public static final String
		PROPERTY_SHOW_TRAY_NOTIFICATION = "Push.showTrayNotification",
		PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED = "Push.showTrayNotificationsWhenFocused",
		PROPERTY_SHOW_APP_ON_TRAY_CLICK = "Push.showAppOnTrayClick",
		PROPERTY_TRAY_LAUNCHED_APP = "Push.trayLaunched",
		PROPERTY_TRAY_FOCUSED_APP = "Push.trayFocused",
		PROPERTY_FOCUS_APP_ON_PUSH = "Push.focusAppOnPush",
		PROPERTY_SINGLE_CALLBACK = "Push.singleCallback",
		PROPERTY_PAYLOADS = "Push.payloads";
	
	public static boolean debug = false;
	public static String appKey = null;
	/**
	 * Chooses the scheme in getFullURL: true gives "https", false gives "http".
	 */
	public static boolean secure = true;
	public static String pushType = "gcm";

	private static APSProperties properties;

	public static void setContext(Context ctx) {
		Settings.ctx = ctx;
	}

	/**
	 * Built once from whatever context was set at the first call, so setContext must run before
	 * that; a later setContext does not rebuild it.
	 */
	public static APSProperties props() {
		if (properties == null) {
			properties = new APSProperties(ctx, Settings.APS_PREFERENCES_NAME, false);
		}
		return Settings.properties;
	}
	
	// Cloud Push settings that determine the tray behavior.

	public static boolean showAppOnTrayClick() {
		// Passes true as the fallback, as showTrayNotification does; the other three tray getters
		// fall back to false.
		return props().getBool(Settings.PROPERTY_SHOW_APP_ON_TRAY_CLICK, true);
	}
	
	public static boolean showTrayNotification() {
		return props().getBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATION, true);
	}
	
	public static boolean showTrayNotificationsWhenFocused() {
		return props().getBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, false);
	}
	
	public static boolean focusAppOnPush() {
		return props().getBool(Settings.PROPERTY_FOCUS_APP_ON_PUSH, false);
	}
	
	public static boolean useSingleCallback() {
		return props().getBool(Settings.PROPERTY_SINGLE_CALLBACK, false);
	}

	public static String getBaseURL() {
		if (baseURL != null) {
			return baseURL;
		}
		return "api.cloud.solroro.com/v1";
	}

	public static void setBaseURL(String url) {
		baseURL = url;
	}

	public static void setFullURL(String url) {
		apiURL = url;
	}

	public static String getFullURL() {
		if (apiURL != null) {
			return apiURL;
		}
		return getHTTPProtocol() + "://" + getBaseURL() + "/";
	}
	
	private static String getHTTPProtocol(){
		return Settings.secure ? "https": "http";
	}

	public static void setGroupedNotificationMessage(String msg){
		Settings.groupedNotificationMessage = msg;
	}
	
	/**
	 * The ctx parameter hides the static field, and the local variable hides the static message,
	 * so the return names Settings explicitly.
	 */
	public static String getGroupedNotificationMessage(Context ctx){
		String groupedNotificationMessage = CCPushService.getInstance().getResourceString(ctx, "aps_grouped_notification_message");
		
		if(groupedNotificationMessage == null){
			groupedNotificationMessage = CCPushService.getInstance().getResourceString(ctx, "acs_grouped_notification_message");
		}
		// Lookup order is the "aps_" resource, then the "acs_" resource, then the value from
		// setGroupedNotificationMessage; the result is null if none exists.
		return groupedNotificationMessage == null ? Settings.groupedNotificationMessage : groupedNotificationMessage;
	}
}
