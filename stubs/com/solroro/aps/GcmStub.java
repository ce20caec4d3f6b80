/*
 * Stand-in for Google's GCM, its service on the device and its servers, which can't be had here.
 * It takes the REGISTER requests that the app started (Robolectric records them), answers each with
 * a REGISTRATION broadcast carrying a registration id it mints for that app and sender, or an
 * "error" where the sender is missing, and delivers a message to a registration id as a RECEIVE
 * broadcast with the message's data as string extras.
 */
package com.solroro.aps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GcmStub {

	private final Application device;
	private final Map<String, String> packageByRegistrationId = new HashMap<>();

	public GcmStub(Application device) {
		this.device = device;
	}

	/** Answers the REGISTER requests started since the last call; returns how many there were. */
	public int answerRegistrations() {
		int answered = 0;
		Intent request;
		// Real GCM answers a REGISTER request by itself, whereas here nothing is answered until a
		// test calls answerRegistrations.
		while ((request = shadowOf(device).getNextStartedService()) != null) {
			if (!"com.google.android.c2dm.intent.REGISTER".equals(request.getAction())
					|| !"com.google.android.gsf".equals(request.getPackage())) {
				continue;
			}
			PendingIntent app = request.getParcelableExtra("app");
			String appPackage = app.getCreatorPackage();
			String sender = request.getStringExtra("sender");
			Intent answer = new Intent("com.google.android.c2dm.intent.REGISTRATION");
			answer.setPackage(appPackage);
			if (sender == null || sender.isEmpty()) {
				answer.putExtra("error", "INVALID_SENDER");
			} else {
				String registrationId = sender + ":" + UUID.randomUUID();
				packageByRegistrationId.put(registrationId, appPackage);
				answer.putExtra("registration_id", registrationId);
			}
			device.sendBroadcast(answer);
			answered++;
		}
		shadowOf(Looper.getMainLooper()).idle();
		return answered;
	}

	/** Delivers a message to the app that holds the registration id; false for an unknown id. */
	public boolean send(String registrationId, Map<String, String> data) {
		String target = packageByRegistrationId.get(registrationId);
		if (target == null) {
			return false;
		}
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(target);
		for (Map.Entry<String, String> entry : data.entrySet()) {
			message.putExtra(entry.getKey(), entry.getValue());
		}
		device.sendBroadcast(message);
		shadowOf(Looper.getMainLooper()).idle();
		return true;
	}
}
