/*
 * Reports how the app was installed by sending the Play install referrer and the installer package
 * name through SayKitTracker. The referrer is fetched asynchronously as soon as the object is
 * built, and track is called separately. Whichever of the two finishes second sends the referrer
 * event, and isReferrerSent keeps that to one send. A successful result is also signalled to
 * Unity.
 */
package by.pellevan.internal

import android.content.Context
import android.content.pm.InstallSourceInfo
import android.os.Build

import androidx.annotation.RequiresApi

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.unity3d.player.UnityPlayer

class SayKitInstallReferrer(
    private val context: Context,
    private val sayKitExternalFirebaseCrashlytics: SayKitExternalFirebaseCrashlytics,
    private val sayKitLogger: SayKitLogger,
    private val sayKitTracker: SayKitTracker
) {
    /**
     * Null until the referrer service answers; after that it holds either the fetched details or
     * an error label.
     */
    private var installReferrerData: InstallReferrerData? = null
    /**
     * Taken from track's argument and set again once the referrer event goes out; while it is
     * true, no referrer event is tracked.
     */
    private var isReferrerSent: Boolean = false
    /**
     * Becomes true on the first track call, which lets a late referrer callback send its event
     * itself.
     */
    private var isSystemEventsCalled: Boolean = false

    init {
        val referrerClient = InstallReferrerClient.newBuilder(context).build()

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // Every response code is turned into stored data, so a failure still
                        // produces an install_referrer_error event carrying the code's name.
                        updateInstallReferrerData(getInstallReferrerData(referrerClient))
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        updateInstallReferrerData(InstallReferrerData.Error("FEATURE_NOT_SUPPORTED"))
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        updateInstallReferrerData(InstallReferrerData.Error("SERVICE_UNAVAILABLE"))
                    }

                    InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
                        updateInstallReferrerData(InstallReferrerData.Error("PERMISSION_ERROR"))
                    }

                    InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                        updateInstallReferrerData(InstallReferrerData.Error("DEVELOPER_ERROR"))
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                        updateInstallReferrerData(InstallReferrerData.Error("SERVICE_DISCONNECTED"))
                    }

                    else -> {
                        updateInstallReferrerData(InstallReferrerData.Error("Unknown response code"))
                    }
                }

                referrerClient.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {
                // ignore
            }
        })
    }

    /**
     * Passing true suppresses the referrer event from then on, while the installer event is
     * tracked on every call.
     */
    fun track(referrerSent: Boolean) {
        isReferrerSent = referrerSent
        isSystemEventsCalled = true
        trackInstallReferrer()
        trackInstallerInfo()
    }

    private fun getInstallReferrerData(installReferrerClient: InstallReferrerClient): InstallReferrerData {
        return try {
            val response = installReferrerClient.installReferrer

            InstallReferrerData.Result(
                response.googlePlayInstantParam,
                response.installBeginTimestampSeconds,
                response.referrerClickTimestampSeconds,
                response.installReferrer
            )
        } catch (t: Throwable) {
            sayKitLogger.error("Failed to get referrer details", t)

            // A failure while reading the details becomes an Error that includes the exception
            // message, so it is still reported as install_referrer_error.
            InstallReferrerData.Error("Failed to get referrer details (${t.message})")
        }
    }

    private sealed class InstallReferrerData {
        class Error(
            val message: String
        ) : InstallReferrerData()

        class Result(
            val googlePlayInstantParam: Boolean,
            val installBeginTimestampSeconds: Long,
            val referrerClickTimestampSeconds: Long,
            val installReferrer: String?
        ) : InstallReferrerData()
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getInstallSourceInfo(): InstallSourceInfo? {
        return try {
            context.packageManager
                .getInstallSourceInfo(context.packageName)
        } catch (e: Throwable) {
            sayKitLogger.error("Failed to get install source info", e)
            null
        }
    }

    private fun getInstallerPackageName(): String? {
        // On Android R and later, the installing package comes unfiltered from InstallSourceInfo.
        // On older versions, only names in validInstallers are kept, and any other installer
        // counts as unknown.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getInstallSourceInfo()
                ?.installingPackageName
        } else {
            context.packageManager.getInstallerPackageName(context.packageName)
                ?.let { installer ->
                    if (installer in validInstallers) {
                        installer
                    } else {
                        null
                    }
                }
        }
    }

    private fun trackInstallerInfo() {
        val installer = getInstallerPackageName()
        // With no known installer, play_store is sent without parameters; otherwise param1 is 1
        // and extra1 holds the installer name.
        if (null == installer) {
            sayKitTracker.track("play_store")
        } else {
            sayKitTracker.track(
                "play_store",
                param1 = 1L,
                extra1 = installer
            )
        }
    }

    private fun trackInstallReferrer() {
        if (isReferrerSent) {
            return
        }

        // Until the service has answered there is nothing to send, and the flag stays false so the
        // later callback can send the event.
        val capturedData = installReferrerData ?: return
        isReferrerSent = true
        when (capturedData) {
            is InstallReferrerData.Error -> {
                sayKitTracker.track(
                    eventName = "install_referrer_error",
                    extra1 = capturedData.message
                )
            }

            is InstallReferrerData.Result -> {
                // The positional params are the click time, then the install begin time (both in
                // seconds), then 1 for a Google Play Instant install or 0 otherwise.
                sayKitTracker.track(
                    "install_referrer",
                    capturedData.referrerClickTimestampSeconds,
                    capturedData.installBeginTimestampSeconds,
                    if (capturedData.googlePlayInstantParam) 1L else 0L,
                    extra1 = capturedData.installReferrer
                )

                // The Unity message is sent only for a successful result. Any failure is logged
                // and recorded rather than thrown out of track or the referrer callback.
                try {
                    UnityPlayer.UnitySendMessage(
                        "SayKitBridje",
                        "UpdateInstallRefferer",
                        "true"
                    )
                } catch (t: Throwable) {
                    sayKitLogger.error("Failed to send unity message", t)
                    sayKitExternalFirebaseCrashlytics.recordException(t)
                }
            }
        }
    }

    private fun updateInstallReferrerData(installReferrerData: InstallReferrerData) {
        this.installReferrerData = installReferrerData
        // If track has already run, the referrer event is sent now; otherwise it waits for the
        // first track call.
        if (isSystemEventsCalled) {
            trackInstallReferrer()
        }
    }
}
