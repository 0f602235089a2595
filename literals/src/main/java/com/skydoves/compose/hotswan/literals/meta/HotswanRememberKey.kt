package com.skydoves.compose.hotswan.literals.meta

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Repeatable
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Metadata for a remember call within a scope function.
 *
 * @param ordinal Ordinal position within the parent scope's group.
 * @param keyTypesFingerprint Combined fingerprint of the remember call's key types.
 * @param initFingerprint Fingerprint of the initializer.
 * @param isComposableLambda True if the remembered value is a composable lambda.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@Repeatable
public annotation class HotswanRememberKey(
  val ordinal: Int,
  val keyTypesFingerprint: Long = 0,
  val initFingerprint: Long = 0,
  val isComposableLambda: Boolean = false,
)
