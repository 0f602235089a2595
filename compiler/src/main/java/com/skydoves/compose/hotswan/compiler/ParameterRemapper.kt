/*
 * Rewrites a function body so it can run inside `invokeFunction` instead of `originalFn`. It is
 * applied as an IR transformer: returns are retargeted, reads and writes of old parameters are
 * redirected, and backing-field accesses become accessor calls. For parameter uses,
 * `visitGetValue` looks up `assignableVars` first, then `overflowVars`, then `mapping`;
 * `visitSetValue` uses only the first two. Reads through `mapping` are cast back to their recorded
 * original type. The return and field visits call `super` first, so nested expressions are already
 * rewritten before the node itself is rebuilt.
 */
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
 * Redirects parameter reads/writes, returns and backing-field accesses of [originalFn]
 * so the body can run inside [invokeFunction].
 */
internal class ParameterRemapper(
    private val pluginContext: IrPluginContext,
    private val mapping: Map<IrValueParameter, Pair<IrValueParameter, IrType>>,
    private val assignableVars: Map<IrValueParameter, IrVariable>,
    private val overflowVars: Map<IrValueParameter, IrVariable>,
    private val originalFn: IrSimpleFunction,
    private val invokeFunction: IrSimpleFunction,
    private val castOperator: (IrType) -> IrTypeOperator,
) : IrElementTransformerVoid() {

    /**
     * `super` transforms the returned value first. Only returns whose target is `originalFn` are
     * rebuilt; returns from nested lambdas or local functions keep their own targets.
     */
    override fun visitReturn(expression: IrReturn): IrExpression {
        val transformed = super.visitReturn(expression)
        if (transformed is IrReturn && transformed.returnTargetSymbol == originalFn.symbol) {
            return IrReturnImpl(
                startOffset = transformed.startOffset,
                endOffset = transformed.endOffset,
                type = transformed.type,
                returnTargetSymbol = invokeFunction.symbol,
                value = transformed.value,
            )
        }
        return transformed
    }

    /**
     * A matching symbol returns a fresh node at once, so `super` is never reached for it. A
     * parameter listed in several maps resolves by map order.
     */
    override fun visitGetValue(expression: IrGetValue): IrExpression {
        for ((oldParam, localVar) in assignableVars) {
            if (expression.symbol == oldParam.symbol) {
                return IrGetValueImpl(
                    startOffset = expression.startOffset,
                    endOffset = expression.endOffset,
                    type = localVar.type,
                    symbol = localVar.symbol,
                )
            }
        }
        // Checked only when the parameter is not in `assignableVars`.
        for ((oldParam, localVar) in overflowVars) {
            if (expression.symbol == oldParam.symbol) {
                return IrGetValueImpl(
                    startOffset = expression.startOffset,
                    endOffset = expression.endOffset,
                    type = localVar.type,
                    symbol = localVar.symbol,
                )
            }
        }
        // For example, parameter `x: Int` mapped to a new parameter of type `Any?` with original
        // type `Int` becomes the new parameter's read wrapped in a cast built by
        // `castOperator(Int)`. That keeps the expression's type as `Int` for its users.
        for ((oldParam, replacement) in mapping) {
            val (newParam, originalType) = replacement
            if (expression.symbol == oldParam.symbol) {
                val getValue = IrGetValueImpl(
                    startOffset = expression.startOffset,
                    endOffset = expression.endOffset,
                    type = newParam.type,
                    symbol = newParam.symbol,
                )
                // A read whose original type is `Any?` gets no cast.
                if (originalType != pluginContext.irBuiltIns.anyNType) {
                    return IrTypeOperatorCallImpl(
                        startOffset = expression.startOffset,
                        endOffset = expression.endOffset,
                        type = originalType,
                        operator = castOperator(originalType),
                        typeOperand = originalType,
                        argument = getValue,
                    )
                }
                return getValue
            }
        }
        // Symbols in none of the maps, such as locals, keep their read and get the default
        // traversal.
        return super.visitGetValue(expression)
    }

    /**
     * Only `assignableVars` and `overflowVars` are consulted. An assignment to a parameter that
     * appears only in `mapping` falls through to `super` with its old symbol.
     */
    override fun visitSetValue(expression: IrSetValue): IrExpression {
        for ((oldParam, localVar) in assignableVars) {
            if (expression.symbol == oldParam.symbol) {
                // The value is transformed explicitly because returning a new node bypasses
                // `super`, which would otherwise visit the assigned expression.
                return IrSetValueImpl(
                    startOffset = expression.startOffset,
                    endOffset = expression.endOffset,
                    type = expression.type,
                    symbol = localVar.symbol,
                    value = expression.value.transform(this, null),
                    origin = expression.origin,
                )
            }
        }
        for ((oldParam, localVar) in overflowVars) {
            if (expression.symbol == oldParam.symbol) {
                return IrSetValueImpl(
                    startOffset = expression.startOffset,
                    endOffset = expression.endOffset,
                    type = expression.type,
                    symbol = localVar.symbol,
                    value = expression.value.transform(this, null),
                    origin = expression.origin,
                )
            }
        }
        return super.visitSetValue(expression)
    }

    /**
     * Only fields whose parent equals `originalFn`'s parent are rewritten, i.e. properties of the
     * same class or file. If no getter is found, the raw field read stays.
     */
    override fun visitGetField(expression: IrGetField): IrExpression {
        val transformed = super.visitGetField(expression)
        if (transformed !is IrGetField) return transformed
        val field = transformed.symbol.owner
        if (field.parent != originalFn.parent) return transformed

        val getter = findGetter(field) ?: return transformed
        // The built call has one argument slot per getter parameter; the receiver slot is filled
        // below.
        val call = IrCallImpl.fromSymbolOwner(transformed.startOffset, transformed.endOffset, getter.symbol)

        val receiver = transformed.receiver
        if (receiver != null) {
            // The field's receiver is placed in the getter's dispatch-receiver slot. If the getter
            // has no such parameter, the receiver is not passed.
            val idx = getter.parameters.indexOfFirst { it.kind == IrParameterKind.DispatchReceiver }
            if (idx >= 0) call.arguments[idx] = receiver
        }

        return call
    }

    /**
     * Same conditions as `visitGetField`. A property with no setter leaves the field write as it
     * is.
     */
    override fun visitSetField(expression: IrSetField): IrExpression {
        val transformed = super.visitSetField(expression)
        if (transformed !is IrSetField) return transformed
        val field = transformed.symbol.owner
        if (field.parent != originalFn.parent) return transformed

        val setter = findSetter(field) ?: return transformed
        val call = IrCallImpl.fromSymbolOwner(transformed.startOffset, transformed.endOffset, setter.symbol)

        val receiver = transformed.receiver
        if (receiver != null) {
            val idx = setter.parameters.indexOfFirst { it.kind == IrParameterKind.DispatchReceiver }
            if (idx >= 0) call.arguments[idx] = receiver
        }

        // The assigned value, already transformed by `super`, goes into the first `Regular`
        // parameter, which is the setter's value parameter.
        val valueIdx = setter.parameters.indexOfFirst { it.kind == IrParameterKind.Regular }
        if (valueIdx >= 0) call.arguments[valueIdx] = transformed.value

        return call
    }

    /**
     * Uses the field's `correspondingPropertySymbol` when set. Otherwise it scans the parent file
     * or class for a property whose backing field is this field. It returns null for any other
     * parent kind or when no property matches.
     */
    private fun findGetter(field: IrField): IrSimpleFunction? {
        field.correspondingPropertySymbol?.owner?.getter?.let { return it }
        val declarations = when (val parent = field.parent) {
            is IrFile -> parent.declarations
            is IrClass -> parent.declarations
            else -> return null
        }
        val property = declarations
            .filterIsInstance<IrProperty>()
            .firstOrNull { it.backingField?.symbol == field.symbol }
        return property?.getter
    }

    /**
     * Mirrors `findGetter` but returns the property's setter, which is null for a read-only
     * property even when the property is found.
     */
    private fun findSetter(field: IrField): IrSimpleFunction? {
        field.correspondingPropertySymbol?.owner?.setter?.let { return it }
        val declarations = when (val parent = field.parent) {
            is IrFile -> parent.declarations
            is IrClass -> parent.declarations
            else -> return null
        }
        val property = declarations
            .filterIsInstance<IrProperty>()
            .firstOrNull { it.backingField?.symbol == field.symbol }
        return property?.setter
    }
}
