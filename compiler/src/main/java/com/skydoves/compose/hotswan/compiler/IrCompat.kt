package com.skydoves.compose.hotswan.compiler

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.jetbrains.kotlin.ir.UNDEFINED_OFFSET
import org.jetbrains.kotlin.ir.builders.Scope
import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.types.IrType

/**
 * The `createTemporaryVariable` method declared on [Scope], looked up by reflection because
 * its arity differs between supported Kotlin versions (7 or 8 parameters). When several
 * overloads exist, the one with the most parameters is used.
 */
private val createTemporaryVariableMethod: Method by lazy {
  val candidates = Scope::class.java.declaredMethods.filter {
    // Synthetic and bridge methods are excluded so compiler-generated variants are not counted as
    // overloads.
    it.name == "createTemporaryVariable" && !it.isSynthetic && !it.isBridge
  }
  candidates.maxByOrNull { it.parameterCount }
    ?: error(
      "Scope.createTemporaryVariable not found on the Kotlin compiler classpath; " +
        "unsupported Kotlin version.",
    )
}

/**
 * Invokes the version-specific `createTemporaryVariable` overload and returns the created
 * `IrVariable`.
 */
internal fun Scope.createTemporaryVariableCompat(
  irExpression: IrExpression,
  nameHint: String? = null,
  isMutable: Boolean = false,
  origin: IrDeclarationOrigin = IrOrigins.IR_TEMPORARY_VARIABLE,
  irType: IrType? = null,
  startOffset: Int = UNDEFINED_OFFSET,
  endOffset: Int = UNDEFINED_OFFSET,
): IrVariable {
  // Resolved lazily on first use, so an unsupported compiler fails here, not when the plugin
  // loads.
  val method = createTemporaryVariableMethod
  val args: Array<Any?> = when (method.parameterCount) {
    7 -> arrayOf(irExpression, nameHint, isMutable, origin, irType, startOffset, endOffset)
    // The eight-parameter form takes one extra trailing argument, always passed as true.
    8 -> arrayOf(irExpression, nameHint, isMutable, origin, irType, startOffset, endOffset, true)
    else -> error(
      "Unexpected Scope.createTemporaryVariable arity: ${method.parameterCount}. " +
        "Supported Kotlin versions: 2.2.x (7) and 2.3.x (8).",
    )
  }
  // Rethrow the underlying exception instead of the reflective InvocationTargetException wrapper.
  val result = try {
    method.invoke(this, *args)
  } catch (e: InvocationTargetException) {
    throw e.targetException
  }
  // The reflective result is untyped, so it is cast to the declared return type.
  return result as IrVariable
}
