/*
 * Keeps the device's push state in the preferences file named by Settings.APS_PREFERENCES_NAME and
 * gets a GCM token in two steps. First, getGCMSenderIdAsync fetches the sender id for an app key
 * from the push cloud on a worker thread and hands it to a GCMCallback on the main thread. Then
 * registerGCM starts GCM's REGISTER service and keeps the callback until PushBroadcastReceiver
 * passes the REGISTRATION answer to onRegistration, which stores the token and completes the
 * callback. The stored token stays until clearStatus removes it together with the unread count.
 */
package com.solroro.aps;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device side of push: the push type, the device token and the unread count kept in
 * SharedPreferences, the GCM sender id fetched from the push cloud, and GCM registration.
 */
public class CCPushService {

	/**
	 * GcmStub accepts a request only when it has both this action and this package.
	 */
	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String GCM_PACKAGE = "com.google.android.gsf";

	private static final String PROPERTY_PUSH_TYPE = "Push.pushType";
	private static final String PROPERTY_DEVICE_TOKEN = "Push.deviceToken";
	private static final String PROPERTY_UNREAD_COUNT = "Push.unreadNotificationMessageCount";

	/**
	 * The holder class is loaded on the first getInstance call, so the one instance is created
	 * lazily, and the JVM's class initialisation makes that creation thread-safe.
	 */
	private static class InstanceHolder {
		private static final CCPushService INSTANCE = new CCPushService();
	}

	public final static CCPushService getInstance() {
		return InstanceHolder.INSTANCE;
	}

	/** The callback of the registration that waits for GCM's REGISTRATION broadcast. */
	private GCMCallback registrationCallback;

	private CCPushService() {
	}

	private SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(Settings.APS_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	Integer increaseUnreadNotificationMessageCount(Context ctx) {
		// A missing count reads as 0, so the first call returns 1; for example, a stored 2 becomes
		// 3 and is returned.
		int count = prefs(ctx).getInt(PROPERTY_UNREAD_COUNT, 0) + 1;
		prefs(ctx).edit().putInt(PROPERTY_UNREAD_COUNT, count).commit();
		return count;
	}

	void resetUnreadNotificationMessageCount(Context ctx) {
		// Removing the key has the same effect as storing 0, because every read defaults to 0.
		prefs(ctx).edit().remove(PROPERTY_UNREAD_COUNT).commit();
	}

	/** The app's string resource of that name, or null where the app has none. */
	public String getResourceString(Context ctx, String name) {
		int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
		// getIdentifier returns 0 when the app has no string resource of that name.
		return id == 0 ? null : ctx.getString(id);
	}

	PushType getPushType(Context ctx) {
		// When nothing is stored, this falls back to GCM; valueOf would throw on a stored name
		// that PushType lacks.
		return PushType.valueOf(prefs(ctx).getString(PROPERTY_PUSH_TYPE, PushType.GCM.name()));
	}

	void setPushType(Context ctx, PushType pushType) {
		prefs(ctx).edit().putString(PROPERTY_PUSH_TYPE, pushType.name()).commit();
	}

	String getDeviceTokenLocally(Context ctx) {
		return prefs(ctx).getString(PROPERTY_DEVICE_TOKEN, null);
	}

	void clearStatus(Context ctx) throws PushServiceException, IOException {
		// Only the token and the count are removed; the push type stays.
		prefs(ctx).edit().remove(PROPERTY_DEVICE_TOKEN).remove(PROPERTY_UNREAD_COUNT).commit();
	}

	/**
	 * Asks the push cloud for the app's GCM sender id off the main thread; the callback runs on the
	 * main thread with the id, or with the server's error message or the I/O error.
	 */
	void getGCMSenderIdAsync(Context ctx, String appKey, final GCMCallback callback) throws PushServiceException {
		final URL url;
		try {
			// The app key is URL-encoded, so a key containing & or spaces stays one query value. A
			// malformed base URL or an encoding failure is an IOException, and it is thrown here
			// as a PushServiceException before any thread starts.
			url = new URL(Settings.getInstance().getBaseURL() + "/gcm_sender_id?app_key=" + URLEncoder.encode(appKey, "UTF-8"));
		} catch (IOException e) {
			throw new PushServiceException("Invalid push cloud URL: " + e.getMessage());
		}
		// The Handler is bound to the main looper rather than the caller's, so the callback always
		// runs on the main thread.
		final Handler mainThread = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				String senderId = null;
				Throwable failure = null;
				try {
					senderId = requestSenderId(url);
				} catch (Exception e) {
					failure = e;
				}
				// These are copied into final locals because the inner Runnable can capture only
				// final variables.
				final String receivedId = senderId;
				final Throwable error = failure;
				mainThread.post(new Runnable() {
					public void run() {
						if (error == null) {
							callback.onReceived(receivedId);
						} else {
							callback.onFailed(error);
						}
					}
				});
			}
		}).start();
	}

	private String requestSenderId(URL url) throws IOException, JSONException, PushServiceException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			// Any status below 400 counts as success. Otherwise the error body's "error" member
			// becomes the message; for example, a 404 with {"error":"Unknown app key: unknown"}
			// gives "Unknown app key: unknown", and the HTTP reason phrase is used when the member
			// is absent.
			boolean ok = connection.getResponseCode() < 400;
			JSONObject answer = new JSONObject(read(ok ? connection.getInputStream() : connection.getErrorStream()));
			if (!ok) {
				throw new PushServiceException(answer.optString("error", connection.getResponseMessage()));
			}
			// getString throws when sender_id is missing. An empty id is returned as it is, and
			// GCM then answers it with an error, as DeviceTokenTest's no-sender key shows.
			return answer.getString("sender_id");
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks, decodes the bytes as UTF-8, and closes the
	 * stream even when reading fails.
	 */
	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * GCM's registration request: GCM answers with a REGISTRATION broadcast, which
	 * PushBroadcastReceiver hands to onRegistration.
	 */
	void registerGCM(Context ctx, String senderId, String appKey, GCMCallback callback) {
		// Only one registration can wait at a time: a second call before GCM answers replaces this
		// callback, so the first one is never called.
		registrationCallback = callback;
		Intent register = new Intent(ACTION_REGISTER);
		register.setPackage(GCM_PACKAGE);
		// This PendingIntent identifies the requesting app to GCM; GcmStub reads its creator
		// package to address the REGISTRATION answer.
		register.putExtra("app", PendingIntent.getBroadcast(ctx, 0, new Intent(), 0));
		register.putExtra("sender", senderId);
		ctx.startService(register);
	}

	void onRegistration(Context ctx, Intent intent) {
		// The callback is taken and cleared first, so a later REGISTRATION broadcast with no
		// pending request only stores its token.
		GCMCallback callback = registrationCallback;
		registrationCallback = null;
		String error = intent.getStringExtra("error");
		// An error answer leaves any stored token as it is.
		if (error != null) {
			if (callback != null) callback.onFailed(new PushServiceException(error));
			return;
		}
		String token = intent.getStringExtra("registration_id");
		// The token is stored before the callback runs, so getDeviceTokenLocally already returns
		// it inside onReceived.
		prefs(ctx).edit().putString(PROPERTY_DEVICE_TOKEN, token).commit();
		if (callback != null) callback.onReceived(token);
	}
}
