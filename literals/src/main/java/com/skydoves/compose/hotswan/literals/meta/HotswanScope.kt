package com.skydoves.compose.hotswan.literals.meta

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Repeatable
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Scope metadata attached to a scope function.
 *
 * @param groupKey GroupKey of the restart group.
 * @param parentGroupKey GroupKey of the parent restart group.
 * @param scopeType Kind of scope; 0 when unset.
 * @param fingerprint Fingerprint of the scope.
 * @param callSequenceFingerprint Fingerprint of the sequence of calls in the scope body.
 * @param rememberSlotCount Number of remember slots in this scope body.
 * @param structuralAdditionRisk Risk level of structural additions in this scope.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@Repeatable
public annotation class HotswanScope(
  val groupKey: Int,
  val parentGroupKey: Int = 0,
  val scopeType: Byte = 0,
  val fingerprint: Long = 0,
  val callSequenceFingerprint: Long = 0,
  val rememberSlotCount: Short = 0,
  val structuralAdditionRisk: Byte = 0,
)
