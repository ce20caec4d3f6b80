/*
 * Routes broadcasts by action. A GCM RECEIVE passes its "payload" extra to
 * APSCloudPush.receivePayload, and a REGISTRATION completes the pending registration in
 * CCPushService. The library's own DEL_GROUPED_MSG, sent when the grouped tray entry is dismissed,
 * resets the unread count, and any other action is ignored.
 */
package com.solroro.aps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Takes GCM's broadcasts, a push (RECEIVE) and the answer to a registration (REGISTRATION), and
 * the dismissal of the grouped tray entry.
 */
public class PushBroadcastReceiver extends BroadcastReceiver {

	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_DEL_GROUPED_MSG = "com.solroro.aps.intent.DEL_GROUPED_MSG";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_RECEIVE.equals(action)) {
			APSCloudPush.getInstance().receivePayload(context, intent.getStringExtra("payload"));
		} else if (ACTION_REGISTRATION.equals(action)) {
			CCPushService.getInstance().onRegistration(context, intent);
		} else if (ACTION_DEL_GROUPED_MSG.equals(action)) {
			CCPushService.getInstance().resetUnreadNotificationMessageCount(context);
		}
	}
}
