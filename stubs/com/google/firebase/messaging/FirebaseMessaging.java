// Stand-in for Firebase Cloud Messaging, which needs the app's Google services config and Google's
// servers: the token is made once, kept for the process, and written to logcat under the tag
// "FirebaseMessaging".
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	/**
	 * New each process; an FCM token lasts across launches.
	 */
	private final String token = UUID.randomUUID().toString();

	public static FirebaseMessaging getInstance()
	{
		return instance;
	}

	public Task<String> getToken()
	{
		Log.i("FirebaseMessaging", "token " + token);
		return Tasks.forResult(token);
	}
}
