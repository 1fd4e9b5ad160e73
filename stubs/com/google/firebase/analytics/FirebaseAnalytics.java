// Stand-in for Firebase Analytics, which needs the app's Google services config and Google's
// servers: the app instance id is made once and kept in the app's shared preferences, and each
// event is written to logcat under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseAnalytics
{
	private final SharedPreferences preferences;

	private FirebaseAnalytics(Context context)
	{
		preferences = context.getSharedPreferences("firebase_analytics", Context.MODE_PRIVATE);
	}

	public static FirebaseAnalytics getInstance(Context context)
	{
		// Returns a new object per call, unlike Firebase's single instance.
		return new FirebaseAnalytics(context);
	}

	public Task<String> getAppInstanceId()
	{
		String id = preferences.getString("app_instance_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("app_instance_id", id).apply();
		}
		// The task is already complete here.
		return Tasks.forResult(id);
	}

	public void logEvent(String name, Bundle params)
	{
		// Only logged.
		Log.i("FirebaseAnalytics", name + " " + params);
	}
}
