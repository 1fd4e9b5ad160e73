/*
 * Installer package names accepted by SayKitInstallReferrer below Android R.
 */
package by.pellevan.internal

internal val validInstallers = arrayOf(
    "com.android.vending",
    "com.google.android.feedback"
)
