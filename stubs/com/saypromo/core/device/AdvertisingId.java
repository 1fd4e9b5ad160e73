// Stand-in for the SayPromo ad SDK's advertising id: a random UUID, made once and kept in the
// app's shared preferences, and written to logcat under the tag "SayPromo".
package com.saypromo.core.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AdvertisingId
{
	private static String advertisingTrackingId;

	public static void init(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("saypromo", Context.MODE_PRIVATE);
		String id = preferences.getString("advertising_id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("advertising_id", id).apply();
		}
		advertisingTrackingId = id;
		Log.i("SayPromo", "advertising id " + id);
	}

	public static String getAdvertisingTrackingId()
	{
		return advertisingTrackingId;
	}
}
