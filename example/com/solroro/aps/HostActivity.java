/*
 * Activity used as the host app: install registers it with Robolectric's package manager as the
 * launcher activity, which IntentReceiver's getLaunchIntentForPackage relies on. Its onResume and
 * onPause forward to APSCloudPush, which is how the library learns whether the app is in front and
 * when to deliver queued payloads.
 */
package com.solroro.aps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The host app's activity: it tells the library when it comes to front and when it leaves.
 */
public class HostActivity extends Activity {

	/** Makes this the app's launcher activity, as the host app's own manifest would. */
	static void install(Application app) {
		ComponentName name = new ComponentName(app, HostActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, launcher);
	}

	@Override
	protected void onResume() {
		super.onResume();
		APSCloudPush.getInstance().onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		APSCloudPush.getInstance().onPause(this);
	}
}
