/*
 * Hooks the HotSwan IR generation extension into the Kotlin compiler, K2 included, after building
 * a HotSwanPluginConfig from three configuration options.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.compiler.plugin.CompilerPluginRegistrar
import org.jetbrains.kotlin.config.CompilerConfiguration

internal class HotSwanCompilerPluginRegistrar : CompilerPluginRegistrar() {

  override val supportsK2: Boolean = true

  override val pluginId: String = "com.github.skydoves.compose.hotswan.compiler"

  override fun ExtensionStorage.registerExtensions(configuration: CompilerConfiguration) {
    // An absent key counts as enabled, so only an explicit false leaves the extension
    // unregistered.
    val enabled = configuration.get(HotSwanConfigurationKeys.KEY_ENABLED, true)
    if (!enabled) return

    // Absent options default to 8 reserved parameters and full mode, which match
    // HotSwanPluginConfig's own defaults.
    val config = HotSwanPluginConfig(
      reserveParams = configuration.get(HotSwanConfigurationKeys.KEY_RESERVE_PARAMS, 8),
      libraryMode = configuration.get(HotSwanConfigurationKeys.KEY_LIBRARY_MODE, false),
    )

    IrGenerationExtension.registerExtension(
      HotSwanIrGenerationExtension(config),
    )
  }
}
