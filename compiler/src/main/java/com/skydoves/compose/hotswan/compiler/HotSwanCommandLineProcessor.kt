/*
 * Turns the plugin's `-P` options into typed entries of the compiler configuration. The compiler
 * matches each option to `pluginOptions` under `pluginId` and calls `processOption` once per
 * value. That method parses the text and stores it under a `HotSwanConfigurationKeys` key, where
 * the registrar reads it.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.compiler.plugin.AbstractCliOption
import org.jetbrains.kotlin.compiler.plugin.CliOption
import org.jetbrains.kotlin.compiler.plugin.CommandLineProcessor
import org.jetbrains.kotlin.config.CompilerConfiguration

/**
 * Reads `-P plugin:com.github.skydoves.compose.hotswan.compiler:<option>=<value>` into
 * [HotSwanConfigurationKeys], where [HotSwanCompilerPluginRegistrar] reads them.
 */
internal class HotSwanCommandLineProcessor : CommandLineProcessor {

  /**
   * Must equal the id in the `plugin:<id>:<option>=<value>` arguments, as the test harness builds
   * them.
   */
  override val pluginId: String = "com.github.skydoves.compose.hotswan.compiler"

  override val pluginOptions: Collection<AbstractCliOption> = listOf(
    CliOption("enabled", "<true|false>", "Runs the plugin; false leaves the code as Compose makes it", required = false),
    CliOption("reserveParams", "<count>", "Parameters of each generated invoke", required = false),
    CliOption("libraryMode", "<true|false>", "Stamps metadata only, without isolation", required = false),
  )

  override fun processOption(option: AbstractCliOption, value: String, configuration: CompilerConfiguration) {
    // A name with no branch stores nothing. `toBoolean` gives true only for "true" in any case, so
    // "yes" stores false. `toInt` throws NumberFormatException on text such as "four".
    when (option.optionName) {
      "enabled" -> configuration.put(HotSwanConfigurationKeys.KEY_ENABLED, value.toBoolean())
      "reserveParams" -> configuration.put(HotSwanConfigurationKeys.KEY_RESERVE_PARAMS, value.toInt())
      "libraryMode" -> configuration.put(HotSwanConfigurationKeys.KEY_LIBRARY_MODE, value.toBoolean())
    }
  }
}
