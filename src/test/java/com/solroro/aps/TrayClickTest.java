/*
 * Tests the tray entry's content intent as IntentReceiver handles it. With a paused activity, the
 * click restarts that activity's intent and onFocusedApp follows its resume. With no activity, it
 * starts the launch intent and onLaunchedApp follows setup. When showAppOnTrayClick is off or a
 * focus-intent handler is set, nothing is started and no tray handler runs.
 */
package com.solroro.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class TrayClickTest extends PushTestBase {

	static final String PAYLOAD = "{\"android\":{\"alert\":\"tap me\"}}";
	final List<String> clicks = new ArrayList<>();

	@Before
	public void setTrayClickHandler() {
		push.setTrayClickHandler(new APSTrayClickHandler() {
			public void onLaunchedApp(String payload) {
				clicks.add("launched " + payload);
			}

			public void onFocusedApp(String payload) {
				clicks.add("focused " + payload);
			}
		});
	}

	private void clickTray() throws Exception {
		// This always clicks the first posted entry, and the idle delivers the broadcast to
		// IntentReceiver.
		tray().getAllNotifications().get(0).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clickInBackgroundFocusesTheApp() throws Exception {
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup().pause();
		sendPush(PAYLOAD);
		clickTray();
		assertEquals(host.get().getIntent(), shadowOf(app).getNextStartedActivity());
		// Nothing is reported yet; the report comes only through the activity's resume.
		assertTrue(clicks.isEmpty());
		host.resume();
		host.pause().resume();
		assertEquals(List.of("focused " + PAYLOAD), clicks);
	}

	@Test
	public void clickWithNoActivityLaunchesTheApp() throws Exception {
		Activity[] running = new Activity[1];
		// The handler gives null until running[0] is set, so at click time the receiver sees no
		// activity and takes the launch path.
		push.setGetActivityHandler(() -> running[0]);
		sendPush(PAYLOAD);
		clickTray();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		// The new activity gets the launch intent with the click's extras. running[0] is set
		// before setup, so the library sees this activity when it resumes and reports.
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class, launch);
		running[0] = host.get();
		host.setup();
		assertEquals(List.of("launched " + PAYLOAD), clicks);
	}

	@Test
	public void clickOpensNothingWhenTurnedOffOrTakenByTheHost() throws Exception {
		push.setShowAppOnTrayClick(false);
		sendPush(PAYLOAD);
		clickTray();
		// With showAppOnTrayClick off, the click starts no activity.
		assertNull(shadowOf(app).getNextStartedActivity());

		push.setShowAppOnTrayClick(true);
		List<String> taken = new ArrayList<>();
		push.setFocusIntentHandler((context, intent) -> taken.add(intent.getStringExtra("payload")));
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		sendPush(PAYLOAD);
		clickTray();
		assertEquals(List.of(PAYLOAD), taken);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(clicks.isEmpty());
	}
}
