/*
 * Sends the wizard's analytics through the static FlurryAgent client, using one shared reporter
 * from getInstance. wizardCreated starts a session and logs wizard_created. activityStopped logs
 * activity_stopped and then ends the session. The destroy and notification events carry state and
 * stage parameters, each in a fresh map.
 */
package com.solrefen.installation;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/** Reports the wizard's events to Flurry analytics. */
public class FlurryReporter {

	private static FlurryReporter sInstance;

	/**
	 * Synchronized so that concurrent first calls still end up sharing one instance.
	 */
	public static synchronized FlurryReporter getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new FlurryReporter();
		}
		return sInstance;
	}

	/** Starts the analytics session. */
	public void wizardCreated(Context context, String activityName, String defaultKeyboard) {
		FlurryAgent.onStartSession(context);
		Map<String, String> params = new HashMap<String, String>();
		params.put("activity", activityName);
		params.put("default_keyboard", defaultKeyboard);
		FlurryAgent.logEvent("wizard_created", params);
	}

	/** Ends the analytics session. */
	public void activityStopped(Context context, String activityName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("activity", activityName);
		FlurryAgent.logEvent("activity_stopped", params);
		FlurryAgent.onEndSession(context);
	}

	public void wizardDestroyed(Context context, String activityName, String state, String stage) {
		// stateParams returns a new map, so adding the activity here leaves the notification
		// event's parameters untouched.
		Map<String, String> params = stateParams(state, stage);
		params.put("activity", activityName);
		FlurryAgent.logEvent("wizard_destroyed", params);
	}

	public void reportWizardNotification(Context context, String state, String stage) {
		FlurryAgent.logEvent("wizard_notification", stateParams(state, stage));
	}

	private static Map<String, String> stateParams(String state, String stage) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("state", state);
		params.put("stage", stage);
		return params;
	}
}
