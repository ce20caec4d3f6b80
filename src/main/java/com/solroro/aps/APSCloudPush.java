/*
 * Routes incoming push payloads through a single shared instance. Each payload is stored (as a
 * persisted list, or as one pending value in single-callback mode), can bring the app forward, can
 * be posted as a tray notification, and is handed to the registered callback handler once the app
 * counts as active. The host sets pluggable handler interfaces that replace the default activity
 * lookup, foreground test, icon lookup, sound folder and app-launch steps. onResume and onPause
 * track the current activity through a weak reference and a background flag, and onResume delivers
 * pending work. enable must run before clearStatus or retrieveDeviceToken, which reject calls
 * until then; device-token retrieval chains an asynchronous sender-id lookup into a registration
 * call.
 */
package com.solroro.aps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in fields of the one instance from getInstance, and most persisted options
 * live in Settings, so every caller sees the same configuration.
 */
public class APSCloudPush {

	private final static String TAG = "APSCloudPush";

	/**
	 * When set, getActivity uses this instead of the weak reference stored by onResume.
	 */
	protected interface APSGetActivityHandler {
		public Activity getActivity();
	}

	/**
	 * When set, its answer alone decides whether callbacks and tray clicks run now; otherwise the
	 * code requires a known activity and a non-background state.
	 */
	protected interface APSIsInstantiatedHandler {
		public boolean isInstantiated();
	}

	/**
	 * Stored by setFocusIntentHandler and handed out by getFocusIntentHandler.
	 */
	protected interface APSFocusIntentHandler {
		public void onReceive(Context context, Intent intent);
	}

	/**
	 * When set, showApp calls only this and skips its own launch-intent logic.
	 */
	protected interface APSShowAppHandler {
		public void onShowApp(Context context, String payload);
	}

	/**
	 * When set, each isBackground call overwrites the background field with this answer.
	 */
	protected interface APSIsBackgroundHandler {
		public boolean isBackground();
	}

	/**
	 * Maps an icon name from the payload to a resource id; a result of 0 is treated as not found
	 * and keeps the default icon.
	 */
	protected interface APSIconHandler {
		public int getIconID(String iconName);
	}

	/**
	 * The returned folder is concatenated directly with the sound file name, so it needs its own
	 * trailing separator, as the default "sound/" has.
	 */
	protected interface APSSoundPathHandler {
		public String getSoundPath();
	}

	protected interface APSAnalyticsInfo {
		public String getName();
		public String getAppVersion();
		public String getMobileId();
	}

	//////////////////////////////////////////////////////////////////
	// Singleton pattern

	private static class InstanceHolder {
		/**
		 * Holder-class idiom: the instance is created on first getInstance call, and JVM class
		 * initialisation makes that creation happen once.
		 */
		private static final APSCloudPush INSTANCE = new APSCloudPush();
	}

	public final static APSCloudPush getInstance() {
		return InstanceHolder.INSTANCE;
	}

	//////////////////////////////////////////////////////////////////

	private APSAnalyticsInfo analyticsInfo;
	private APSGetActivityHandler getActivityHandler;
	private APSIsInstantiatedHandler isInstantiatedHandler;
	private APSFocusIntentHandler focusIntentReceiverHandler;
	private APSShowAppHandler showAppHandler;
	private APSIsBackgroundHandler isBackgroundHandler;
	private APSIconHandler iconHandler;
	private APSSoundPathHandler soundPathHandler;
	private APSCallbackHandler callbackHandler;
	private APSTrayClickHandler trayClickHandler;

	/**
	 * Weak so that a paused or destroyed activity can still be collected; getActivity can
	 * therefore return null even after onResume.
	 */
	private WeakReference<Activity> activity;
	private Context context;
	/**
	 * Starts true, so until the first onResume the app is treated as being in the background.
	 */
	private boolean background = true;
	/**
	 * Used only in single-callback mode: holds the latest payload, is overwritten by newer ones,
	 * and is cleared after each delivery attempt.
	 */
	private String singleCallbackPayload;
	private boolean processQueuedCallbackOnResume = true;
	/**
	 * Set only by enable and checked by throwUnlessEnabled.
	 */
	private boolean enabled = false;

	protected APSCloudPush(){}

	protected void registerAnalyticsInfo(APSAnalyticsInfo getterObj) {
		analyticsInfo = getterObj;
	}

	protected APSAnalyticsInfo getAnatlyticsInfo() {
		return analyticsInfo;
	}

