/*
 * Stand-in for Flurry's analytics client, which no registry serves and whose service can't be
 * reached here. It holds only the members that FlurryReporter calls, and writes each session start
 * and end, and each event with its parameters, to the Android log under the tag FlurryAgent.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	public static void onStartSession(Context context) {
		Log.i(TAG, "session start: " + context.getPackageName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getPackageName());
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "event " + eventId + " " + parameters);
	}
}
