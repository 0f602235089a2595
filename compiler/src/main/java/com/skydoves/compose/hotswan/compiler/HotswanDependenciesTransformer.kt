/*
 * Adds a HotswanDependencies annotation to each composable function's IR, listing the functions,
 * fields and classes its body refers to. The annotation class and the String and Array<String>
 * types are resolved once, when the transformer is constructed. For each function,
 * visitSimpleFunction runs a DependencyCollector over the body, filters out library names with
 * shouldRecord, and sorts each group. buildAnnotationCall then turns the three sorted lists into a
 * constructor call with one string vararg per parameter, and that call is appended to the
 * function's annotations.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrClassReference
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrGetField
import org.jetbrains.kotlin.ir.expressions.IrSetField
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrVarargImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.types.IrSimpleType
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.types.typeWith
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Visits every simple function. When the function is `@Composable`, is not a preview and has no
 * `@HotswanDependencies` already, finds the symbol references in its body (calls, field
 * accesses, class references) and appends the annotation with the collected dependencies.
 *
 * Library symbols (kotlin.*, kotlinx.coroutines.*, androidx.compose.ui.*, the
 * `compose-hotswan-literals` runtime, etc.) are excluded.
 */
internal class HotswanDependenciesTransformer(
  private val pluginContext: IrPluginContext,
) : IrElementTransformerVoid() {

  private val annotationClassId = ClassId(
    FqName("com.skydoves.compose.hotswan.literals.meta"),
    Name.identifier("HotswanDependencies"),
  )

  /**
   * This is null when the annotation class cannot be resolved from the compilation's dependencies;
   * visitSimpleFunction then leaves every function unchanged.
   */
  private val annotationClass: IrClass? =
    pluginContext.referenceClass(annotationClassId)?.owner

  // Build String and Array<String> types once for re-use across composables.
  private val stringType: IrType = pluginContext.irBuiltIns.stringType
  /**
   * This Array<String> type is shared by all three vararg arguments of every annotation built.
   */
  private val arrayOfStringType: IrSimpleType =
    pluginContext.irBuiltIns.arrayClass.typeWith(stringType)

  override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
    // Without the HotswanDependencies annotation class there is nothing to add.
    if (annotationClass == null) return super.visitSimpleFunction(declaration)

    // Only `@Composable` functions.
    if (declaration.isComposable().not()) return super.visitSimpleFunction(declaration)

    // Already annotated.
    if (declaration.hasHotswanDependenciesAlready()) return super.visitSimpleFunction(declaration)

    // Skip @Preview / @PreviewParameter functions.
    if (declaration.isPreviewFunction()) return super.visitSimpleFunction(declaration)

    // Walk the body and gather dependency FQNs.
    val collector = DependencyCollector(declaration)

    // A function without a body leaves all three sets empty, but it still gets an annotation with
    // empty arrays. Sorting below makes the output independent of visit order: for example, b.Foo
    // seen before a.bar is written as a.bar, b.Foo.
    declaration.body?.accept(collector, null)

    // Build the annotation expression and add it to the function.
    val annotationCall = buildAnnotationCall(
      methods = collector.methodDeps.toSortedSet().toList(),
      fields = collector.fieldDeps.toSortedSet().toList(),
      classes = collector.classDeps.toSortedSet().toList(),
    )
    if (annotationCall != null) {
      // The call is appended, so any annotations already on the function are kept.
      declaration.annotations = declaration.annotations + annotationCall
    }

    // The children are still transformed, so functions declared inside this one are checked and
    // annotated on their own.
    return super.visitSimpleFunction(declaration)
  }

  /**
   * This matches the simple name only, so an annotation class named Composable in any package
   * counts.
   */
  private fun IrSimpleFunction.isComposable(): Boolean =
    annotations.any {
      val cls = it.type.classOrNull?.owner
      cls?.name?.asString() == "Composable"
    }

  private fun IrSimpleFunction.isPreviewFunction(): Boolean =
    annotations.any {
      val clsName = it.type.classOrNull?.owner?.name?.asString()
      clsName == "Preview" || clsName == "PreviewParameter"
    }

  /**
   * Unlike the simple-name checks, this compares the full qualified name.
   */
  private fun IrSimpleFunction.hasHotswanDependenciesAlready(): Boolean =
    annotations.any {
      val cls = it.type.classOrNull?.owner
      cls?.fqNameWhenAvailable?.asString() ==
        "com.skydoves.compose.hotswan.literals.meta.HotswanDependencies"
    }

  /**
   * The class is inner so that it can use the outer shouldRecord and isComposable. Its three sets
   * drop duplicates, so a symbol referenced many times is listed once.
   */
  private inner class DependencyCollector(
    private val owningFn: IrSimpleFunction,
  ) : IrVisitorVoid() {
    val methodDeps: MutableSet<String> = LinkedHashSet()
    val fieldDeps: MutableSet<String> = LinkedHashSet()
    val classDeps: MutableSet<String> = LinkedHashSet()

    /**
     * This is empty when the function has no qualified name, and the self-call check then compares
     * callees against the empty string.
     */
    private val owningFqn = owningFn.fqNameWhenAvailable?.asString().orEmpty()

    /**
     * Visiting children from every element lets nested expressions, including lambda bodies, reach
     * the specific visit methods below.
     */
    override fun visitElement(element: IrElement) {
      element.acceptChildren(this, null)
    }

    override fun visitCall(expression: IrCall) {
      val callee = expression.symbol.owner
      val calleeFqn = callee.fqNameWhenAvailable?.asString()
      // The prefix filter runs first, then self-calls and composable callees are dropped. For
      // example, a call to com.example.util.format is recorded, while a call to another composable
      // is not.
      if (calleeFqn != null && shouldRecord(calleeFqn)) {
        // Don't record self-recursion or Composable-to-Composable calls.
        if (calleeFqn != owningFqn && !callee.isComposable()) {
          methodDeps += calleeFqn
        }
      }
      // Continuing into the children records calls that are nested inside arguments.
      super.visitCall(expression)
    }

    override fun visitGetField(expression: IrGetField) {
      recordField(expression.symbol.owner)
      super.visitGetField(expression)
    }

    /**
     * Writes are recorded in the same set as reads.
     */
    override fun visitSetField(expression: IrSetField) {
      recordField(expression.symbol.owner)
      super.visitSetField(expression)
    }

    override fun visitClassReference(expression: IrClassReference) {
      // `Foo::class` reference — record the class.
      val ic = expression.symbol.owner as? IrClass
      val fqn = ic?.fqNameWhenAvailable?.asString()
      if (fqn != null && shouldRecord(fqn)) classDeps += fqn
      super.visitClassReference(expression)
    }

    private fun recordField(field: IrField) {
      val fqn = field.fqNameWhenAvailable?.asString() ?: return
      if (shouldRecord(fqn)) fieldDeps += fqn
    }
  }

  private fun shouldRecord(fqn: String): Boolean {
    // Exclude library / framework symbols.
    if (fqn.startsWith("kotlin.") && !fqn.startsWith("kotlinx.")) return false
    if (fqn.startsWith("kotlinx.coroutines.")) return false
    if (fqn.startsWith("java.")) return false
    if (fqn.startsWith("javax.")) return false
    if (fqn.startsWith("jakarta.")) return false
    if (fqn.startsWith("androidx.compose.runtime.")) return false
    if (fqn.startsWith("androidx.compose.ui.")) return false
    // With no trailing dot, this excludes material, material3 and any other package whose name
    // starts with this text.
    if (fqn.startsWith("androidx.compose.material")) return false
    if (fqn.startsWith("androidx.compose.foundation.")) return false
    if (fqn.startsWith("androidx.compose.animation.")) return false
    if (fqn.startsWith("com.skydoves.compose.hotswan.literals.")) return false
    if (fqn.startsWith("android.")) return false
    return true
  }

  private fun buildAnnotationCall(
    methods: List<String>,
    fields: List<String>,
    classes: List<String>,
  ): IrConstructorCall? {
    val ann = annotationClass ?: return null
    // Only the first declared constructor is used.
    val ctor = ann.constructors.firstOrNull() ?: return null
    val call = IrConstructorCallImpl.fromSymbolOwner(
      UNDEFINED_OFFSET, UNDEFINED_OFFSET,
      ann.defaultType,
      ctor.symbol,
    )
    // The arguments are filled positionally as methods, fields, classes only when the constructor
    // has at least three parameters; otherwise the call is returned with no arguments set.
    if (call.arguments.size >= 3) {
      call.arguments[0] = buildStringArrayVararg(methods)
      call.arguments[1] = buildStringArrayVararg(fields)
      call.arguments[2] = buildStringArrayVararg(classes)
    }
    return call
  }

  /**
   * Each name becomes a string constant. An empty list yields an empty Array<String> vararg rather
   * than no argument.
   */
  private fun buildStringArrayVararg(values: List<String>): IrVarargImpl {
    val elements = values.map { value ->
      IrConstImpl.string(
        UNDEFINED_OFFSET, UNDEFINED_OFFSET,
        stringType,
        value,
      )
    }
    return IrVarargImpl(
      UNDEFINED_OFFSET, UNDEFINED_OFFSET,
      arrayOfStringType,
      varargElementType = stringType,
      elements = elements,
    )
  }
}
