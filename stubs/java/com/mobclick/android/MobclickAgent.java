// Stand-in for the outside analytics SDK, not the SDK itself: it sends nothing anywhere and
// only records each call in the local log (Log.d) so the app's code runs unchanged.
package com.mobclick.android;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getSimpleName();
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + name(context));
	}

	public static void onError(Context context) {
		Log.d(TAG, "onError " + name(context));
	}

	public static void onEvent(Context context, String eventId, String label) {
		Log.d(TAG, "onEvent " + name(context) + " " + eventId + " " + label);
	}
}
