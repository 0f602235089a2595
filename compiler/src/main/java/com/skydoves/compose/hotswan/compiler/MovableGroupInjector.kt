/*
 * Changes the restart group key in the invoke() of each class whose name contains $Fn$ and which
 * declares a hotswapVersion field, so that the key follows the group keys found inside that body.
 * visitClass picks the classes, and patchRestartGroupKey first hashes the whole body through
 * computeStructuralHash and collectGroupKeys. It then walks the statements with
 * patchStartRestartGroupKey until one startRestartGroup call with a constant Int key has been
 * rewritten. The hash is taken before any change, so the original restart key is itself among the
 * hashed keys.
 */
package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrLocalDelegatedProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrContainerExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrReturn
import org.jetbrains.kotlin.ir.expressions.IrSetValue
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.expressions.IrWhen
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid

class MovableGroupInjector(private val pluginContext: IrPluginContext) : IrElementTransformerVoid() {

    override fun visitClass(declaration: IrClass): IrStatement {
        val className = declaration.name.asString()
        // Target classes whose name contains $Fn$
        if (className.contains("\$Fn\$")) {
            // Only patch classes marked by a hotswapVersion field
            val isComposable = declaration.declarations.filterIsInstance<IrField>().any {
                it.name.asString() == "hotswapVersion"
            }
            if (isComposable) {
                val invoke = declaration.functions.find { it.name.asString() == "invoke" }
                if (invoke != null) {
                    patchRestartGroupKey(invoke)
                }
            }
        }
        // Children are transformed after this class is patched, so $Fn$ classes nested inside it
        // are reached and patched too.
        return super.visitClass(declaration)
    }

    private fun patchRestartGroupKey(invokeFunction: IrSimpleFunction) {
        // Bodies that are not block bodies, or are missing, are left untouched.
        val body = invokeFunction.body as? IrBlockBody ?: return

        // Hash of the group keys found in the body, mixed into the restart group key
        val structuralHash = computeStructuralHash(body)

        // Patch only the first startRestartGroup found (searched recursively)
        var patched = false
        // forEach cannot break, so the patched flag stops all further searching once a key has
        // been rewritten.
        body.statements.forEach { statement ->
            if (!patched) {
                patched = patchStartRestartGroupKey(statement, structuralHash)
            }
        }
    }

    /**
     * The search reaches only call arguments, assigned values, container statements and variable
     * initializers, and it goes depth first. A startRestartGroup call inside a when branch, a
     * return or a nested lambda is not reached, and null or other nodes yield false.
     */
    private fun patchStartRestartGroupKey(element: Any?, structuralHash: Int): Boolean {
        // Check if this is the CALL we want
        if (element is IrCall) {
            val name = element.symbol.owner.name.asString()
            if (name == "startRestartGroup") {
                // The key is at argument index 1
                val keyArg = element.arguments[1]
                // When the key is not a constant Int, the search falls through and looks at this
                // call's own arguments.
                if (keyArg is IrConst && keyArg.value is Int) {
                    val originalKey = keyArg.value as Int
                    // If the hash is 0 the key is unchanged; otherwise every bit set in the hash
                    // flips the same bit of the key.
                    val newKey = originalKey xor structuralHash
                    // The replacement constant carries SYNTHETIC_OFFSET, so it has no source
                    // position.
                    element.arguments[1] = IrConstImpl.int(
                        SYNTHETIC_OFFSET,
                        SYNTHETIC_OFFSET,
                        pluginContext.irBuiltIns.intType,
                        newKey,
                    )
                    return true
                }
            }

            // Recurse into arguments
            for (i in 0 until element.arguments.size) {
                if (patchStartRestartGroupKey(element.arguments[i], structuralHash)) return true
            }
        } else if (element is IrSetValue) {
            return patchStartRestartGroupKey(element.value, structuralHash)
        } else if (element is IrContainerExpression) {
            element.statements.forEach { if (patchStartRestartGroupKey(it, structuralHash)) return true }
        } else if (element is IrVariable) {
            return patchStartRestartGroupKey(element.initializer, structuralHash)
        }

        return false
    }

