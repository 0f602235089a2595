package com.skydoves.compose.hotswan.literals.meta

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Dependency metadata attached to a scope function.
 *
 * Dependencies are stored as FQN strings.
 *
 * @param methodDependencies FQNs of methods called within this scope.
 * @param fieldDependencies FQNs of fields read within this scope.
 * @param classDependencies FQNs of types referenced within this scope.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
@MustBeDocumented
public annotation class HotswanDependencies(
  val methodDependencies: Array<String> = [],
  val fieldDependencies: Array<String> = [],
  val classDependencies: Array<String> = [],
)
