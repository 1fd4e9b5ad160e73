/*
 * Fetches the advertising id on a background thread and publishes it in value, which reads empty
 * until the first load ends. A flag stops overlapping loads, and the worker clears it afterwards,
 * so a later load fetches again.
 */
package by.pellevan.internal

import android.content.Context
import com.saypromo.core.device.AdvertisingId
import java.util.concurrent.Executors

internal class SayKitAdvertisingId(private val context: Context) {

    @Volatile
    var value: String = ""
        private set
    @Volatile
    private var idLoading = false

    @Synchronized
    fun load() {
        if (idLoading) {
            return
        }
        idLoading = true

        // Each load gets its own executor, which its own task shuts down.
        val service = Executors.newSingleThreadExecutor()
        service.execute {
            AdvertisingId.init(context)
            val id = AdvertisingId.getAdvertisingTrackingId()
            // Fall back to the all-zero id when none is available
            value = if (id.isNullOrEmpty()) {
                "00000000-0000-0000-0000-000000000000"
            } else {
                id
            }
            idLoading = false
            service.shutdownNow()
        }
    }
}
