/*
 * Defines three composables that App calls in order. Greeting logs a patchable greeting, and
 * Counter keeps a running total in a remembered one-element array. App logs the Counter result and
 * the ViewModel average. On the first composition, Counter(step = 2) returns 2.
 */
package com.skydoves.compose.hotswan.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.skydoves.compose.hotswan.literals.HotSwanLiterals

@Composable
fun Greeting(name: String, log: MutableList<String>) {
  // A literal the IDE side can patch without a swap.
  val greeting = HotSwanLiterals.getString("greeting", "Hello")
  log += "$greeting, $name!"
}

@Composable
fun Counter(step: Int): Int {
  val total = remember { IntArray(1) }
  total[0] += step
  return total[0]
}

@Composable
fun App(viewModel: CounterViewModel, log: MutableList<String>) {
  Greeting("Compose", log)
  log += "Counter total ${Counter(step = 2)}"
  log += "ViewModel average ${viewModel.record(10)}"
}
