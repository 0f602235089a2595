package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.ir.declarations.IrDeclarationOrigin
import org.jetbrains.kotlin.ir.expressions.IrStatementOrigin

/**
 * Access to IR origins without direct references: `IrDeclarationOrigin` constants are obtained
 * by calling the companion's getter by name reflectively, and origins are compared by their
 * string form.
 */
internal object IrOrigins {
  val DEFINED: IrDeclarationOrigin by getConstant("DEFINED")

  val IR_TEMPORARY_VARIABLE: IrDeclarationOrigin by getConstant("IR_TEMPORARY_VARIABLE")

  /**
   * Compares the origin by its string representation.
   */
  fun isDefined(origin: IrDeclarationOrigin): Boolean = origin.toString() == "DEFINED"

  /**
   * Like isDefined, this relies on toString returning the origin name.
   */
  fun isDelegatedPropertyAccessor(origin: IrDeclarationOrigin): Boolean =
    origin.toString() == "DELEGATED_PROPERTY_ACCESSOR"

  fun isAdaptedFunctionReference(origin: IrStatementOrigin?): Boolean =
    origin?.toString() == "ADAPTED_FUNCTION_REFERENCE"

  private fun getConstant(name: String) = lazy {
    // Each constant is read through its companion getter, e.g. "getDEFINED"; a missing getter
    // throws on first access, not at load.
    IrDeclarationOrigin.Companion::class.java.getDeclaredMethod("get$name")
      .invoke(IrDeclarationOrigin.Companion) as IrDeclarationOrigin
  }
}
