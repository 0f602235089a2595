package com.skydoves.compose.stability.runtime

/**
 * Reads a monotonic clock in nanoseconds; each platform supplies the `actual`.
 */
internal expect fun currentNanoTime(): Long
