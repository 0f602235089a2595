/*
 * Supplies the JVM implementation of the expected nanosecond clock function.
 */
package com.skydoves.compose.stability.runtime

/**
 * Readings are monotonic, so only differences between two calls are meaningful.
 */
internal actual fun currentNanoTime(): Long = System.nanoTime()
