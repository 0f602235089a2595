/*
 * Runs a small demo end to end: it encodes a literal patch mapping "greeting" to "Hi" into a
 * protocol frame, decodes the frame and passes its entries to HotSwanLiterals.update, then
 * composes App once in a headless composition. Afterwards it prints the log App wrote and the $Fn$
 * class names found where CounterViewModel was loaded from.
 */
package com.skydoves.compose.hotswan.example

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import com.skydoves.compose.hotswan.literals.HotSwanLiterals
import com.skydoves.compose.hotswan.protocol.Messages
import com.skydoves.compose.hotswan.protocol.Protocol
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext

/** The host's part: this program emits no nodes, so its applier has nothing to do. */
private class NoOpApplier : AbstractApplier<Unit>(Unit) {
  override fun insertTopDown(index: Int, instance: Unit) = Unit
  override fun insertBottomUp(index: Int, instance: Unit) = Unit
  override fun remove(index: Int, count: Int) = Unit
  override fun move(from: Int, to: Int, count: Int) = Unit
  override fun onClear() = Unit
}

fun main() {
  // The IDE side sends a literal patch; the app decodes it and applies it.
  val frame = Protocol.encodeLiteralPatch(Messages.LiteralPatchData(patches = mapOf("greeting" to "Hi")))
  val patch = Protocol.decodeLiteralPatch(frame)
  // The update is applied before setContent, so the composition below runs after it.
  HotSwanLiterals.update(patch.patches)
  println("Literal patch: ${frame.size}-byte frame, patches ${patch.patches}")

  val log = mutableListOf<String>()
  val viewModel = CounterViewModel()
  val composition = Composition(NoOpApplier(), Recomposer(EmptyCoroutineContext))
  composition.setContent { App(viewModel, log) }
  // setContent composes once; the log is printed only after dispose, when everything App appended
  // is in it.
  composition.dispose()
  log.forEach(::println)

  val classes = File(CounterViewModel::class.java.protectionDomain.codeSource.location.toURI())
  val generated = classes.walk().filter { "\$Fn\$" in it.name }.map { it.nameWithoutExtension }.sorted()
  println("Generated \$Fn\$ classes: ${generated.toList()}")
}
