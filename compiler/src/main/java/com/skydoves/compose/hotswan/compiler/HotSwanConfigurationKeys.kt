/*
 * Typed keys the registrar uses to read the enabled flag, the reserved parameter count and library
 * mode.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.config.CompilerConfigurationKey

internal object HotSwanConfigurationKeys {
  val KEY_ENABLED = CompilerConfigurationKey<Boolean>("enabled")
  val KEY_RESERVE_PARAMS = CompilerConfigurationKey<Int>("reserveParams")
  val KEY_LIBRARY_MODE = CompilerConfigurationKey<Boolean>("libraryMode")
}
