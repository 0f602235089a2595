/*
 * Compiles a small Screen/Footer program and two ViewModels through CompilerHarness under
 * different plugin options. It then checks the output in three ways: the generated $Fn$ class
 * names, the arity and javap text of their invoke methods, and how the code behaves when run.
 * Composables run in a headless Host and write into a log list, so every mode must produce the
 * same log. The disabled test instead compares bytes against a Compose-only build.
 */
package com.skydoves.compose.hotswan.compiler

import com.skydoves.compose.hotswan.compiler.CompilerHarness.classNames
import com.skydoves.compose.hotswan.compiler.CompilerHarness.compile
import com.skydoves.compose.hotswan.compiler.CompilerHarness.function
import com.skydoves.compose.hotswan.compiler.CompilerHarness.javap
import com.skydoves.compose.hotswan.compiler.CompilerHarness.loader
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IsolationTest {

  /**
   * The expected logs come from here: label gives greeting plus name, "Hello, Ada", and Sum(1..7)
   * is 1+2+3+4+5+6+10*7 = 91, so Screen logs "sum 91".
   */
  private val screen = mapOf(
    "Screen.kt" to """
      import androidx.compose.runtime.Composable

      private val greeting = "Hello"

      @Composable
      fun Screen(log: MutableList<String>) {
        log += label("Ada")
        log += "sum " + Sum(1, 2, 3, 4, 5, 6, 7)
        Footer(log)
      }

      @Composable
      fun label(name: String): String = greeting + ", " + name

      // Seven parameters, the composer and ${'$'}changed: nine mapped parameters.
      @Composable
      fun Sum(a: Int, b: Int, c: Int, d: Int, e: Int, f: Int, g: Int): Int = a + b + c + d + e + f + 10 * g
    """.trimIndent(),
    "Footer.kt" to """
      import androidx.compose.runtime.Composable

      @Composable
      fun Footer(log: MutableList<String>) {
        log += "footer"
      }
    """.trimIndent(),
  )

  /**
   * Calls the compiled static Screen with the log, the host's composer and a $changed of 1; bit 0
   * forces the body to run, so one setContent fills the log.
   */
  private fun composeScreen(out: File): List<String> {
    val screenFn = function(loader(out), "ScreenKt", "Screen")
    val log = mutableListOf<String>()
    Host().show { composer -> screenFn.invoke(null, log, composer, 1) }
    return log
  }

  private fun invokeParameterCount(out: File, fnClass: String): Int =
    loader(out).loadClass("demo.$fnClass").methods.single { it.name == "invoke" }.parameterCount

  @Test
  fun `full mode isolates each composable and composes what the source says`() {
    val out = compile(screen)

    // Listed in the order classNames sorts them, where uppercase Sum comes before lowercase label.
    val fnClasses = listOf("FooterKt\$Fn\$Footer", "ScreenKt\$Fn\$Screen", "ScreenKt\$Fn\$Sum", "ScreenKt\$Fn\$label")
    assertEquals(fnClasses, classNames(out).filter { "\$Fn\$" in it })
    val loader = loader(out)
    fnClasses.forEach { name ->
      assertEquals(8, invokeParameterCount(out, name))
      assertEquals(Int::class.javaPrimitiveType, loader.loadClass("demo.$name").getField("hotswapVersion").type)
    }
    // Same-file calls go straight to invoke; the call into another file goes through its dispatcher.
    val screenInvoke = javap(out, "ScreenKt\$Fn\$Screen")
    assertTrue("demo/ScreenKt\$Fn\$label.invoke" in screenInvoke)
    assertTrue("demo/ScreenKt\$Fn\$Sum.invoke" in screenInvoke)
    assertTrue("demo/FooterKt.Footer" in screenInvoke)

    assertEquals(listOf("Hello, Ada", "sum 91", "footer"), composeScreen(out))
  }

  @Test
  fun `reserveParams sets the invoke arity and overflow starts past it`() {
    // With reserveParams 4, Sum's nine mapped parameters exceed the arity and must still reach the
    // body, since the log still shows 91.
    val out = compile(screen, mapOf("reserveParams" to "4"))

    assertEquals(4, invokeParameterCount(out, "ScreenKt\$Fn\$Sum"))
    assertEquals(4, invokeParameterCount(out, "FooterKt\$Fn\$Footer"))
    assertEquals(listOf("Hello, Ada", "sum 91", "footer"), composeScreen(out))
  }

  @Test
  fun `library mode isolates nothing and still stamps metadata`() {
    val out = compile(screen, mapOf("libraryMode" to "true"))

    assertEquals(emptyList<String>(), classNames(out).filter { "\$Fn\$" in it })
    assertTrue("HotswanScope" in javap(out, "ScreenKt"))
    assertEquals(listOf("Hello, Ada", "sum 91", "footer"), composeScreen(out))
  }

  @Test
  fun `enabled false leaves the output as Compose alone makes it`() {
    // Both builds share one source folder so they read identical file paths; otherwise paths
    // recorded in the output could make the bytes differ even when the plugin changes nothing.
    val sourceDir = kotlin.io.path.createTempDirectory("src").toFile()
    val composeOnly = compile(screen, withPlugin = false, sourceDir = sourceDir)
    val disabled = compile(screen, mapOf("enabled" to "false"), sourceDir = sourceDir)

    val files = composeOnly.walk().filter { it.isFile }.map { it.relativeTo(composeOnly).path }.sorted().toList()
    assertEquals(files, disabled.walk().filter { it.isFile }.map { it.relativeTo(disabled).path }.sorted().toList())
    files.forEach { assertTrue(File(composeOnly, it).readBytes().contentEquals(File(disabled, it).readBytes()), it) }
  }

  @Test
  fun `ViewModel methods move into Fn objects and the ViewModel behaves the same`() {
    val out = compile(
      mapOf(
        "CartViewModel.kt" to """
          import androidx.lifecycle.ViewModel

          class CartViewModel : ViewModel() {
            private var total = 0

            fun add(price: Int, count: Int): Int {
              total += discounted(price) * count
              return total
            }

            private fun discounted(price: Int): Int = price - price / 10

            fun String.tagged(): String = this + "#" + total

            fun tag(name: String): String = name.tagged()
          }
        """.trimIndent(),
        // An interface listed before the ViewModel superclass.
        "ListViewModel.kt" to """
          import androidx.lifecycle.ViewModel

          interface Named

          class ListViewModel : Named, ViewModel() {
            fun twice(n: Int): Int = n * 2
          }
        """.trimIndent(),
      ),
    )

    // Each method gets a Fn class, private and extension ones included, and ListViewModel is found
    // even though its interface is listed before the ViewModel superclass.
    assertEquals(
      listOf("add", "discounted", "tag", "tagged").map { "CartViewModel\$Fn\$$it" } + "ListViewModel\$Fn\$twice",
      classNames(out).filter { "\$Fn\$" in it },
    )
    val vmClass = loader(out).loadClass("demo.CartViewModel")
    val vm = vmClass.getConstructor().newInstance()
    val add = vmClass.getMethod("add", Int::class.java, Int::class.java)
    // total persists on vm across calls: discounted(100) = 90, times 2 gives 180; then
    // discounted(50) = 45 brings total to 225, which tag appends as "cart#225".
    assertEquals(180, add.invoke(vm, 100, 2))
    assertEquals(225, add.invoke(vm, 50, 1))
    assertEquals("cart#225", vmClass.getMethod("tag", String::class.java).invoke(vm, "cart"))
    val listClass = loader(out).loadClass("demo.ListViewModel")
    assertEquals(6, listClass.getMethod("twice", Int::class.java).invoke(listClass.getConstructor().newInstance(), 3))
  }
}
