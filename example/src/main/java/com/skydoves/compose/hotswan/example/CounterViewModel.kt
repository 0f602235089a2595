/*
 * Stores scaled values and returns their integer average; the nth recorded value is multiplied by
 * n.
 */
package com.skydoves.compose.hotswan.example

import androidx.lifecycle.ViewModel

class CounterViewModel : ViewModel() {
  private val values = mutableListOf<Int>()

  fun record(value: Int): Int {
    values += value * scale()
    return values.sum() / values.size
  }

  private fun scale(): Int = values.size + 1
}
