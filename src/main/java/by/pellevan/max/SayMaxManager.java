/*
 * Builds one JSON message per ad callback; the null checks let load, show and failure events share
 * it.
 */
package by.pellevan.max;

import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends each MAX ad event to Unity's SayMaxManager object, method ForwardEvent, as one JSON object:
 * the event name and, where given, the ad's unit id, network and revenue and the error's code and
 * message.
 */
public class SayMaxManager
{
	public static void SendEventToUnityMaxMediation(String eventName, MaxAd ad, MaxError error)
	{
		JSONObject message = new JSONObject();
		try {
			message.put("name", eventName);
			if (ad != null) {
				message.put("adUnitId", ad.getAdUnitId());
				message.put("networkName", ad.getNetworkName());
				message.put("revenue", ad.getRevenue());
			}
			if (error != null) {
				message.put("errorCode", error.getCode());
				message.put("errorMessage", error.getMessage());
			}
		} catch (JSONException e) {
			// The message is still sent after a failed put, carrying the keys added before it.
			Log.e("SayMaxManager", "Failed to put event params", e);
		}
		UnityPlayer.UnitySendMessage("SayMaxManager", "ForwardEvent", message.toString());
	}
}
