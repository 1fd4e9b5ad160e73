/*
 * Supplies a random 16-character session id that is renewed after more than two idle minutes, then
 * logged and set as a Crashlytics key.
 */
package by.pellevan.internal

class SayKitSession internal constructor(
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics,
    private val sayKitLogger: SayKitLogger,
) {
    val session: String
        get() {
            val currentTime = System.currentTimeMillis()
            val lastTimeDiff = currentTime - lastTime
            // Each read resets lastTime, so idle time counts from the previous read; the first
            // read always renews because lastTime starts at 0.
            lastTime = currentTime
            if (lastTimeDiff > twoMinutes) {
                val session = generateSession()

                lastSession = session

                sayKitLogger.debug("Session: $session")
                sayKitExternalFirebaseCrashlytics.setCustomKey("session", session)
            }
            return lastSession
        }
    
    private var lastTime: Long = 0
    private var lastSession: String = ""

    private fun generateSession(): String {
        val builder = StringBuilder()
        for (t in 0 until 16) {
            val index = (symbols.length * Math.random()).toInt()
            builder.append(symbols[index])
        }
        return builder.toString()
    }
}
