/*
 * Defines the number of bytes in one megabyte, 1024 × 1024.
 */
package by.pellevan.internal

internal const val bytesInMb = 1024 * 1024 // 1mb
