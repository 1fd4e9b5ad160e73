/*
 * Turns each tracked event into one JSON line and queues it on a SayEndpoint batch. The line
 * combines the event's params with device and player state, the session id and the current time.
 * update fills that state and sets the endpoint URL, so events tracked before it carry empty
 * strings and zeros and have no URL set. Priority events are flagged to the endpoint, and
 * trackImmediately also forces a flush.
 */
package by.pellevan.internal

import android.content.Context
import by.pellevan.SayEndpoint
import org.json.JSONObject

class SayKitTracker internal constructor(
    context: Context,
    private val sayKitCurrentDateTime: SayKitCurrentDateTime,
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics,
    private val sayKitLogger: SayKitLogger,
    private val sayKitSession: SayKitSession,
) {
    private var deviceId: String? = null
    private var deviceName: String? = null
    private var deviceOs: String? = null
    private var hCurrency: Int? = null
    private var idfa: String? = null
    private var isDeviceIdAdded = false
    private var level: Int? = null
    private var sCurrency: Int? = null
    /**
     * Counts events since this tracker was created; it is incremented before each event, so the
     * first event has sequence 1.
     */
    private var sequence: Long = 0
    private var version: String? = null

    private val sayEndpoint = SayEndpoint(
        context,
        sayKitExternalFirebaseCrashlytics,
        sayKitLogger,
    )

    init {
        sayEndpoint.run {
            open()
            addSslPin("*.analytics.example", "sha256/4a6cPehI7OG6cuDZka5NDZ7FR8a60d3auda+sKfg4Ng=")
            // 5000 is the batch interval that trackImmediately skips by flushing at once.
            autoFlush(5000)
        }
    }

    fun track(
        eventName: String,
        param1: Long? = null,
        param2: Long? = null,
        param3: Long? = null,
        param4: Long? = null,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        // Ordinary events go out with priority false unless the private track finds a priority
        // name.
        track(
            false,
            eventName,
            param1,
            param2,
            param3,
            param4,
            extra1,
            extra2,
            tag,
        )
    }

    fun trackImmediately(eventName: String, extra: String) {
        track(
            true,
            eventName,
            extra1 = extra,
        )
        // FYI: We don't want to wait batch interval (5s)
        sayEndpoint.flushRequests()
    }

    fun update(
        hCurrency: Int,
        sCurrency: Int,
        level: Int,
        segment: Int,
        appKey: String?,
        deviceId: String?,
        deviceName: String?,
        deviceOs: String?,
        idfa: String?,
        version: String?,
    ) {
        this.hCurrency = hCurrency
        this.sCurrency = sCurrency
        this.deviceId = deviceId
        this.deviceName = deviceName
        this.deviceOs = deviceOs
        this.idfa = idfa
        this.level = level
        // A positive segment is appended to the version: version 1.4 with segment 2 gives 1.4.2,
        // and zero or a negative segment leaves it unchanged.
        this.version = if (segment > 0) "$version.$segment" else version
        sayEndpoint.setUrl("https://track.analytics.example/events/$appKey")
        // The Crashlytics user id is set only for the first non-null deviceId; later ids still go
        // into events but not to Crashlytics.
        if (!isDeviceIdAdded && deviceId != null) {
            isDeviceIdAdded = true
            sayKitExternalFirebaseCrashlytics.setUserId(deviceId)
        }
    }

    private fun track(
        priority: Boolean,
        eventName: String,
        param1: Long? = null,
        param2: Long? = null,
        param3: Long? = null,
        param4: Long? = null,
        extra1: String? = null,
        extra2: String? = null,
        tag: String? = null,
    ) {
        ++sequence

        val json = JSONObject()
        // Reading the session here can start a new session id if more than two minutes passed
        // since the previous read.
        val session = sayKitSession.session
        try {
            json.put("time", sayKitCurrentDateTime.value)
            json.put("sequence", sequence)
            json.put("session", session)
            json.put("idfa", idfa ?: "")
            json.put("device_id", deviceId ?: "")
            json.put("device_os", deviceOs ?: "")
            json.put("device_name", deviceName ?: "")
            json.put("version", version ?: "")
            json.put("event", eventName)

            json.put("tag", tag ?: "")
            json.put("param1", param1 ?: 0L)
            json.put("param2", param2 ?: 0L)
            json.put("extra", extra1 ?: "")
            json.put("param3", param3 ?: 0L)

            json.put("param4", param4 ?: 0L)
            json.put("extra2", extra2 ?: "")

            json.put("level", level ?: 0)
            json.put("scurrency", sCurrency ?: 0)
            json.put("hcurrency", hCurrency ?: 0)
        } catch (error: Throwable) {
            // A failed put is logged and recorded, but the event is still sent with the fields put
            // before the failure.
            sayKitLogger.error("Failed to put json params", error)
            sayKitExternalFirebaseCrashlytics.recordException(error)
        }


        val jsonString = json.toString()
        sayKitLogger.debug("Event: $jsonString")

        // For example, imp_banner is priority through the imp_ prefix, level_started through the
        // list, and any event through trackImmediately.
        val priorityEvent = priority or priorityEvents.contains(eventName) or priorityPrefixes.any { prefix ->
            eventName.startsWith(prefix)
        }
        sayEndpoint.addBatchRequest(
            jsonString,
            SayEndpoint.batch.appendWithNewLine,
            priorityEvent,
        )
    }
}
