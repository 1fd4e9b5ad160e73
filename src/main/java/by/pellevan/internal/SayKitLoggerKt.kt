/*
 * Logcat tag shared by every SayKitLogger message.
 */
package by.pellevan.internal

internal const val tag = "SayKitLogger"
