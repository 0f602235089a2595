package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

/**
 * Rewrites every read of a `$changed`, `$changed1`, ... parameter into `$changed and 1`.
 *
 * After a swap the caller's per-parameter bits ("same", "static") come from code that no longer
 * matches, so they are cleared and the callee compares each parameter again. Bit 0, which forces
 * the callee to run, stays.
 */
class ChangedFlagCleaner(private val pluginContext: IrPluginContext) : IrElementTransformerVoid() {

  private val changedParamName = Regex("\\\$changed\\d*")

  private val intAnd by lazy {
    pluginContext.irBuiltIns.intClass.owner.functions.single {
      it.name.asString() == "and" && it.parameters.last().type == pluginContext.irBuiltIns.intType
    }
  }

  override fun visitGetValue(expression: IrGetValue): IrExpression {
    val param = expression.symbol.owner as? IrValueParameter ?: return super.visitGetValue(expression)
    if (param.kind != IrParameterKind.Regular || !changedParamName.matches(param.name.asString())) {
      return super.visitGetValue(expression)
    }
    return IrCallImpl.fromSymbolOwner(expression.startOffset, expression.endOffset, intAnd.symbol).apply {
      arguments[0] = expression
      arguments[1] = IrConstImpl.int(
        expression.startOffset,
        expression.endOffset,
        pluginContext.irBuiltIns.intType,
        1,
      )
    }
  }
}
