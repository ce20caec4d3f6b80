/*
 * Shared setup for the Robolectric push tests. One PushCloudStub serves each test class. Before
 * each test, a new GcmStub is made, push is enabled with APP_KEY and pointed at the cloud, every
 * handler and setting is reset, and held or queued payloads are drained. retrieve runs a token
 * request through the cloud and GCM while pumping the main looper, and sendPush then sends a
 * message to the returned token.
 */
package com.solroro.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The host app's part: enables push on a new Application, with the two stand-ins. The library's
 * singletons keep their state from the last test, so each test starts by setting what it uses.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushTestBase {

	static final String APP_KEY = "app-key";
	/**
	 * Static, so one server serves every test in the class; it is closed in stopCloud.
	 */
	static PushCloudStub cloud;

	final APSCloudPush push = APSCloudPush.getInstance();
	/**
	 * Collects the payloads delivered to the callback handler, in order; each test instance starts
	 * with an empty list.
	 */
	final List<String> callbacks = new ArrayList<>();
	Application app;
	GcmStub gcm;

	@BeforeClass
	public static void startCloud() throws Exception {
		// APP_KEY maps to sender id 1001. "no-sender" maps to an empty id, which GcmStub answers
		// with INVALID_SENDER.
		cloud = new PushCloudStub(Map.of(APP_KEY, "1001", "no-sender", ""));
	}

	@AfterClass
	public static void stopCloud() {
		cloud.close();
	}

	@Before
	public void enablePush() throws Exception {
		app = RuntimeEnvironment.getApplication();
		HostActivity.install(app);
		gcm = new GcmStub(app);
		push.enable(app, APP_KEY);
		push.setBaseURL(cloud.baseURL());
		push.setGetActivityHandler(null);
		push.setIsInstantiatedHandler(null);
		push.setFocusIntentHandler(null);
		push.setShowAppHandler(null);
		push.setTrayClickHandler(null);
		push.setGroupedNotificationMessage(null);
		push.setShowTrayNotification(true);
		push.setShowTrayNotificationsWhenFocused(false);
		push.setShowAppOnTrayClick(true);
		push.setFocusAppOnPush(false);
		// The order matters. Single mode is switched on first so that processQueuedCallback drops
		// a held payload, then multi mode with a no-op handler drains the queue. Only after that
		// does the collecting handler go in, so payloads left by an earlier test never reach
		// callbacks.
		push.setSingleCallback(true);
		push.processQueuedCallback(); // drops a held single payload
		push.setSingleCallback(false);
		push.setCallbackHandler(payload -> { });
		push.processQueuedCallback(); // empties the queue
		push.setCallbackHandler(callbacks::add);
		// The app starts out in the background, as TrayTest expects when it pushes without any
		// activity.
		push.onPause(null);
	}

	/** The notifications that the library has posted to the tray. */
	ShadowNotificationManager tray() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** Runs the main looper until done, while the library's request thread works. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The limit is 10 seconds. On timeout, waitFor returns without failing and leaves the
		// caller's assertion to fail.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// The sleep gives the request thread time to run, and idle then runs whatever it has
			// posted to the main looper.
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Retrieves the device token as the host does; what reached the handler, "ok:" or "error:". */
	String retrieve() throws InterruptedException {
		List<String> result = Collections.synchronizedList(new ArrayList<>());
		push.retrieveDeviceToken(new APSRetrieveDeviceTokenHandler() {
			public void onSuccess(String deviceToken) {
				result.add("ok:" + deviceToken);
			}

			public void onError(String message) {
				result.add("error:" + message);
			}
		});
		// This waits until the handler has answered or a REGISTER service start appears. A stored
		// token or a sender-id error answers directly, and peek leaves the request for GcmStub to
		// take.
		waitFor(() -> !result.isEmpty() || shadowOf(app).peekNextStartedService() != null);
		// The REGISTRATION broadcast and the looper idle inside answerRegistrations complete the
		// handler before the assertion; when no request was started, nothing is answered.
		gcm.answerRegistrations();
		// Exactly one answer is expected; on failure, the message shows every answer received.
		assertEquals(result.toString(), 1, result.size());
		return result.get(0);
	}

	/** Registers the app and sends one message through GCM. */
	void sendPush(String payload) throws InterruptedException {
		String token = retrieve();
		assertTrue(token, token.startsWith("ok:"));
		// Stripping "ok:" leaves the registration id that GcmStub knows and delivers to.
		gcm.send(token.substring("ok:".length()), Map.of("payload", payload));
	}
}
