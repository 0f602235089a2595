/*
 * Runs the plugin's IR transformers over the whole module one at a time, so each pass sees the
 * tree left by the passes before it and the order of calls matters. GroupKeyStabilizer always runs
 * first. config.libraryMode then picks either a shorter chain that ends early or the full chain.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrGenerationExtension
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.declarations.IrModuleFragment

internal class HotSwanIrGenerationExtension(
  private val config: HotSwanPluginConfig,
) : IrGenerationExtension {

  override fun generate(
    moduleFragment: IrModuleFragment,
    pluginContext: IrPluginContext,
  ) {
    // Runs first, in both modes

    moduleFragment.transform(GroupKeyStabilizer(pluginContext), null)

    // ChangedFlagCleaner runs here right after RememberKeyTransformer, ahead of the four Hotswan
    // transformers. Full mode runs it only after the two isolation transformers.
    if (config.libraryMode) {
      // Library mode: a reduced set of transformers

      moduleFragment.transform(RememberKeyTransformer(pluginContext), null)

      moduleFragment.transform(ChangedFlagCleaner(pluginContext), null)
      moduleFragment.transform(HotswanDependenciesTransformer(pluginContext), null)
      moduleFragment.transform(HotswanScopeTransformer(pluginContext), null)
      moduleFragment.transform(HotswanRememberKeyTransformer(pluginContext), null)
      moduleFragment.transform(HotswanCallSiteTransformer(pluginContext), null)

      // Skips FunctionIsolation, ViewModelMethodIsolation and MovableGroupInjector.
      return
    }

    // Full mode: all transformers

    moduleFragment.transform(RememberKeyTransformer(pluginContext), null)

    moduleFragment.transform(HotswanDependenciesTransformer(pluginContext), null)
    moduleFragment.transform(HotswanScopeTransformer(pluginContext), null)
    moduleFragment.transform(HotswanRememberKeyTransformer(pluginContext), null)
    moduleFragment.transform(HotswanCallSiteTransformer(pluginContext), null)
    // Only this transformer and the next one are constructed with config, which carries
    // reserveParams.
    moduleFragment.transform(FunctionIsolationTransformer(pluginContext, config), null)
    moduleFragment.transform(ViewModelMethodIsolationTransformer(pluginContext, config), null)
    moduleFragment.transform(ChangedFlagCleaner(pluginContext), null)

    // Runs after ChangedFlagCleaner

    moduleFragment.transform(MovableGroupInjector(pluginContext), null)
  }
}
