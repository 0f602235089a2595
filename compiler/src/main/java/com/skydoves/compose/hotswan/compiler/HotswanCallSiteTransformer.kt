/*
 * Records, for every composable function that is not a preview, each call it makes to another
 * composable, and stores those calls as HotswanCallSite annotations on the calling function. The
 * transformer keeps three pieces of per-function state: the current function, its pending entries
 * and its ordinal counter. visitSimpleFunction swaps these in, walks the body so that visitCall
 * can append entries, then turns the entries into annotation constructor calls and restores the
 * outer state. If the annotation class cannot be resolved, no function is tracked, so nothing is
 * recorded or changed.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

internal class HotswanCallSiteTransformer(
  private val pluginContext: IrPluginContext,
) : IrElementTransformerVoid() {

  private val annotationClassId = ClassId(
    FqName("com.skydoves.compose.hotswan.literals.meta"),
    Name.identifier("HotswanCallSite"),
  )

  /**
   * Null when HotswanCallSite is not on the compile classpath; every other step depends on this
   * check.
   */
  private val annotationClass = pluginContext.referenceClass(annotationClassId)?.owner

  /**
   * These three fields are only meaningful while a tracked composable body is being walked;
   * visitSimpleFunction saves and restores them around nested declarations.
   */
  private var currentFunction: IrSimpleFunction? = null
  private var pendingEntries: MutableList<CallSiteEntry> = mutableListOf()
  private var ordinalCounter = 0

  private data class CallSiteEntry(
    val parentScope: Int,
    val ordinal: Int,
    val calleeFqn: String,
    val stableKey: Int,
  )

  override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
    if (annotationClass == null) return super.visitSimpleFunction(declaration)
    if (!declaration.isComposable()) return super.visitSimpleFunction(declaration)
    if (declaration.isPreviewFunction()) return super.visitSimpleFunction(declaration)

    /**
     * Saving the outer state lets a nested composable function collect its own entries and count
     * its ordinals from 0, without mixing them into the enclosing function's entries or counter.
     */
    val prev = currentFunction
    val prevEntries = pendingEntries
    val prevOrdinal = ordinalCounter
    currentFunction = declaration
    pendingEntries = mutableListOf()
    ordinalCounter = 0

    /**
     * The body is walked here, and visitCall appends to pendingEntries during the walk; a nested
     * function that is not composable does not swap state, so its calls count toward this
     * function.
     */
    val result = super.visitSimpleFunction(declaration)

    // Attach all @HotswanCallSite annotations to this function at once
    val entries = pendingEntries
    if (entries.isNotEmpty()) {
      // The annotation list is copied and reassigned as a whole, so existing annotations come
      // first and the new ones follow in ordinal order.
      val newAnnotations = declaration.annotations.toMutableList()
      for (entry in entries) {
        val annotationCall = buildAnnotationCall(entry)
        if (annotationCall != null) {
          newAnnotations.add(annotationCall)
        }
      }
      declaration.annotations = newAnnotations
    }

    currentFunction = prev
    pendingEntries = prevEntries
    ordinalCounter = prevOrdinal
    return result
  }

  override fun visitCall(expression: IrCall): IrExpression {
    // Children are transformed before this call is recorded, so in Outer(Inner()) Inner gets
    // ordinal 0 and Outer gets ordinal 1.
    val transformed = super.visitCall(expression) as IrCall

    // A call outside a tracked composable, such as a top-level initializer, is not recorded.
    val parentFn = currentFunction ?: return transformed
    val callee = transformed.symbol.owner
    if (!callee.isComposable()) return transformed
    val calleeFqn = callee.fqNameWhenAvailable?.asString() ?: return transformed

    // Don't record self-calls (recursive composables calling themselves)
    val parentFqn = parentFn.fqNameWhenAvailable?.asString()
    // Only the fully qualified names are compared, so a call to an overload with the same name is
    // skipped as well.
    if (calleeFqn == parentFqn) return transformed

    // Read compile-time key from parent's @FunctionKeyMeta annotation
    val parentScope = readFunctionKeyMetaKey(parentFn) ?: 0

    val entry = CallSiteEntry(
      parentScope = parentScope,
      ordinal = ordinalCounter++,
      calleeFqn = calleeFqn,
      stableKey = 0,
    )
    pendingEntries.add(entry)

    return transformed
  }

  private fun IrSimpleFunction.isComposable(): Boolean {
    return annotations.any {
      // The check matches on the simple class name only, so an annotation from any package named
      // Composable qualifies.
      it.type.classOrNull?.owner?.name?.asString() == "Composable"
    }
  }

  private fun IrSimpleFunction.isPreviewFunction(): Boolean {
    return annotations.any {
      val name = it.type.classOrNull?.owner?.name?.asString()
      name == "Preview" || name == "PreviewParameter"
    }
  }

  /**
   * Finds the annotation by its simple name FunctionKeyMeta and locates the position of the key
   * parameter in its first constructor. It returns the argument at that position only when it is
   * an Int constant; otherwise it moves on to the next annotation.
   */
  private fun readFunctionKeyMetaKey(fn: IrSimpleFunction): Int? {
    for (annotation in fn.annotations) {
      val classOwner = annotation.type.classOrNull?.owner ?: continue
      if (classOwner.name.asString() != "FunctionKeyMeta") continue

      val ctor = classOwner.constructors.firstOrNull() ?: continue
      for (param in ctor.parameters) {
        if (param.name.asString() == "key") {
          val valueArg = annotation.arguments.getOrNull(ctor.parameters.indexOfFirst { it.name.asString() == "key" })
          if (valueArg is IrConst && valueArg.value is Int) {
            return valueArg.value as Int
          }
        }
      }
    }
    return null
  }

  @OptIn(UnsafeDuringIrConstructionAPI::class)
  private fun buildAnnotationCall(entry: CallSiteEntry): IrConstructorCall? {
    val annClass = annotationClass ?: return null
    val ctor = annClass.constructors.firstOrNull() ?: return null

    val annotationCall = IrConstructorCallImpl.fromSymbolOwner(
      startOffset = UNDEFINED_OFFSET,
      endOffset = UNDEFINED_OFFSET,
      type = annClass.defaultType,
      constructorSymbol = ctor.symbol,
    )

    // The arguments are positional: parentScope, ordinal, callee FQN, stableKey. They are filled
    // only when the constructor exposes at least four arguments.
    if (annotationCall.arguments.size >= 4) {
      annotationCall.arguments[0] = IrConstImpl.int(
        UNDEFINED_OFFSET, UNDEFINED_OFFSET,
        pluginContext.irBuiltIns.intType,
        entry.parentScope,
      )
      annotationCall.arguments[1] = IrConstImpl.int(
        UNDEFINED_OFFSET, UNDEFINED_OFFSET,
        pluginContext.irBuiltIns.intType,
        entry.ordinal,
      )
      annotationCall.arguments[2] = IrConstImpl.string(
        UNDEFINED_OFFSET, UNDEFINED_OFFSET,
        pluginContext.irBuiltIns.stringType,
        entry.calleeFqn,
      )
      annotationCall.arguments[3] = IrConstImpl.int(
        UNDEFINED_OFFSET, UNDEFINED_OFFSET,
        pluginContext.irBuiltIns.intType,
        entry.stableKey,
      )
    }

    return annotationCall
  }
}
