// Stand-in for the Unity engine host: it holds the activity that the host sets and writes each
// message sent to a Unity object to logcat under the tag "UnityPlayer".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// Only logs; no Unity object receives the message.
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
