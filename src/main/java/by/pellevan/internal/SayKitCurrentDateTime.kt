/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss in the default time zone on every read.
 */
package by.pellevan.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class SayKitCurrentDateTime {

    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

    val value: String
        get() = simpleDateFormat.format(Date(System.currentTimeMillis()))
}
