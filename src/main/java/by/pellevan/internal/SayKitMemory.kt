/*
 * Reports device memory in MiB through SayKitTracker. Total memory is sent once per instance, on
 * the first track call, and available memory is sent on every call.
 */
package by.pellevan.internal

import android.app.ActivityManager
import android.content.Context

class SayKitMemory(
    context: Context,
    private val sayKitTracker: SayKitTracker
) {
    private val activityManager: ActivityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

    private var isTotalMemoryTracked: Boolean = false

    fun track() {
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Total memory does not change, so it is sent only once per instance.
        if (!isTotalMemoryTracked) {
            isTotalMemoryTracked = true
            // Dividing bytes by bytesInMb (1048576) gives MiB, so 4294967296 becomes 4096.
            sayKitTracker.track("total_memory", param1 = memoryInfo.totalMem / bytesInMb)
        }
        sayKitTracker.track("free_memory", param1 = memoryInfo.availMem / bytesInMb)
    }
}