	/**
	 * Both null checks run before throwing, so one exception reports every bad argument. The
	 * context is assigned before setPushType, because setPushType passes getContext() to
	 * CCPushService.
	 */
	protected void enable(Context context, String appKey) {
		log(TAG, "enable");

		StringBuilder exceptionMsg = new StringBuilder();
		if(context == null) {
			exceptionMsg.append("Invalid value for ctx. Context cannot be null.  ");
		}
		if(appKey == null) {
			exceptionMsg.append("Invalid value for appKey. App Key cannot be null.  ");
		}
		if(exceptionMsg.length() > 0) {
			exceptionMsg.append("CloudPush not enabled.");
			throw new IllegalArgumentException(exceptionMsg.toString());
		}

		this.context = context;
		setAppKey(appKey);
		Settings.getInstance().setContext(context);
		setPushType(Settings.getInstance().pushType);
		this.enabled = true;
	}

	/**
	 * Precedence: handler first, then the weak reference. Returns null if onResume never ran or
	 * the activity was collected.
	 */
	protected Activity getActivity() {
		if (getActivityHandler != null) {
			return getActivityHandler.getActivity();
		}

		if (activity == null) {
			return null;
		}

		return activity.get();
	}

	protected Context getContext() {
		return context;
	}

	/**
	 * Example with single callback off, focus-on-push off, tray on, tray-when-focused off, and the
	 * app in background: the payload is queued and shown in the tray, and no callback runs now;
	 * onResume later drains the queue. If the same app is in foreground, no tray notification is
	 * shown and the callback path runs immediately.
	 */
	protected void receivePayload(Context ctx, String payload) {
		log(TAG, "receivePayload: " + payload);
		log(TAG, "background: " + this.background);

		// Read once, so the same foreground state drives both the focus decision and the tray
		// decision below.
		boolean bg = isBackground();
		Settings.getInstance().setContext(ctx);

		// In multi-callback mode every payload is persisted first, so it waits until a callback
		// handler drains the list; single mode keeps it in singleCallbackPayload instead.
		if (!Settings.getInstance().useSingleCallback()) {
			queuePayload(payload);
		}

		if (Settings.getInstance().focusAppOnPush() && bg) {
			showApp(ctx, payload);
		}

		if (Settings.getInstance().showTrayNotification() &&
				(Settings.getInstance().showTrayNotificationsWhenFocused() || bg)) {
			showTrayNotification(ctx, payload);
			// With tray-when-focused on, the callback path is tried even while the app is in
			// background; processCallbackIfInstantiated still applies its own active check.
			if (Settings.getInstance().showTrayNotificationsWhenFocused()) {
				processCallbackIfInstantiated(payload);
			}
		} else {
			processCallbackIfInstantiated(payload);
		}
	}

	/**
	 * The data URI made from elapsed realtime makes each intent differ under Intent.filterEquals.
	 * Without it, PendingIntents built with request code 0 would match one another and reuse
	 * earlier payload extras.
	 */
	private Intent getFocusIntent(Context ctx, String payload) {
		log(TAG, "getFocusIntent payload: " + payload);

		Intent newIntent = null;
		Activity act = getActivity();
		if (act != null) {
			newIntent = new Intent(act, IntentReceiver.class);
		} else {
			newIntent = new Intent(ctx, IntentReceiver.class);
		}
		newIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		newIntent.setPackage(ctx.getPackageName());
		if (payload != null) {
			newIntent.putExtra("payload", payload);
		}
		return newIntent;
	}

	/**
	 * With show-app-on-tray-click off, the content intent is an empty Intent, which carries no
	 * payload and names no receiver.
	 */
	private PendingIntent getTrayPendingIntent(Context ctx, String payload) {
		log(TAG, "getTrayPendingIntent");
		if (Settings.getInstance().showAppOnTrayClick()) {
			Intent launchIntent = getFocusIntent(ctx, payload);
			return PendingIntent.getBroadcast(ctx, 0, launchIntent, 2);
		}
		return PendingIntent.getBroadcast(ctx, 0, new Intent(), 0);
	}

	/**
	 * Fires a broadcast to PushBroadcastReceiver with ACTION_DEL_GROUPED_MSG when the notification
	 * is dismissed; the timestamped data keeps it distinct from earlier delete intents.
	 */
	private PendingIntent getTrayCancelPendingIntent(Context ctx) {
		Intent delIntent = new Intent(ctx, PushBroadcastReceiver.class);
		delIntent.setAction(PushBroadcastReceiver.ACTION_DEL_GROUPED_MSG);
		delIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
		delIntent.setPackage(ctx.getPackageName());
		return PendingIntent.getBroadcast(ctx, 0, delIntent, 2);
	}

