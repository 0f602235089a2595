package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrGetField
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.IrSetField
import org.jetbrains.kotlin.ir.expressions.IrSetValue
import org.jetbrains.kotlin.ir.expressions.IrTypeOperator
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrReturnImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrSetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrTypeOperatorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

/**
 * Walks a function body and rewrites parameter references:
 *
 *  - Replaces `IrGetValue(oldParam)` with `IrGetValue(newParam)`, cast back to
 *    the original parameter type (using [castOperator]) unless that type is `Any?`.
 *  - For parameters in [assignableVars], redirects every `GetValue` and
 *    `SetValue` to the matching local variable.
 *  - Rewrites any `GET_FIELD` / `SET_FIELD` referencing a field whose parent
 *    is the parent of [originalFn] into a call to the property's accessor,
 *    passing the field access receiver as the accessor's dispatch receiver.
 *  - Converts every `RETURN(originalFn, value)` to `RETURN(invokeFunction, value)`
 *    so the body returns from [invokeFunction] instead of [originalFn].
 */
internal class ViewModelParameterRemapper(
  private val pluginContext: IrPluginContext,
  private val mapping: Map<IrValueParameter, Pair<IrValueParameter, IrType>>,
  private val assignableVars: Map<IrValueParameter, IrVariable>,
  private val originalFn: IrSimpleFunction,
  private val invokeFunction: IrSimpleFunction,
  private val castOperator: (IrType) -> IrTypeOperator,
) : IrElementTransformerVoid() {

  override fun visitReturn(expression: IrReturn): IrExpression {
    // Super runs first, so the returned value is already remapped before the node is rebuilt
    // around it.
    val transformed = super.visitReturn(expression)
    // Only returns that target originalFn are retargeted. Returns from nested lambdas or local
    // functions keep their own target, because their symbol differs.
    return if (transformed is IrReturn && transformed.returnTargetSymbol == originalFn.symbol) {
      IrReturnImpl(
        transformed.startOffset,
        transformed.endOffset,
        transformed.type,
        invokeFunction.symbol,
        transformed.value,
      )
    } else {
      transformed
    }
  }

  override fun visitGetValue(expression: IrGetValue): IrExpression {
    // Order matters: a mutable source parameter has its reads redirected to its
    // local var. Checking assignableVars first prevents the mapping branch below
    // from rewriting these reads into a cast of the new parameter.
    for ((oldParam, localVar) in assignableVars) {
      // A parameter found in both maps always resolves to its local var, because the loop returns
      // before the mapping loop is reached.
      if (expression.symbol == oldParam.symbol) {
        return IrGetValueImpl(
          expression.startOffset,
          expression.endOffset,
          localVar.type,
          localVar.symbol,
        )
      }
    }
    for ((oldParam, newInfo) in mapping) {
      if (expression.symbol == oldParam.symbol) {
        val (newParam, originalType) = newInfo
        val baseGetValue =
          IrGetValueImpl(
            expression.startOffset,
            expression.endOffset,
            newParam.type,
            newParam.symbol,
          )

        // Cast the new parameter back to the original static type; no cast is
        // needed when the original type is Any?.
        return if (originalType != pluginContext.irBuiltIns.anyNType) {
          // Both the operand and result type are originalType, so every use sees the parameter's
          // original static type even though the new parameter's type may differ.
          IrTypeOperatorCallImpl(
            expression.startOffset,
            expression.endOffset,
            originalType,
            castOperator(originalType),
            originalType,
            baseGetValue,
          )
        } else {
          baseGetValue
        }
      }
    }
    return super.visitGetValue(expression)
  }

  override fun visitSetValue(expression: IrSetValue): IrExpression {
    // Mirror visitGetValue: writes to assignable parameters hit their local var;
    // all other writes fall through to super.
    for ((oldParam, localVar) in assignableVars) {
      if (expression.symbol == oldParam.symbol) {
        // Super is not called here, so the assigned value is transformed explicitly. Otherwise
        // parameter reads inside it would keep pointing at the old parameter.
        return IrSetValueImpl(
          expression.startOffset,
          expression.endOffset,
          expression.type,
          localVar.symbol,
          expression.value.transform(this, null),
          expression.origin,
        )
      }
    }
    return super.visitSetValue(expression)
  }

  override fun visitGetField(expression: IrGetField): IrExpression {
    val transformed = super.visitGetField(expression)
    // Super may return a different node type, and only a surviving field read is converted.
    if (transformed !is IrGetField) return transformed

    val field = transformed.symbol.owner
    // Only fields declared in the same container as originalFn are rerouted through accessors.
    // Fields owned elsewhere stay direct accesses.
    if (field.parent != originalFn.parent) return transformed
    // When the property has no getter, the raw field read is kept rather than dropped.
    val getter = findGetter(field) ?: return transformed
    val call = IrCallImpl.fromSymbolOwner(transformed.startOffset, transformed.endOffset, getter.symbol)
    // The field access receiver becomes the accessor's dispatch receiver.
    transformed.receiver?.let { receiver ->
      val idx = getter.parameters.indexOfFirst { it.kind == IrParameterKind.DispatchReceiver }
      // A top-level field has no receiver, so no dispatch argument is set. If the getter has no
      // dispatch receiver parameter, the receiver is discarded.
      if (idx >= 0) call.arguments[idx] = receiver
    }
    return call
  }

  override fun visitSetField(expression: IrSetField): IrExpression {
    val transformed = super.visitSetField(expression)
    if (transformed !is IrSetField) return transformed

    val field = transformed.symbol.owner
    if (field.parent != originalFn.parent) return transformed
    val setter = findSetter(field) ?: return transformed
    val call = IrCallImpl.fromSymbolOwner(transformed.startOffset, transformed.endOffset, setter.symbol)
    // The field access receiver becomes the accessor's dispatch receiver.
    transformed.receiver?.let { receiver ->
      val idx = setter.parameters.indexOfFirst { it.kind == IrParameterKind.DispatchReceiver }
      if (idx >= 0) call.arguments[idx] = receiver
    }
    // The assigned value goes into the first regular parameter.
    val valueIdx = setter.parameters.indexOfFirst { it.kind == IrParameterKind.Regular }
    // The value was already transformed by super.visitSetField, so it is not visited again.
    if (valueIdx >= 0) call.arguments[valueIdx] = transformed.value
    return call
  }

  /**
   * Returns the getter of the property backed by [field], or null when the
   * field's parent is neither a file nor a class or no such getter exists.
   */
  private fun findGetter(field: IrField): IrSimpleFunction? {
    // The property link is tried first. If it is absent or has no getter, the parent's direct
    // declarations are scanned for a property whose backing field matches.
    field.correspondingPropertySymbol?.let { propSymbol ->
      propSymbol.owner.getter?.let { return it }
    }
    val parent = field.parent
    val properties = when (parent) {
      is IrFile -> parent.declarations
      is IrClass -> parent.declarations
      else -> return null
    }
    // Only top-level members of the file or class are searched, not nested classes.
    val prop = properties.filterIsInstance<IrProperty>().find { it.backingField?.symbol == field.symbol }
    return prop?.getter
  }

  /**
   * Returns the setter of the property backed by [field], or null when the
   * field's parent is neither a file nor a class or no such setter exists.
   */
  private fun findSetter(field: IrField): IrSimpleFunction? {
    // Same lookup order as findGetter. A val-backed field yields null here, so the field write
    // stays in place.
    field.correspondingPropertySymbol?.let { propSymbol ->
      propSymbol.owner.setter?.let { return it }
    }
    val parent = field.parent
    val properties = when (parent) {
      is IrFile -> parent.declarations
      is IrClass -> parent.declarations
      else -> return null
    }
    val prop = properties.filterIsInstance<IrProperty>().find { it.backingField?.symbol == field.symbol }
    return prop?.setter
  }
}
