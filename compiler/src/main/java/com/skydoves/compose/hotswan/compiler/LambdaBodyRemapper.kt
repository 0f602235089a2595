package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.IrSetValue
import org.jetbrains.kotlin.ir.expressions.impl.IrGetFieldImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrReturnImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrSetFieldImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrSetValueImpl
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

/**
 * Transforms the original lambda's IR body to work inside invoke():
 * - Reads/writes of captured values → field access on invoke()'s dispatch receiver
 * - Lambda parameter reads/writes → invoke()'s matching regular parameter
 * - Returns targeting the original lambda → returns from invoke()
 */
internal class LambdaBodyRemapper(
    private val pluginContext: IrPluginContext,
    private val lambdaClass: IrClass,
    private val captureSymbolToField: Map<IrValueSymbol, IrField>,
    private val originalLambda: IrSimpleFunction,
    private val invokeFunction: IrSimpleFunction,
) : IrElementTransformerVoid() {

    /**
     * Maps original lambda parameter symbols to invoke() parameter symbols.
     */
    private val paramMapping: Map<IrValueSymbol, IrValueParameter> = run {
        // Only regular parameters are paired, so dispatch and extension receivers never shift the
        // positional match between the two functions.
        val originalParams = originalLambda.parameters.filter { it.kind == IrParameterKind.Regular }
        val invokeParams = invokeFunction.parameters.filter { it.kind == IrParameterKind.Regular }
        buildMap {
            // Pairing is by position; if invoke() has fewer regular parameters, the extra lambda
            // parameters stay unmapped and their reads and writes pass through unchanged.
            originalParams.forEachIndexed { i, origParam ->
                if (i < invokeParams.size) {
                    put(origParam.symbol, invokeParams[i])
                }
            }
        }
    }

    override fun visitGetValue(expression: IrGetValue): IrExpression {
        val sym = expression.symbol

        // Captured value read: read the backing field from invoke()'s dispatch receiver
        val capturedField = captureSymbolToField[sym]
        // Captures are checked before parameters, so a symbol present in both maps always becomes
        // a field access.
        if (capturedField != null) {
            // Throws if invoke() has no dispatch receiver, and the receiver read below throws if
            // lambdaClass has no thisReceiver.
            val thisVar = invokeFunction.parameters.first { it.kind == IrParameterKind.DispatchReceiver }
            return IrGetFieldImpl(
                expression.startOffset, expression.endOffset,
                capturedField.symbol, capturedField.type,
                IrGetValueImpl(expression.startOffset, expression.endOffset,
                    lambdaClass.thisReceiver!!.type, thisVar.symbol, null),
                null, null,
            )
        }

        // Lambda parameter read: map to invoke() parameter
        val mappedParam = paramMapping[sym]
        if (mappedParam != null) {
            return IrGetValueImpl(expression.startOffset, expression.endOffset,
                mappedParam.type, mappedParam.symbol, null)
        }

        // Any other symbol, such as a local declared inside the body, keeps its reference; super
        // still visits the children.
        return super.visitGetValue(expression)
    }

    override fun visitSetValue(expression: IrSetValue): IrExpression {
        val sym = expression.symbol

        // Captured value write: write the backing field on invoke()'s dispatch receiver
        val capturedField = captureSymbolToField[sym]
        if (capturedField != null) {
            val thisVar = invokeFunction.parameters.first { it.kind == IrParameterKind.DispatchReceiver }
            // The assigned value is transformed first, so captured or parameter reads inside it
            // are rewritten too. The field write itself is typed Unit.
            return IrSetFieldImpl(
                expression.startOffset, expression.endOffset,
                capturedField.symbol,
                IrGetValueImpl(expression.startOffset, expression.endOffset,
                    lambdaClass.thisReceiver!!.type, thisVar.symbol, null),
                expression.value.transform(this, null),
                pluginContext.irBuiltIns.unitType,
                null, null,
            )
        }

        val mappedParam = paramMapping[sym]
        if (mappedParam != null) {
            // The write keeps its original type and origin; only the target symbol changes.
            return IrSetValueImpl(expression.startOffset, expression.endOffset,
                expression.type, mappedParam.symbol, expression.value.transform(this, null), expression.origin)
        }

        return super.visitSetValue(expression)
    }

    /**
     * Returns inside the original lambda must become returns from invoke().
     * The IrReturn's returnTarget must point to the invoke() function.
     */
    override fun visitReturn(expression: IrReturn): IrExpression {
        // Children are transformed first, so the returned value already has its captures and
        // parameters remapped before the target is checked.
        val transformed = super.visitReturn(expression)
        // If this return targets the original lambda, redirect to invoke()
        if (transformed is IrReturn && transformed.returnTargetSymbol == originalLambda.symbol) {
            // Only returns aimed at the original lambda move; returns targeting nested functions
            // or lambdas keep their own target.
            return IrReturnImpl(
                transformed.startOffset, transformed.endOffset,
                transformed.type,
                invokeFunction.symbol,
                transformed.value,
            )
        }
        return transformed
    }
}
