package com.skydoves.compose.hotswan.compiler

import java.util.zip.CRC32
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.declarations.IrDeclarationWithName
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrDeclarationReference
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrTypeOperatorCall
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.types.classFqName
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.util.deepCopyWithSymbols
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.ir.visitors.acceptVoid

/**
 * Makes the initializer of each `remember` one of its keys.
 *
 * Compose lowers `remember(keys) { init }` to `$composer.cache(invalid) { init }`. The
 * `invalid` argument becomes `invalid or $composer.changed(<fingerprint of init>)`, so a swap
 * that edits `init` computes the value again, and any other edit keeps it. The non-short-circuit
 * `or` makes `changed` read its slot on every composition.
 */
class RememberKeyTransformer(private val pluginContext: IrPluginContext) : IrElementTransformerVoid() {

  private val booleanOr by lazy {
    pluginContext.irBuiltIns.booleanClass.owner.functions.single { it.name.asString() == "or" }
  }

  override fun visitCall(expression: IrCall): IrExpression {
    val call = super.visitCall(expression) as IrCall
    val callee = call.symbol.owner
    if (callee.name.asString() != "cache" || callee.parent.packageOf() != "androidx.compose.runtime") return call

    // Composer.cache(invalid, block): the composer receiver, then invalid, then block.
    val composer = call.arguments.getOrNull(0) ?: return call
    val invalid = call.arguments.getOrNull(1) ?: return call
    val block = call.arguments.getOrNull(2) ?: return call
    val changed = composer.type.classOrNull?.owner?.functions?.firstOrNull { fn ->
      fn.name.asString() == "changed" &&
        fn.parameters.singleOrNull { it.kind == IrParameterKind.Regular }?.type == pluginContext.irBuiltIns.intType
    } ?: return call

    val changedCall = IrCallImpl.fromSymbolOwner(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, changed.symbol).apply {
      arguments[0] = composer.deepCopyWithSymbols()
      arguments[1] = IrConstImpl.int(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.intType,
        fingerprint(block),
      )
    }
    call.arguments[1] = IrCallImpl.fromSymbolOwner(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, booleanOr.symbol).apply {
      arguments[0] = invalid
      arguments[1] = changedCall
    }
    return call
  }

  /**
   * CRC32 of the block's code: node kinds, referenced declarations, constants and cast types.
   * Source offsets are left out, so moving the block does not change it.
   */
  private fun fingerprint(block: IrExpression): Int {
    val crc = CRC32()
    fun add(text: String?) = crc.update((text ?: "<null>").toByteArray(Charsets.UTF_8))
    block.acceptVoid(object : IrVisitorVoid() {
      override fun visitElement(element: IrElement) {
        add(element.javaClass.simpleName)
        when (element) {
          is IrConst -> add(element.value?.toString())
          is IrDeclarationReference -> (element.symbol.owner as? IrDeclarationWithName)?.let {
            add(it.fqNameWhenAvailable?.asString() ?: it.name.asString())
          }
          is IrTypeOperatorCall -> add("${element.operator}${element.typeOperand.classFqName}")
        }
        element.acceptChildren(this, null)
      }
    })
    return crc.value.toInt()
  }
}
