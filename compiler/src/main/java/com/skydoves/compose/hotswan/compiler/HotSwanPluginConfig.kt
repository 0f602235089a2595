package com.skydoves.compose.hotswan.compiler

/**
 * Defaults mirror the registrar's fallbacks; change both together.
 */
internal data class HotSwanPluginConfig(
  val reserveParams: Int = 8,
  /**
   * When true, the plugin skips FunctionIsolation, ViewModelMethodIsolation, and
   * MovableGroupInjector, and runs ChangedFlagCleaner earlier.
   * Defaults to false (full mode).
   */
  val libraryMode: Boolean = false,
)
