/*
 * Each case compiles two versions of Screen in turn and composes both in one Host, so the second
 * setContent reuses the slot table the first left behind. The returned log holds both runs in
 * order. A counter that reads 1 again shows the remembered value was computed again. A counter
 * that reads 2 shows it was kept.
 */
package com.skydoves.compose.hotswan.compiler

import com.skydoves.compose.hotswan.compiler.CompilerHarness.compile
import com.skydoves.compose.hotswan.compiler.CompilerHarness.function
import com.skydoves.compose.hotswan.compiler.CompilerHarness.loader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Swaps played on the JVM: version 1 and version 2 of `Screen.kt` are compiled apart, loaded in
 * their own class loaders over one Compose runtime, and composed in turn in one composition.
 */
class SwapTest {

  private val child = """
    import androidx.compose.runtime.Composable

    @Composable
    fun Child(text: String, log: MutableList<String>) {
      log += text
    }
  """.trimIndent()

  private fun screen(body: String) = """
    import androidx.compose.runtime.Composable
    import androidx.compose.runtime.remember

    @Composable
    fun Screen(log: MutableList<String>) {
    $body
    }
  """.trimIndent()

  /**
   * Each version gets its own output folder and class loader, so both Screen classes coexist. Only
   * the host and log carry over between runs.
   */
  private fun swap(v1: String, v2: String, options: Map<String, String> = emptyMap()): List<String> {
    val host = Host()
    val log = mutableListOf<String>()
    for (body in listOf(v1, v2)) {
      val out = compile(mapOf("Screen.kt" to screen(body), "Child.kt" to child), options)
      val screenFn = function(loader(out), "ScreenKt", "Screen")
      // $changed = 1 forces Screen to run.
      host.show { composer -> screenFn.invoke(null, log, composer, 1) }
    }
    return log
  }

  private val counter = """
    val count = remember { IntArray(1) }
    count[0]++
    log += "count " + count[0]
  """

  @Test
  fun `a statement added before a group keeps the state remembered in it`() {
    // The counter sits inside an `if` group. v2 adds a statement before that group, and the
    // group's key must stay the same so count continues to 2.
    val v1 = "if (log.size >= 0) {\n$counter\n}"
    assertEquals(listOf("count 1", "v2", "count 2"), swap(v1, "log += \"v2\"\n$v1"))
  }

  @Test
  fun `editing a remember initializer computes it again, other edits keep it`() {
    // Changing IntArray(1) to IntArray(2) edits the initializer, so the array is made again and
    // count reads 1. Adding a log line leaves the initializer alone, so count reaches 2.
    assertEquals(listOf("count 1", "count 1"), swap(counter, counter.replace("IntArray(1)", "IntArray(2)")))
    assertEquals(listOf("count 1", "v2", "count 2"), swap(counter, "log += \"v2\"\n$counter"))
  }

  @Test
  fun `a changed literal argument reaches the callee after a swap`() {
    // The second run must log "b" instead of skipping Child, and library mode must behave the
    // same.
    assertEquals(listOf("a", "b"), swap("Child(\"a\", log)", "Child(\"b\", log)"))
    assertEquals(listOf("a", "b"), swap("Child(\"a\", log)", "Child(\"b\", log)", mapOf("libraryMode" to "true")))
  }

  @Test
  fun `adding a group to a body restarts that body`() {
    // The new `if` adds a group to the body, so the counter's remembered array starts over and
    // count reads 1 again.
    val v2 = "$counter\nif (log.size > 100) { remember { 0 } }"
    assertEquals(listOf("count 1", "count 1"), swap(counter, v2))
  }
}