	/**
	 * The payload is attached as the "payload" extra only in single-callback mode, because multi
	 * mode has already queued it; onResume reads and removes that extra.
	 */
	private void showApp(Context ctx, String payload) {
		log(TAG, "showApp");
		if (showAppHandler != null) {
			showAppHandler.onShowApp(ctx, payload);
		} else {
			Activity act = getActivity();
			Intent newIntent = null;
			if (act == null) {
				log(TAG, "Activity does not exist. Getting launch intent from package.");
				// With no known activity, the package's launcher intent is used, with the launcher
				// category and a unique data URI.
				newIntent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getApplicationContext().getPackageName());
				newIntent.setData(Uri.parse("custom://" + SystemClock.elapsedRealtime()));
				newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			} else {
				newIntent = act.getIntent();
			}
			// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context
			// such as a broadcast receiver.
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			if(Settings.getInstance().useSingleCallback() &&
					payload != null &&
					!"".equals(payload)) {
				newIntent.putExtra("payload", payload);
			}
			ctx.startActivity(newIntent);
		}
	}

	/**
	 * Values are read from the "android" object first and fall back to top-level keys. If
	 * "android" is missing, getJSONObject throws, alert becomes the raw JSON text, and the other
	 * fields keep their initial values.
	 */
	@SuppressLint("NewApi")
	private void showTrayNotification(Context ctx, String payloadStr) {
		log(TAG, "showTrayNotification");
		if (payloadStr == null) {
			Log.e(TAG, "Payload is null!");
			return;
		}
		JSONObject payload = null;
		try {
			payload = new JSONObject(payloadStr);
		} catch (JSONException ex1) {
			Log.e(TAG, "hit exception when parsing payload '" + payloadStr + "'", ex1);
			return;
		}
		String alert = null;
		boolean vibrate = false;
		long[] vibrateTag = {0, 500};
		String sound = null;
		Uri soundUri = null;
		String title = null;
		int iconID = 0;
		int badge = 0;
		long time = 0;
		try {
			JSONObject androidPartJson = payload.getJSONObject("android");
			// Grouped mode: every push raises a stored unread count. The first shows its own
			// alert; later ones use the template, e.g. "$number$ new messages" with count 3 gives
			// "3 new messages".
			if(Settings.getInstance().getGroupedNotificationMessage() != null &&
					!Settings.getInstance().useSingleCallback()) {
				CCPushService cloudpush = CCPushService.getInstance();
				Integer currUnreadNotifMsgCount = cloudpush.increaseUnreadNotificationMessageCount(ctx);
				if(currUnreadNotifMsgCount > 1)
					alert = Settings.getInstance().getGroupedNotificationMessage().replace("$number$", currUnreadNotifMsgCount.toString());
				else
					alert = androidPartJson.optString("alert", payload.optString("contentText", null));
			} else {
				alert = androidPartJson.optString("alert", payload.optString("contentText", null));
			}
			vibrate = androidPartJson.optBoolean("vibrate", payload.optBoolean("vibrate", false));
			sound = androidPartJson.optString("sound", null);
			title = androidPartJson.optString("title", payload.optString("contentTitle", null));
			iconID = getIconFromPayload(ctx, payload);
			// Fallback chain: android.badge, then top-level "number", then top-level "badge", then
			// 0.
			badge = androidPartJson.optInt("badge", payload.optInt("number", payload.optInt("badge", 0)));

			time = getTimeFromPayload(payload);
		} catch (JSONException ex) {
			if (alert == null) {
				alert = payload.toString();
			}
		}
		// With no title in the payload, the application label is used, then a fixed string if that
		// lookup throws.
		if (title == null) {
			try {
				title = ctx.getPackageManager().getApplicationLabel(ctx
						.getApplicationInfo()).toString();
			} catch (Exception e) {
				title = "ACS Push Service";
			}
		}
		if (sound != null && !sound.equals("none")) {
			if (sound.startsWith("media:")) {
				String number = null;
				try {
					number = sound.substring("media:".length());
				} catch (Exception ex) {
				}
				if (number != null) {
					soundUri = Uri.parse("content://media/internal/audio/media/" + number);
				}
			} else if (sound.startsWith("sd:")) {
				String name = null;
				try {
					name = sound.substring("sd:".length());
				} catch (Exception ex) {
				}
				if (name != null) {
					soundUri = Uri.parse("file:///sdcard/" + name);
				}
			} else {
				String uriAddr = getAndTransferFile(ctx, sound);
				if (uriAddr != null) {
					soundUri = Uri.parse("file://" + uriAddr);
				}
			}
		}
		PendingIntent pi = getTrayPendingIntent(ctx, payloadStr);
		PendingIntent delPi = getTrayCancelPendingIntent(ctx);
		NotificationManager nm =
				(NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification n = null;
		// Legacy field path for API levels before Honeycomb. Later payload keys override earlier
		// settings: "defaults" replaces DEFAULT_SOUND, and "flags" replaces the whole flag set,
		// defaulting to auto-cancel only, which drops FLAG_SHOW_LIGHTS.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			n = new Notification();
			n.flags |= Notification.FLAG_SHOW_LIGHTS;
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			if (sound != null && sound.equals("default")) {
				n.defaults |= Notification.DEFAULT_SOUND;
			} else {
				n.sound = soundUri;
			}
			n.when = time;
			n.icon = iconID;
			if (badge > 0) {
				n.number = badge;
			}
			if (vibrate) {
				n.vibrate = vibrateTag;
			}
			n.tickerText = payload.optString("tickerText", alert);
			if (payload.has("audioStreamType")) {
				n.audioStreamType = payload.optInt("audioStreamType", 0);
			}
			if (payload.has("defaults")) {
				n.defaults = payload.optInt("defaults", 0);
			}
			n.flags = payload.optInt("flags", Notification.FLAG_AUTO_CANCEL);
			if (payload.has("ledARGB")) {
				n.ledARGB = payload.optInt("ledARGB", 0);
			}
			if (payload.has("ledOffMS")) {
				n.ledOffMS = payload.optInt("ledOffMS", 0);
			}
			if (payload.has("ledOnMS")) {
				n.ledOnMS = payload.optInt("ledOnMS", 0);
			}
			n.deleteIntent = delPi;
			n.setLatestEventInfo(ctx, title, alert, pi);
		} else {
			// Builder path: later calls override earlier ones, so the stream-typed setSound
			// replaces the plain one and payload "defaults" replaces DEFAULT_SOUND.
			Notification.Builder b = new Notification.Builder(ctx);
			b.setContentIntent(pi)
			.setDeleteIntent(delPi)
			.setSmallIcon(iconID)
			.setWhen(time)
			.setAutoCancel(true)
			.setContentTitle(title);
			if (badge > 0) {
				b.setNumber(badge);
			}
			if(alert != null && !"".equals(alert))
				b.setContentText(alert);
			if (sound != null && sound.equals("default")) {
				b.setDefaults(Notification.DEFAULT_SOUND);
			} else {
				b.setSound(soundUri);
			}
			if (vibrate) {
				b.setVibrate(vibrateTag);
			}
			b.setTicker(payload.optString("tickerText", alert));
			if (soundUri != null && payload.has("audioStreamType")) {
				b.setSound(soundUri,
						payload.optInt("audioStreamType", 0));
			}
			if (payload.has("defaults")) {
				b.setDefaults(payload.optInt("defaults", 0));
			}
			if (payload.has("flags")) {
				int flags = payload.optInt("flags", 0);
				// Each bit maps to one builder option, so a "flags" value without FLAG_AUTO_CANCEL
				// turns off the auto-cancel set above.
				b.setAutoCancel((flags & Notification.FLAG_AUTO_CANCEL) > 0);
				b.setOngoing((flags & Notification.FLAG_ONGOING_EVENT) > 0);
				b.setOnlyAlertOnce((flags & Notification.FLAG_ONLY_ALERT_ONCE) > 0);
			}
			// Lights are set only when all three LED keys are present; a partial set is ignored on
			// this path.
			if (payload.has("ledARGB") && payload.has("ledOffMS") &&
					payload.has("ledOnMS")) {
				b.setLights(payload.optInt("ledARGB", 0),
						payload.optInt("ledOnMS", 0),
						payload.optInt("ledOffMS", 0));
			}
			n = b.getNotification();
		}
		// In grouped mode the fixed id 1 makes each new push replace the previous notification.
		// Otherwise the current time cast to int gives a new id, so notifications stack.
		int notifyId = 1;
		if(Settings.getInstance().getGroupedNotificationMessage() == null ||
				Settings.getInstance().useSingleCallback()) {
			notifyId = (int) System.currentTimeMillis();
		}
		nm.notify(notifyId, n);
	}

	/**
	 * Copies the named asset from the sound folder to external storage under the package name and
	 * returns that path. The copy is skipped when sizes already match; the path is returned even
	 * if opening or copying threw.
	 */
	private String getAndTransferFile(Context ctx, String filename) {
		AssetManager mgr = ctx.getAssets();
		String destinationFolder = "/sdcard/cocoafish/sound/" + ctx.getPackageName() + "/";
		String soundFolder = "sound/";
		if(soundPathHandler != null) {
			soundFolder = soundPathHandler.getSoundPath();
		}

		File destFile = new File(destinationFolder + filename);
		// A name such as "../../x.mp3" resolves outside the destination folder and is rejected
		// with null before any file work.
		if (!isInsideFolder(new File(destinationFolder), destFile)) {
			Log.e(TAG, "Invalid sound file name '" + filename + "'");
			return null;
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			String fromFileName = soundFolder + filename;
			AssetFileDescriptor fromFd = mgr.openFd(fromFileName);
			long fromFileSize = fromFd.getLength();
			fromFd.close();
			long destFileSize = 0;
			if(!destFile.exists()) {
				new File(destinationFolder).mkdirs();
			} else {
				destFileSize = destFile.length();
			}
			// Comparing sizes is a cheap freshness check: an existing file of equal length is kept
			// without comparing content.
			if(fromFileSize != destFileSize) {
				in = mgr.open(fromFileName);
				String newFileName = destinationFolder + filename;
				out = new FileOutputStream(newFileName);
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				out.flush();
			}
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(in != null) {
					in.close();
					in = null;
				}
				if(out != null) {
					out.close();
					out = null;
				}
			} catch(IOException ie) {
				ie.printStackTrace();
			}
		}
		return destinationFolder + filename;
	}

	/**
	 * Appending the separator stops a sibling folder sharing the prefix (for example ".../pkgX"
	 * against ".../pkg") from matching, and excludes the folder itself. A canonicalisation failure
	 * counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Defaults to the current time. A string is parsed as a double and truncated, so "1.5E12"
	 * gives 1500000000000; a numeric JSON value matches neither branch and keeps the current time.
	 */
	private long getTimeFromPayload(JSONObject payload) {
		long time = System.currentTimeMillis();
		if (payload.has("when")) {
			Object when = payload.opt("when");
			if (when instanceof java.util.Date) {
				time = ((java.util.Date)when).getTime();
			} else if (when instanceof String) {
				time = (long) Double.parseDouble((String)when);
			}
		}
		return time;
	}

	/**
	 * When an "android" object exists, a top-level "icon" is ignored even if the android part has
	 * none. A number is used directly as a resource id; a string is resolved through the icon
	 * handler or as a drawable name. A failed lookup keeps the default info icon.
	 */
	private int getIconFromPayload(Context ctx, JSONObject payload) {
		int icon = android.R.drawable.ic_dialog_info;
		Object rawIcon = null;
		try {
			if (payload.has("android")) {
				JSONObject androidPart = payload.getJSONObject("android");
				if (androidPart.has("icon")) {
					rawIcon = androidPart.get("icon");
				}
			} else if (payload.has("icon")) {
				rawIcon = payload.get("icon");
			}

			if (rawIcon == null) {
				return icon;
			}

			if (rawIcon instanceof Number) {
				icon = ((Number)rawIcon).intValue();
			} else if (rawIcon instanceof String) {
				APSIconHandler iconHandler = getIconHandler();
				int testIcon = 0;
				if (iconHandler == null) {
					testIcon = ctx.getResources().getIdentifier((String) rawIcon, "drawable",
							ctx.getApplicationContext().getPackageName());
				} else {
					testIcon = iconHandler.getIconID((String) rawIcon);
				}
				if (testIcon == 0) {
					Log.e(TAG, "Failed to find icon resource '" + rawIcon +
							"' in application");
				} else {
					icon = testIcon;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return icon;
	}

	/**
	 * Prepends, so the list is newest first: [B, A] plus C gives [C, B, A], and callbacks later
	 * run in that order.
	 */
	private void queuePayload(String payload) {
		log(TAG, "queuePayload: " + payload);
		APSProperties appProperties = Settings.getInstance().props();
		String[] payloads = appProperties.getList(Settings.PROPERTY_PAYLOADS, new String[0]);
		String[] newPayloads = new String[payloads.length + 1];
		System.arraycopy(payloads, 0, newPayloads, 1, payloads.length);
		newPayloads[0] = payload;
		appProperties.setList(Settings.PROPERTY_PAYLOADS, newPayloads);
	}

	/**
	 * In single mode the payload is stored even when the app is not active, so a later onResume or
	 * processQueuedCallback can deliver it.
	 */
	protected void processCallbackIfInstantiated(String payload) {
		log(TAG, "processCallbackIfInstantiated payload: " + payload);
		if(Settings.getInstance().useSingleCallback()) {
			singleCallbackPayload = payload;
		}
		if(isInstantiatedHandler != null) {
			if(isInstantiatedHandler.isInstantiated()) {
				processQueuedCallback();
			}
		} else {
			if(getActivity() != null && !isBackground()) {
				processQueuedCallback();
			}
		}
	}

	/**
	 * The stored list is emptied before the loop, so payloads queued by a callback while it runs
	 * stay for the next drain. Without a callback handler the list is left as is.
	 */
	protected void processQueuedCallback() {
		log(TAG, "processQueuedCallback");
		if(Settings.getInstance().useSingleCallback()) {
			processSingleCallback();
			return;
		}
		if(callbackHandler != null) {
			APSProperties appProperties = Settings.getInstance().props();
			String[] payloads = appProperties.getList(Settings.PROPERTY_PAYLOADS, new String[0]);
			appProperties.setList(Settings.PROPERTY_PAYLOADS, new String[0]);
			for(int i=0; i<payloads.length; i++) {
				callbackHandler.onCallback(payloads[i]);
			}
		}
	}

	/**
	 * The pending payload is cleared even when no handler is set, so it is dropped rather than
	 * kept.
	 */
	private void processSingleCallback() {
		log(TAG, "processSingleCallback payload: " + singleCallbackPayload);
		if(callbackHandler != null && singleCallbackPayload != null) {
			callbackHandler.onCallback(singleCallbackPayload);
		}
		singleCallbackPayload = null;
	}

	protected void processTrayClickedIfInstantiated() {
		log(TAG, "processTrayClickedIfInstantiated");
		if(isInstantiatedHandler != null) {
			if(isInstantiatedHandler.isInstantiated()) {
				processTrayClicked();
			}
		} else {
			if(getActivity() != null && !isBackground()) {
				processTrayClicked();
			}
		}
	}

	/**
	 * Runs on the UI thread because the handler may touch views. Each flag is reset to false
	 * before its handler call, so a later resume with the same intent does not fire it again, and
	 * the tray payload extra is removed at the end.
	 */
	protected void processTrayClicked() {
		log(TAG, "processTrayClicked");
		if(trayClickHandler != null) {
			final Activity act = getActivity();
			if (act == null) {
				return;
			}
			final APSTrayClickHandler clickHandler = trayClickHandler;
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Intent i = act.getIntent();
					String payload = i.getStringExtra(Settings.PROPERTY_TRAY_PAYLOAD);
					if (i.getBooleanExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false)) {
						i.putExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false);
						clickHandler.onLaunchedApp(payload);
					}
					if (i.getBooleanExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, false)) {
						i.putExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, false);
						clickHandler.onFocusedApp(payload);
					}
					i.removeExtra(Settings.PROPERTY_TRAY_PAYLOAD);
				}
			});
		}
	}

	protected boolean getDebug() {
		return Settings.getInstance().debug;
	}

	protected void setDebug(boolean debug) {
		Settings.getInstance().debug = debug;
	}

	protected void setAppKey(String appKey) {
		Settings.getInstance().appKey = appKey;
	}

	/**
	 * Throws instead of returning null, so callers such as retrieveGCMDeviceToken fail early when
	 * no key was set.
	 */
	protected String getAppKey() {
		String appKey = Settings.getInstance().appKey;
		if (appKey == null) {
			throw new RuntimeException("MissingAppKey: 'appKey' was not provided!");
		}
		return appKey;
	}

	protected URL getBaseURL() {
		return Settings.getInstance().getBaseURL();
	}

	protected void setBaseURL(URL baseURL) {
		Settings.getInstance().setBaseURL(baseURL);
	}

	protected void setGetActivityHandler(APSGetActivityHandler handler) {
		this.getActivityHandler = handler;
	}

	protected void setIsInstantiatedHandler(APSIsInstantiatedHandler handler) {
		this.isInstantiatedHandler = handler;
	}

	protected void setFocusIntentHandler(APSFocusIntentHandler handler) {
		this.focusIntentReceiverHandler = handler;
	}

	protected APSFocusIntentHandler getFocusIntentHandler() {
		return focusIntentReceiverHandler;
	}

	protected void setShowAppHandler(APSShowAppHandler handler) {
		this.showAppHandler = handler;
	}

	protected void setIsBackgroundHandler(APSIsBackgroundHandler handler) {
		this.isBackgroundHandler = handler;
	}

	protected void setIconHandler(APSIconHandler handler) {
		this.iconHandler = handler;
	}

	protected APSIconHandler getIconHandler() {
		return iconHandler;
	}

	protected void setSoundPath(APSSoundPathHandler handler) {
		this.soundPathHandler = handler;
	}

	protected APSSoundPathHandler getSoundPathHandler() {
		return soundPathHandler;
	}

	public void setCallbackHandler(APSCallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	public void setTrayClickHandler(APSTrayClickHandler trayClickHandler) {
		this.trayClickHandler = trayClickHandler;
	}

	/**
	 * The activity and foreground state are recorded first, so the default active check in
	 * processCallbackIfInstantiated and processTrayClicked passes. Then tray clicks, then the
	 * payload extra placed by showApp, then the stored queue are processed.
	 */
	public void onResume(Activity activity) {
		log(TAG, "onResume");
		this.activity = new WeakReference<Activity>(activity);
		this.background = false;
		Intent i = activity.getIntent();
		if (i.getBooleanExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, false) ||
				i.getBooleanExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, false)) {
			processTrayClicked();
		}
		String payload = i.getStringExtra("payload");
		if(payload != null &&
				!"".equals(payload)) {
			processCallbackIfInstantiated(payload);
			// Removing the extra stops the same payload from being delivered again on the next
			// resume of this activity.
			i.removeExtra("payload");
		}

		if(processQueuedCallbackOnResume) {
			processQueuedCallback();
		}
	}

	/**
	 * Only flips the flag; the activity reference is kept, so getActivity can still return it
	 * while paused.
	 */
	public void onPause(Activity activity) {
		log(TAG, "onPause");
		this.background = true;
	}

	public void setGroupedNotificationMessage(String message) {
		Settings.getInstance().setGroupedNotificationMessage(message);
	}

	/**
	 * The context is set first so Settings can read the stored value from a receiver before enable
	 * has run.
	 */
	protected String getGroupedNotificationMessage(Context ctx) {
		Settings.getInstance().setContext(ctx);
		return Settings.getInstance().getGroupedNotificationMessage();
	}

	protected void setProcessQueuedCallbackOnResume(boolean process) {
		processQueuedCallbackOnResume = process;
	}

	/**
	 * Returns the enum name in lowercase, e.g. GCM gives "gcm", which retrieveDeviceToken compares
	 * against.
	 */
	protected String getPushType() {
		return CCPushService.getInstance().getPushType(getContext()).name().toLowerCase(Locale.US);
	}

	/**
	 * An unknown name, or null (whose NullPointerException is also caught), falls back to GCM with
	 * a warning; "gcm" maps to GCM.
	 */
	private void setPushType(String pushTypeStr) {
		PushType pushType = PushType.GCM;
		try {
			pushType = PushType.valueOf(pushTypeStr.toUpperCase(Locale.US));
		} catch(Exception ex) {
			Log.w(TAG, "Invalid Push type: " + pushTypeStr + ". Set to default value: gcm.");
		}
		CCPushService.getInstance().setPushType(getContext(), pushType);
	}

	/**
	 * After the stored status is cleared, the push type from Settings is applied again; clearing
	 * failures are only logged.
	 */
	protected void clearStatus() {
		throwUnlessEnabled();
		try {
			CCPushService.getInstance().clearStatus(getContext());
			setPushType(Settings.getInstance().pushType);
			Log.i(TAG, "Push status cleared! Please get device token again.");
		} catch(PushServiceException ex) {
			Log.w(TAG, "Failed to clear status", ex);
		} catch(IOException ex) {
			Log.w(TAG, "Failed to clear status", ex);
		}
	}

	/**
	 * A non-empty locally stored token is returned at once. Otherwise remote retrieval is started
	 * only for the GCM push type; for any other type no handler method is called here.
	 */
	public void retrieveDeviceToken(final APSRetrieveDeviceTokenHandler handler) {
		throwUnlessEnabled();
		String deviceToken = CCPushService.getInstance().getDeviceTokenLocally(getContext());
		if (deviceToken != null && deviceToken.length() > 0) {
			handler.onSuccess(deviceToken);
			return;
		}

		if(PushType.GCM.name().toLowerCase(Locale.US).equals(getPushType())) {
			retrieveGCMDeviceToken(handler);
		}
	}

	/**
	 * Two asynchronous steps: fetch the sender id using the app key, then register with it. An
	 * empty token counts as an error, and a synchronous PushServiceException is also reported
	 * through onError.
	 */
	private void retrieveGCMDeviceToken(final APSRetrieveDeviceTokenHandler handler) {
		final Context context = getContext();
		final String apiKey = getAppKey();
		try {
			CCPushService.getInstance().getGCMSenderIdAsync(context, apiKey, new GCMCallback() {
				@Override
				public void onReceived(String senderId) {
					log(TAG, "receivedGCMSenderId: " + senderId);

					CCPushService.getInstance().registerGCM(context, senderId, apiKey, new GCMCallback() {
						@Override
						public void onReceived(String deviceToken) {
							log(TAG, "receivedDeviceToken: " + deviceToken);
							if (deviceToken == null || deviceToken.length() == 0) {
								handler.onError("GCM server refused request. Have you configured this app for ACS?");
							} else {
								handler.onSuccess(deviceToken);
							}
						}

						@Override
						public void onFailed(Throwable ex) {
							log(TAG, "failedReceiveDeviceToken: " + ex.getMessage());
							handler.onError(ex.getMessage());
						}
					});
				}

				@Override
				public void onFailed(Throwable ex) {
					String errorMsg = "Failed receiving GCM SenderId. " + ex.getMessage();
					log(TAG, "failedReceiveGCMSenderId: " + ex.getMessage());
					handler.onError(errorMsg);
				}
			});
		} catch(PushServiceException ex) {
			log(TAG, "PushServiceException: " + ex.getMessage());
			handler.onError(ex.getMessage());
		}
	}

	/**
	 * These setters persist options through Settings properties, and the matching getters read
	 * them back, so the choices outlive the process.
	 */
	public void setShowAppOnTrayClick(boolean enable) {
		Settings.getInstance().props().setBool(Settings.PROPERTY_SHOW_APP_ON_TRAY_CLICK, enable);
	}

	public boolean getShowAppOnTrayClick() {
		return Settings.getInstance().showAppOnTrayClick();
	}

	public void setShowTrayNotification(boolean enable) {
		Settings.getInstance().props().setBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATION, enable);
	}

	public boolean getShowTrayNotification() {
		return Settings.getInstance().showTrayNotification();
	}

	public void setShowTrayNotificationsWhenFocused(boolean enable) {
		Settings.getInstance().props().setBool(Settings.PROPERTY_SHOW_TRAY_NOTIFICATIONS_WHEN_FOCUSED, enable);
	}

	public boolean getShowTrayNotificationsWhenFocused() {
		return Settings.getInstance().showTrayNotificationsWhenFocused();
	}

	public void setFocusAppOnPush(boolean enable) {
		Settings.getInstance().props().setBool(Settings.PROPERTY_FOCUS_APP_ON_PUSH, enable);
	}

	public boolean getFocusAppOnPush() {
		return Settings.getInstance().focusAppOnPush();
	}

	public void setSingleCallback(boolean enable) {
		Settings.getInstance().props().setBool(Settings.PROPERTY_SINGLE_CALLBACK, enable);
	}

	public boolean getSingleCallback() {
		return Settings.getInstance().useSingleCallback();
	}

	/**
	 * Logs only when the debug setting is on.
	 */
	protected static void log(String tag, String message) {
		if (Settings.getInstance().debug) {
			Log.i(tag, message);
		}
	}

	/**
	 * The handler's answer is written into the field, so later reads without a handler see the
	 * last reported state.
	 */
	private boolean isBackground() {
		if (isBackgroundHandler != null) {
			background = isBackgroundHandler.isBackground();
		}
		return background;
	}

	private void throwUnlessEnabled() {
		if(!enabled) {
			throw new IllegalStateException("APSCloudPush has not been enabled. Call enable(context, key) to enable.");
		}
	}
}
