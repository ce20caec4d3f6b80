/*
 * Runs the push library end to end in one Robolectric test. It enables push with a key that the
 * PushCloudStub maps to a sender id and points the library at that cloud. It then gets a device
 * token through GcmStub and sends two pushes, one while HostActivity is resumed and one after it
 * pauses. The tray entry posted for the second push is clicked, and the activity resumes so the
 * tray-click handler can report. Last, it enables a key the cloud does not know and clears the
 * stored status, so the final retrieval has to ask the cloud again.
 */
package com.solroro.aps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * An example host app, played under Robolectric with the two stand-ins; run it with
 * mvn -q test -Dtest=ExampleHostApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

	/**
	 * Written by the token handler inside retrieve and read by the waitFor conditions, which poll
	 * it while the main looper runs.
	 */
	private String token;
	private boolean answered;

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		HostActivity.install(app);
		GcmStub gcm = new GcmStub(app);
		// Try-with-resources closes the push cloud when the run ends or throws.
		try (PushCloudStub cloud = new PushCloudStub(Map.of("example-key", "4242"))) {
			APSCloudPush push = APSCloudPush.getInstance();
			push.enable(app, "example-key");
			push.setBaseURL(cloud.baseURL());
			System.out.println("enabled, push type " + push.getPushType() + ", push cloud at " + cloud.baseURL());
			push.setCallbackHandler(payload -> System.out.println("callback: " + payload));
			push.setTrayClickHandler(new APSTrayClickHandler() {
				public void onLaunchedApp(String payload) {
					System.out.println("tray click launched the app: " + payload);
				}

				public void onFocusedApp(String payload) {
					System.out.println("tray click focused the app: " + payload);
				}
			});
			ActivityController<HostActivity> activity = Robolectric.buildActivity(HostActivity.class).setup();

			// The token must come first: GcmStub.send delivers only to a registration id it
			// minted, and returns false for any other.
			retrieve(push, gcm);
			System.out.println("push with the app in front");
			gcm.send(token, Map.of("payload", "{\"android\":{\"title\":\"News\",\"alert\":\"in front\"}}"));

			// Once paused, the app counts as in the background, so the next push is meant to go to
			// the tray rather than straight to the callback.
			activity.pause();
			System.out.println("push with the app in the background");
			gcm.send(token, Map.of("payload", "{\"android\":{\"title\":\"News\",\"alert\":\"behind\"}}"));
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification entry = shadowOf(nm).getAllNotifications().get(0);
			System.out.println("tray entry: " + entry.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " / " + entry.extras.getCharSequence(Notification.EXTRA_TEXT));
			System.out.println("clicking the tray entry, then the app resumes");
			// Sending the content intent only queues the broadcast; idling the main looper runs
			// IntentReceiver, and the resume after it lets onResume report the click.
			entry.contentIntent.send();
			shadowOf(Looper.getMainLooper()).idle();
			activity.resume();

			push.enable(app, "unknown-key");
			// Without this, retrieve would answer from the stored token and never reach the push
			// cloud with the unknown key.
			push.clearStatus();
			retrieve(push, gcm);
		}
	}

	private void retrieve(APSCloudPush push, GcmStub gcm) throws InterruptedException {
		// Reset so that the waits below wait for this call's answer, not an earlier one.
		answered = false;
		push.retrieveDeviceToken(new APSRetrieveDeviceTokenHandler() {
			public void onSuccess(String deviceToken) {
				token = deviceToken;
				answered = true;
				System.out.println("device token: " + deviceToken);
			}

			public void onError(String message) {
				answered = true;
				System.out.println("device token error: " + message);
			}
		});
		// The first wait calls answerRegistrations on each poll, so a REGISTER request is answered
		// as soon as the worker thread's sender-id answer has started it. The second wait then
		// waits for the handler, which a stored token or an error answers without any request.
		// Both waits give up silently after 10 seconds.
		PushTestBase.waitFor(() -> answered || gcm.answerRegistrations() > 0);
		PushTestBase.waitFor(() -> answered);
	}
}
