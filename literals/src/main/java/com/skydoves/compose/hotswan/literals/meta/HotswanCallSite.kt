package com.skydoves.compose.hotswan.literals.meta

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Repeatable
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Call-site metadata attached to a function.
 *
 * @param parentScope GroupKey of the enclosing restart group.
 * @param ordinal Ordinal position within the parent group.
 * @param calleeFqn FQN of the callee.
 * @param stableKey Stable key identifying the call site.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
@Repeatable
public annotation class HotswanCallSite(
  val parentScope: Int,
  val ordinal: Int,
  val calleeFqn: String = "",
  val stableKey: Int,
)
