/*
 * Handles the content intent of a tray entry. When a focus-intent handler is set on APSCloudPush,
 * that handler takes the whole click. Otherwise the unread count is reset and an intent is
 * started, carrying a launched or focused flag and the payload as extras: the app's launch intent
 * when no activity is known, or the current activity's own intent.
 * processTrayClickedIfInstantiated is called last.
 */
package com.solroro.aps;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes a click on a tray notification: launches the app, or brings its activity to front, with
 * the click and its payload as extras, which onResume reports to the tray-click handler.
 */
public class IntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		APSCloudPush push = APSCloudPush.getInstance();
		// The early return skips the count reset and starts no activity, as TrayClickTest checks.
		if (push.getFocusIntentHandler() != null) {
			push.getFocusIntentHandler().onReceive(context, intent);
			return;
		}
		// The click reads the tray's messages, as a dismissal does.
		CCPushService.getInstance().resetUnreadNotificationMessageCount(context);

		String payload = intent.getStringExtra("payload");
		Activity act = push.getActivity();
		Intent showIntent;
		if (act == null) {
			showIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			showIntent.putExtra(Settings.PROPERTY_TRAY_LAUNCHED_APP, true);
		} else {
			// This reuses the activity's own Intent object, so the extras added below stay on that
			// activity's intent; TrayClickTest compares the two.
			showIntent = act.getIntent();
			showIntent.putExtra(Settings.PROPERTY_TRAY_FOCUSED_APP, true);
		}
		showIntent.putExtra(Settings.PROPERTY_TRAY_PAYLOAD, payload);
		// In single-callback mode the payload is also put under "payload", but only when it is
		// neither null nor empty.
		if (Settings.getInstance().useSingleCallback() && payload != null && !"".equals(payload)) {
			showIntent.putExtra("payload", payload);
		}
		// NEW_TASK is required because a BroadcastReceiver's context is not an activity.
		showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		context.startActivity(showIntent);
		push.processTrayClickedIfInstantiated();
	}
}
