/*
 * Reads the annotations stamped on a compiled composable out of javap text and checks their values
 * against values computed independently. These are the function key, dependencies, scope, remember
 * key and call site. `crc` rebuilds the expected fingerprints, and `value` pulls one `name=value`
 * token from a slice of the text. Each slice starts after the annotation name it checks, so the
 * first match belongs to that annotation.
 */
package com.skydoves.compose.hotswan.compiler

import com.skydoves.compose.hotswan.compiler.CompilerHarness.compile
import com.skydoves.compose.hotswan.compiler.CompilerHarness.javap
import java.util.zip.CRC32
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MetadataTest {
  private val sources = mapOf(
    "Screen.kt" to """
      import androidx.compose.runtime.Composable
      import androidx.compose.runtime.remember

      class Model

      fun helper(): Int = 2

      @Composable
      fun Screen(log: MutableList<String>) {
        val seen = remember { IntArray(helper()) }
        log += Model::class.simpleName + seen.size
        Child(log)
      }
    """.trimIndent(),
    "Child.kt" to """
      import androidx.compose.runtime.Composable

      @Composable
      fun Child(log: MutableList<String>) {
        log += "child"
      }
    """.trimIndent(),
  )

  /**
   * CRC32 over the parts in order with no separator, so crc("ab", "c") equals crc("a", "bc").
   * javap prints the Long with an `l` suffix, which the assertions append.
   */
  private fun crc(vararg parts: String): Long = CRC32().apply { parts.forEach { update(it.toByteArray()) } }.value

  /**
   * The word boundary keeps `ordinal` from matching inside a longer name. The value runs up to the
   * next whitespace. `!!` fails the test when the name is absent.
   */
  private fun String.value(name: String): String = Regex("\\b$name=(\\S+)").find(this)!!.groupValues[1]

  @Test
  fun `composables carry the four annotations with the values their transformers compute`() {
    // Slicing after `void Screen(` skips annotations on the class's other methods.
    val screen = javap(compile(sources), "ScreenKt").substringAfter("void Screen(")
    val functionKey = screen.substringAfter("FunctionKeyMeta(").value("key")

    val dependencies = screen.substringAfter("HotswanDependencies(")
    assertEquals("[\"demo.helper\"]", dependencies.value("methodDependencies"))
    assertEquals("[]", dependencies.value("fieldDependencies"))
    assertEquals("[\"demo.Model\"]", dependencies.value("classDependencies"))

    val scope = screen.substringAfter("HotswanScope(")
    // groupKey must equal Compose's own FunctionKeyMeta key for Screen.
    assertEquals(functionKey, scope.value("groupKey"))
    // Composable callees in tree order: Child, then Screen itself from its restart lambda.
    assertEquals("${crc("demo.Child", "demo.Screen")}l", scope.value("callSequenceFingerprint"))

    val rememberKey = screen.substringAfter("HotswanRememberKey(")
    assertEquals("0", rememberKey.value("ordinal"))
    // Hashes the types of cache's arguments in order: the composer, the Boolean invalid flag and
    // the Function0 block.
    val argumentTypes = crc("androidx.compose.runtime.Composer", "kotlin.Boolean", "kotlin.Function0")
    assertEquals("${argumentTypes}l", rememberKey.value("keyTypesFingerprint"))
    assertEquals("false", rememberKey.value("isComposableLambda"))

    val callSite = screen.substringAfter("HotswanCallSite(")
    assertEquals(functionKey, callSite.value("parentScope"))
    assertEquals("0", callSite.value("ordinal"))
    assertEquals("\"demo.Child\"", callSite.value("calleeFqn"))
  }

  @Test
  fun `an edited decimal or character literal in a composable lambda changes its init fingerprint`() {
    // Compiles a fresh file for each literal; the literal sits inside the composable lambda passed
    // to Wrapper.
    fun initFingerprint(literal: String): String {
      val source = """
        import androidx.compose.runtime.Composable

        @Composable
        fun Screen(log: MutableList<Any>) {
          Wrapper { log += $literal }
        }

        @Composable
        fun Wrapper(content: @Composable () -> Unit) = content()
      """.trimIndent()
      val screen = javap(compile(mapOf("Screen.kt" to source)), "ScreenKt").substringAfter("HotswanRememberKey(")
      return screen.value("initFingerprint")
    }

    // 1.2 and 1.9 differ only after the decimal point, and 'a' and 'b' are Char constants, so each
    // pair must give different fingerprints.
    assertNotEquals(initFingerprint("1.2"), initFingerprint("1.9"))
    assertNotEquals(initFingerprint("'a'"), initFingerprint("'b'"))
  }

  @Test
  fun `without the literals on the classpath the compile succeeds and stamps nothing`() {
    // FunctionKeyMeta still comes from Compose, but no text containing "Hotswan" may appear.
    val screen = javap(compile(sources, withLiterals = false), "ScreenKt")

    assertTrue("FunctionKeyMeta" in screen)
    assertFalse("Hotswan" in screen)
  }
}