    /**
     * The keys are combined with XOR, so their order does not matter. Two equal keys cancel each
     * other out, and an empty list gives 0.
     */
    private fun computeStructuralHash(body: IrBlockBody): Int {
        val keys = mutableListOf<Int>()
        val visitedClasses = mutableSetOf<String>()
        body.statements.forEach { collectGroupKeys(it, keys, visitedClasses) }

        // XOR-combine the keys, each multiplied by the golden-ratio constant 0x9E3779B9
        var hashValue = 0
        for (key in keys) {
            // The multiplication wraps on Int overflow. For example, key 5 gives 5 * -1640531527 =
            // -8202657635, which wraps to 387276957.
            hashValue = hashValue xor (key * -1640531527)
        }
        return hashValue
    }

    private fun collectGroupKeys(
        element: Any?,
        keys: MutableList<Int>,
        visitedClasses: MutableSet<String>,
    ) {
        // Node kinds not listed here, such as loops, are not looked into, and null matches no
        // branch.
        when (element) {
            is IrCall -> {
                val name = element.symbol.owner.name.asString()
                // Heuristic: index of the key argument for known group/lambda calls
                val keyArgIdx = when (name) {
                    "startMovableGroup" -> 1
                    "rememberComposableLambda" -> 0
                    "startRestartGroup" -> 1
                    "startReplaceGroup" -> 1
                    "composableLambda" -> 1
                    "composableLambdaInstance" -> 0
                    else -> -1
                }
                // The index -1 for unknown names is never in indices, and this check also skips
                // calls that have too few arguments.
                if (keyArgIdx in element.arguments.indices) {
                    val keyArg = element.arguments[keyArgIdx]
                    if (keyArg is IrConst && keyArg.value is Int) {
                        keys.add(keyArg.value as Int)
                    }
                }

                // A call into another $Fn$ class contributes its class name hash, once per class
                if (name == "invoke") {
                    // Each class name is added at most once. Because keys are combined with XOR, a
                    // second identical hashCode would cancel out the first.
                    val owner = element.symbol.owner
                    val parent = owner.parent
                    if (parent is IrClass && parent.name.asString().contains("\$Fn\$")) {
                        val className = parent.name.asString()
                        if (visitedClasses.add(className)) {
                            keys.add(className.hashCode())
                        }
                    }
                }

                // All arguments are searched whether or not a key was recorded, so groups nested
                // inside group calls also count.
                element.arguments.forEach { arg ->
                    collectGroupKeys(arg, keys, visitedClasses)
                }
            }
            is IrSetValue -> {
                collectGroupKeys(element.value, keys, visitedClasses)
            }
            is IrContainerExpression -> element.statements.forEach { collectGroupKeys(it, keys, visitedClasses) }
            is IrBlockBody -> element.statements.forEach { collectGroupKeys(it, keys, visitedClasses) }
            is IrVariable -> {
                collectGroupKeys(element.initializer, keys, visitedClasses)
            }
            is IrLocalDelegatedProperty -> {
                // The delegate's initializer and the accessor bodies are searched as well, and any
                // of them that are missing are skipped.
                element.delegate?.initializer?.let { collectGroupKeys(it, keys, visitedClasses) }
                element.getter.body?.let { collectGroupKeys(it, keys, visitedClasses) }
                element.setter?.body?.let { collectGroupKeys(it, keys, visitedClasses) }
            }
            is IrReturn -> {
                collectGroupKeys(element.value, keys, visitedClasses)
            }
            is IrWhen -> {
                element.branches.forEach { branch ->
                    collectGroupKeys(branch.condition, keys, visitedClasses)
                    collectGroupKeys(branch.result, keys, visitedClasses)
                }
            }
            is IrTypeOperatorCall -> {
                collectGroupKeys(element.argument, keys, visitedClasses)
            }
            is IrFunctionExpression -> {
                // Keys inside lambda bodies in the function also count; unlike the patch search,
                // this walk enters nested functions.
                collectGroupKeys(element.function.body, keys, visitedClasses)
            }
        }
    }
}
