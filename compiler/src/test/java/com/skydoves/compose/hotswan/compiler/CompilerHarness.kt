package com.skydoves.compose.hotswan.compiler

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.spi.ToolProvider
import kotlin.coroutines.EmptyCoroutineContext
import org.jetbrains.kotlin.cli.common.ExitCode
import org.jetbrains.kotlin.cli.jvm.K2JVMCompiler
import org.junit.jupiter.api.Assertions.assertEquals

/** Compiles sources with the real Kotlin compiler, the Compose plugin and this plugin, as a user does. */
object CompilerHarness {
  private const val PLUGIN_ID = "com.github.skydoves.compose.hotswan.compiler"
  private const val COMPOSE_ID = "androidx.compose.compiler.plugins.kotlin"

  private fun locationOf(className: String): String =
    File(Class.forName(className).protectionDomain.codeSource.location.toURI()).path

  private val baseClasspath = listOf(
    "kotlin.Unit",
    "androidx.compose.runtime.Composer",
    "androidx.collection.ScatterSet",
    "androidx.lifecycle.ViewModel",
    "kotlinx.coroutines.CoroutineScope",
  ).map(::locationOf)

  private val literalsJar = locationOf("com.skydoves.compose.hotswan.literals.HotSwanLiterals")

  /**
   * Writes [sources] (file name to code, package `demo`) under a new folder and compiles them.
   * [options] go to this plugin as `-P` options; [withPlugin] false compiles with Compose alone.
   */
  fun compile(
    sources: Map<String, String>,
    options: Map<String, String> = emptyMap(),
    withLiterals: Boolean = true,
    withPlugin: Boolean = true,
    sourceDir: File = Files.createTempDirectory("src").toFile(),
  ): File {
    sources.forEach { (name, code) -> File(sourceDir, name).writeText("package demo\n\n$code") }
    val out = Files.createTempDirectory("out").toFile()
    val classpath = if (withLiterals) baseClasspath + literalsJar else baseClasspath
    val args = mutableListOf(
      "-no-stdlib", "-no-reflect", "-jvm-target", "17",
      "-classpath", classpath.joinToString(File.pathSeparator),
      "-d", out.path,
      "-Xplugin=" + locationOf("androidx.compose.compiler.plugins.kotlin.ComposePluginRegistrar"),
      "-P", "plugin:$COMPOSE_ID:generateFunctionKeyMetaAnnotations=true",
    )
    if (withPlugin) {
      args += "-Xplugin=" + locationOf("com.skydoves.compose.hotswan.compiler.HotSwanCompilerPluginRegistrar")
      args += "-Xcompiler-plugin-order=$COMPOSE_ID>$PLUGIN_ID"
      options.forEach { (key, value) -> args += listOf("-P", "plugin:$PLUGIN_ID:$key=$value") }
    }
    args += sourceDir.listFiles()!!.map { it.path }.sorted()
    val messages = ByteArrayOutputStream()
    val exit = K2JVMCompiler().exec(PrintStream(messages), *args.toTypedArray())
    assertEquals(ExitCode.OK, exit, messages.toString())
    return out
  }

  fun classNames(out: File): List<String> =
    out.walk().filter { it.extension == "class" }.map { it.nameWithoutExtension }.sorted().toList()

  fun loader(out: File): ClassLoader = URLClassLoader(arrayOf(out.toURI().toURL()), javaClass.classLoader)

  /** The static method [name] of the file class `demo.<fileClass>`. */
  fun function(loader: ClassLoader, fileClass: String, name: String): Method =
    loader.loadClass("demo.$fileClass").methods.single { it.name == name }

  /** `javap -v -p` of a class in [out]. */
  fun javap(out: File, className: String): String {
    val text = StringWriter()
    val javap = ToolProvider.findFirst("javap").orElseThrow()
    javap.run(PrintWriter(text), PrintWriter(text), "-v", "-p", File(out, "demo/$className.class").path)
    return text.toString()
  }
}

/** A headless composition: the host's applier does nothing, since the code emits no nodes. */
class Host {
  private class NoOpApplier : AbstractApplier<Unit>(Unit) {
    override fun insertTopDown(index: Int, instance: Unit) = Unit
    override fun insertBottomUp(index: Int, instance: Unit) = Unit
    override fun remove(index: Int, count: Int) = Unit
    override fun move(from: Int, to: Int, count: Int) = Unit
    override fun onClear() = Unit
  }

  private val composition = Composition(NoOpApplier(), Recomposer(EmptyCoroutineContext))

  /** Sets the content to [body], which calls composables with the composer it gets. */
  fun show(body: (Composer) -> Unit) {
    val content: (Composer, Int) -> Unit = { composer, _ -> body(composer) }
    // The content parameter is a composable lambda, a Function2 once compiled.
    Composition::class.java.getMethod("setContent", Function2::class.java).invoke(composition, content)
  }
}
