/*
 * Keeps the extra field of a push message bundle and later reports it to the tracker as a
 * notification_start event, so init must run before track.
 */
package by.pellevan.internal

import android.os.Bundle

class SayKitNotificationsInternal internal constructor(
    private val sayKitTracker: SayKitTracker,
) {
    private var extra: String? = null

    fun init(data: Bundle?) {
        data ?: return

        val messageId = data.getString("google.message_id")
        if (messageId.isNullOrEmpty()) return

        extra = data.getString("extra", "")
    }

    fun track() {
        val extra1 = extra ?: return
        sayKitTracker.track("notification_start", extra1 = extra1)
    }
}
