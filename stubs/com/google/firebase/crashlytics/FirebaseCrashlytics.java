// Stand-in for Firebase Crashlytics, which needs the app's Google services config and Google's
// servers: writes each key, user id and exception to logcat under the tag "FirebaseCrashlytics".
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics
{
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance()
	{
		return instance;
	}

	public void setCustomKey(String key, String value)
	{
		Log.i(TAG, "key " + key + "=" + value);
	}

	public void recordException(Throwable throwable)
	{
		// Only logs the exception's text; nothing is recorded or sent.
		Log.i(TAG, "exception " + throwable);
	}

	public void setUserId(String userId)
	{
		Log.i(TAG, "user id " + userId);
	}
}
