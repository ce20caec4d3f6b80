/*
 * Tests the tray notifications posted for pushes sent through GcmStub with no activity in front.
 * It covers the fields read from the payload's android object, the text shown for a payload
 * without one, and the absence of any entry for non-JSON. It also covers the grouped message and
 * its count, and focusAppOnPush starting either the app or the show-app handler.
 */
package com.solroro.aps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TrayTest extends PushTestBase {

	private String text(Notification n) {
		// String.valueOf turns missing text into "null" instead of throwing.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void backgroundPushShowsPayloadInTray() throws Exception {
		// alert gives the text and title the title, badge 3 the number, and sound "default"
		// DEFAULT_SOUND. vibrate true gives the pattern {0, 500}, icon the resource id, and the
		// top-level when string becomes n.when.
		sendPush("{\"when\":\"1500000000000\",\"android\":{\"alert\":\"Hello\",\"title\":\"Greeting\",\"badge\":3,"
				+ "\"sound\":\"default\",\"vibrate\":true,\"icon\":" + android.R.drawable.star_on + "}}");
		assertEquals(1, tray().size());
		Notification n = tray().getAllNotifications().get(0);
		assertEquals("Greeting", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Hello", text(n));
		assertEquals(3, n.number);
		assertEquals(android.R.drawable.star_on, n.icon);
		assertEquals(Notification.DEFAULT_SOUND, n.defaults & Notification.DEFAULT_SOUND);
		assertArrayEquals(new long[] {0, 500}, n.vibrate);
		assertEquals(1500000000000L, n.when);
		// A background push posts to the tray and does not call the callback.
		assertTrue(callbacks.isEmpty());
	}

	@Test
	public void payloadWithoutAndroidShowsItsTextAndNonJsonShowsNothing() throws Exception {
		sendPush("{\"alert\":\"plain\"}");
		// Without an android object, the whole payload text is shown.
		assertEquals("{\"alert\":\"plain\"}", text(tray().getAllNotifications().get(0)));
		sendPush("not json");
		// The size stays at 1, so the non-JSON push posted nothing.
		assertEquals(1, tray().size());
	}

	@Test
	public void groupedMessageCountsUntilDismissedOrClicked() throws Exception {
		push.setGroupedNotificationMessage("$number$ new");
		List<String> shown = new ArrayList<>();
		for (int i = 1; i <= 3; i++) {
			sendPush("{\"android\":{\"alert\":\"own " + i + "\"}}");
			// All pushes share notification id 1 while a grouped message is set. The first shows
			// its own text, and from the second on, $number$ is replaced by the unread count: 2,
			// then 3.
			shown.add(text(tray().getNotification(1)));
		}
		assertEquals(List.of("own 1", "2 new", "3 new"), shown);
		assertEquals(1, tray().size());

		// The delete intent reaches PushBroadcastReceiver's DEL_GROUPED_MSG and resets the count,
		// so the next push shows its own text and the one after shows "2 new".
		tray().getNotification(1).deleteIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		sendPush("{\"android\":{\"alert\":\"own again\"}}");
		sendPush("{\"android\":{\"alert\":\"hidden\"}}");
		assertEquals("2 new", text(tray().getNotification(1)));

		// A click resets the count through IntentReceiver, so the push after it shows its own text
		// again.
		tray().getNotification(1).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		sendPush("{\"android\":{\"alert\":\"after click\"}}");
		assertEquals("after click", text(tray().getNotification(1)));
	}

	@Test
	public void focusAppOnPushStartsTheAppOrTheHostHandler() throws Exception {
		push.setFocusAppOnPush(true);
		// With no activity reported, the app is started through its launcher component,
		// HostActivity.
		push.setGetActivityHandler(() -> null);
		sendPush("{\"alert\":\"come\"}");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(app, HostActivity.class), started.getComponent());

		List<String> shownBy = new ArrayList<>();
		// Once a show-app handler is set, it receives the payload and no activity is started.
		push.setShowAppHandler((context, payload) -> shownBy.add(payload));
		sendPush("{\"alert\":\"handler\"}");
		assertEquals(List.of("{\"alert\":\"handler\"}"), shownBy);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
