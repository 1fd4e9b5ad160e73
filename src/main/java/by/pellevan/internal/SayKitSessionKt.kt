/*
 * Holds the session idle limit in milliseconds and the session id alphabet.
 */
package by.pellevan.internal

internal const val twoMinutes = 120000 // 2 minutes

internal const val symbols = "qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM1234567890"
