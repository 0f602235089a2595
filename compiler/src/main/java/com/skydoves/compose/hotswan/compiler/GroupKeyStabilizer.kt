package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

/**
 * Replaces the source-offset keys of replace and movable groups with keys made from the
 * enclosing function's name and the group's ordinal in it, so an edit that adds no group keeps
 * every key and the state remembered under those groups survives a swap.
 *
 * Restart-group keys are left alone: Compose derives them from the function, not its offsets.
 */
class GroupKeyStabilizer(private val pluginContext: IrPluginContext) : IrElementTransformerVoid() {

  private val groupCallNames = setOf("startReplaceGroup", "startReplaceableGroup", "startMovableGroup")

  // The nearest enclosing function with a fully qualified name, and the groups counted in it.
  private var scopeName: String? = null
  private var ordinal = 0

  override fun visitFunction(declaration: IrFunction): IrStatement {
    val name = declaration.fqNameWhenAvailable?.asString() ?: return super.visitFunction(declaration)
    val prevName = scopeName
    val prevOrdinal = ordinal
    scopeName = name
    ordinal = 0
    val result = super.visitFunction(declaration)
    scopeName = prevName
    ordinal = prevOrdinal
    return result
  }

  override fun visitCall(expression: IrCall): IrExpression {
    val scope = scopeName
    // The key is the first argument after the composer receiver.
    if (scope != null && expression.symbol.owner.name.asString() in groupCallNames) {
      val keyArg = expression.arguments.getOrNull(1)
      if (keyArg is IrConst && keyArg.value is Int) {
        expression.arguments[1] = IrConstImpl.int(
          keyArg.startOffset,
          keyArg.endOffset,
          pluginContext.irBuiltIns.intType,
          "$scope#${ordinal++}".hashCode(),
        )
      }
    }
    return super.visitCall(expression)
  }
}
