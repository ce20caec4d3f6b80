/*
 * Tests how receivePayload delivers payloads depending on whether HostActivity is resumed. In
 * front, the callback runs at once and no tray entry is posted. Paused, a tray entry is posted and
 * the payload is queued until a resume. Single-callback mode keeps only the latest queued payload,
 * and the settings are read back from Settings' stored properties.
 */
package com.solroro.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushDeliveryTest extends PushTestBase {

	@Test
	public void multiCallbackDeliversInFrontAtOnceAndQueuedOnResume() {
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
		push.receivePayload(app, "A");
		assertEquals(List.of("A"), callbacks);
		assertEquals(0, tray().size());

		host.pause();
		push.receivePayload(app, "{\"alert\":\"B\"}");
		push.receivePayload(app, "{\"alert\":\"C\"}");
		assertEquals(List.of("A"), callbacks);
		// Two background pushes post two separate entries, because no grouped message is set.
		assertEquals(2, tray().size());
		host.resume();
		host.pause().resume();
		// The queue is delivered newest first, so C arrives before B.
		assertEquals(List.of("A", "{\"alert\":\"C\"}", "{\"alert\":\"B\"}"), callbacks);
	}

	@Test
	public void singleCallbackWithTrayOffKeepsOnlyTheLatest() {
		push.setSingleCallback(true);
		push.setShowTrayNotification(false);
		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup().pause();
		push.receivePayload(app, "B");
		push.receivePayload(app, "C");
		assertEquals(0, tray().size());
		host.resume();
		// B was overwritten by C while the app was paused, so only C is delivered.
		assertEquals(List.of("C"), callbacks);
	}

	@Test
	public void settingsAreStoredAndObeyedByTheNextPush() {
		push.setShowTrayNotification(false);
		push.setShowTrayNotificationsWhenFocused(true);
		push.setShowAppOnTrayClick(false);
		push.setFocusAppOnPush(true);
		push.setSingleCallback(true);
		assertFalse(push.getShowTrayNotification() || push.getShowAppOnTrayClick());
		assertTrue(push.getShowTrayNotificationsWhenFocused() && push.getFocusAppOnPush() && push.getSingleCallback());
		// Writing the property directly changes what the getter returns, so getSingleCallback
		// reads the stored value rather than a cached copy.
		Settings.getInstance().props().setBool(Settings.PROPERTY_SINGLE_CALLBACK, false);
		assertFalse(push.getSingleCallback());
		push.setFocusAppOnPush(false);

		ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup().pause();
		push.receivePayload(app, "tray off");
		// With the tray off, a background push posts nothing but is still queued; the list at the
		// end shows it delivered on the resume.
		assertEquals(0, tray().size());

		push.setShowTrayNotification(true);
		host.resume();
		push.receivePayload(app, "{\"android\":{\"alert\":\"focused\"}}");
		// The entry is posted although the app is in front, because
		// showTrayNotificationsWhenFocused is on; the callback still runs as well.
		assertEquals(1, tray().size());
		assertEquals(List.of("tray off", "{\"android\":{\"alert\":\"focused\"}}"), callbacks);
	}
}
