package by.pellevan.internal

/**
 * 1024 * 1024 = 1,048,576 bytes per megabyte.
 */
private const val bytesInMb = 1024 * 1024 // 1mb
