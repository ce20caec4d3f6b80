/*
 * Tests device-token retrieval through the cloud and GCM that PushTestBase sets up. A fresh
 * instance rejects null arguments and any call made before enable. The first token costs one push
 * cloud request, and later retrievals come from the store. clearStatus forces a new registration,
 * and errors from both the cloud and GCM reach onError.
 */
package com.solroro.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeviceTokenTest extends PushTestBase {

	@Test
	public void enableChecksItsArgumentsAndIsNeededFirst() {
		APSCloudPush fresh = new APSCloudPush();
		String message = assertThrows(IllegalArgumentException.class, () -> fresh.enable(null, null)).getMessage();
		assertTrue(message, message.contains("ctx") && message.contains("appKey"));
		assertThrows(IllegalStateException.class, () -> fresh.retrieveDeviceToken(null));
		assertThrows(IllegalStateException.class, fresh::clearStatus);
		// The shared push instance, enabled in PushTestBase, reports its type in lower case.
		assertEquals("gcm", push.getPushType());
	}

	@Test
	public void tokenComesThroughCloudAndGcmThenFromStore() throws Exception {
		int requests = cloud.requests();
		String first = retrieve();
		// GcmStub mints tokens as sender id, a colon and a UUID, and 1001 is APP_KEY's sender id.
		assertTrue(first, first.startsWith("ok:1001:"));
		assertEquals(first, retrieve());
		// Two retrievals make one request, because the second is answered from the stored token.
		assertEquals(requests + 1, cloud.requests());
	}

	@Test
	public void clearStatusRegistersAgain() throws Exception {
		String first = retrieve();
		push.clearStatus();
		String second = retrieve();
		assertTrue(second, second.startsWith("ok:1001:"));
		// Each registration mints a new UUID, so a re-registration yields a different token.
		assertNotEquals(first, second);
	}

	@Test
	public void unknownKeyAndGcmErrorReachOnError() throws Exception {
		push.enable(app, "unknown");
		assertEquals("error:Failed receiving GCM SenderId. Unknown app key: unknown", retrieve());
		push.enable(app, "no-sender");
		assertEquals("error:INVALID_SENDER", retrieve());
	}
}
