/*
 * Walks Kotlin IR and, for each `@Composable` function not marked as a preview, records every call
 * to `cache` in `androidx.compose.runtime` and to `rememberComposableLambda` in
 * `androidx.compose.runtime.internal`, then appends one `HotswanRememberKey` annotation per
 * recorded call to that function. `visitSimpleFunction` installs the function and a fresh pending
 * list, lets the superclass visit the body so `visitCall` can add entries, then attaches the
 * annotations and restores the outer state. Each entry holds a call-order ordinal, two CRC32
 * fingerprints and a lambda flag. `packageOf` supplies the callee package used for matching.
 */
package com.skydoves.compose.hotswan.compiler

import java.util.zip.CRC32
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrDeclarationParent
import org.jetbrains.kotlin.ir.declarations.IrPackageFragment
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * Stamps per-call-site fingerprints on Compose `remember {}` (cache)
 * invocations and `@Composable` lambda factories (`rememberComposableLambda`).
 *
 * Emits `@HotswanRememberKey(ordinal, keyTypesFingerprint, initFingerprint,
 * isComposableLambda)` on the enclosing `@Composable` function.
 */
internal class HotswanRememberKeyTransformer(
  private val pluginContext: IrPluginContext,
) : IrElementTransformerVoid() {

  /**
   * Identifies the marker annotation that is looked up once and emitted for every recorded call
   * site.
   */
  private val annotationClassId = ClassId(
    FqName("com.skydoves.compose.hotswan.literals.meta"),
    Name.identifier("HotswanRememberKey"),
  )

  /**
   * Null when the annotation class cannot be referenced, and then `visitSimpleFunction` skips
   * collection for every function.
   */
  private val annotationClass: IrClass? =
    pluginContext.referenceClass(annotationClassId)?.owner

  // Per-function call-site counter. Resets when we enter a new @Composable
  // declaration, so each function's annotation list is self-contained.
  private var currentFunction: IrSimpleFunction? = null
  /**
   * Replaced with a new list on entry to each matching function and restored on exit, so entries
   * never leak between functions.
   */
  private var pendingAnnotations: MutableList<RememberKeyEntry> = mutableListOf()

  /**
   * One recorded call site, turned into one annotation instance by `buildAnnotationCall`.
   */
  private data class RememberKeyEntry(
    val ordinal: Int,
    val keyTypesFingerprint: Long,
    val initFingerprint: Long,
    val isComposableLambda: Boolean,
  )

  override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
    if (annotationClass == null) return super.visitSimpleFunction(declaration)
    if (!declaration.isComposable()) return super.visitSimpleFunction(declaration)
    if (declaration.isPreviewFunction()) return super.visitSimpleFunction(declaration)

    // Saving the outer state lets a `@Composable` function declared inside another one collect its
    // own entries while the outer function keeps counting afterwards. A non-composable local
    // function or lambda does not reset this state, so its calls count toward the enclosing
    // composable.
    val prev = currentFunction
    val prevPending = pendingAnnotations
    currentFunction = declaration
    pendingAnnotations = mutableListOf()

    // The body is visited before annotations are attached, because `visitCall` fills
    // `pendingAnnotations` during this call.
    val result = super.visitSimpleFunction(declaration)

    val collected = pendingAnnotations
    if (collected.isNotEmpty()) {
      val newAnnotations = declaration.annotations.toMutableList()
      collected.forEach { entry ->
        buildAnnotationCall(entry)?.let { newAnnotations.add(it) }
      }
      declaration.annotations = newAnnotations
    }

    currentFunction = prev
    pendingAnnotations = prevPending
    return result
  }

  override fun visitCall(expression: IrCall): IrExpression {
    // Children are transformed first, so a matching call nested inside another one's arguments is
    // recorded earlier. If `cache { rememberComposableLambda(...) }` appears, the inner call gets
    // ordinal 0 and the `cache` call gets ordinal 1.
    val call = super.visitCall(expression) as IrCall
    if (currentFunction == null) return call
    val callee = call.symbol.owner
    val name = callee.name.asString()
    val pkg = callee.parent.packageOf()

    // Matching uses only the simple name and package, so every overload with these names counts.
    val isCache = name == "cache" && pkg == "androidx.compose.runtime"
    val isRememberLambda = name == "rememberComposableLambda" &&
      pkg == "androidx.compose.runtime.internal"

    if (!isCache && !isRememberLambda) return call

    // The ordinal is the list size before adding, giving 0, 1, 2 in recording order within one
    // function.
    pendingAnnotations.add(
      RememberKeyEntry(
        ordinal = pendingAnnotations.size,
        keyTypesFingerprint = computeKeyTypesFingerprint(call),
        initFingerprint = computeInitFingerprint(call),
        isComposableLambda = isRememberLambda,
      ),
    )
    return call
  }

  // --- helpers ---

  private fun IrSimpleFunction.isComposable(): Boolean =
    annotations.any { ann -> ann.type.classOrNull?.owner?.name?.asString() == "Composable" }

  /**
   * Functions carrying either annotation name are left without any remember-key annotations.
   */
  private fun IrSimpleFunction.isPreviewFunction(): Boolean =
    annotations.any { ann ->
      val n = ann.type.classOrNull?.owner?.name?.asString()
      n == "Preview" || n == "PreviewParameter"
    }

  /** CRC32 over the call's argument types — type changes flip this. */
  private fun computeKeyTypesFingerprint(call: IrCall): Long {
    val crc = CRC32()
    call.arguments.forEach { arg ->
      val type = arg?.type?.classOrNull?.owner?.fqNameWhenAvailable?.asString() ?: "<null>"
      crc.update(type.toByteArray())
    }
    return crc.value
  }

  /**
   * CRC32 over the call's arguments — hashes the fully-qualified name of every
   * nested call and the value of every [IrConst] node, so body edits flip this.
   */
  private fun computeInitFingerprint(call: IrCall): Long {
    val crc = CRC32()
    val visitor = object : IrVisitorVoid() {
      override fun visitElement(element: IrElement) {
        element.acceptChildren(this, null)
      }

      override fun visitCall(expression: IrCall) {
        val calleeFq = expression.symbol.owner
          .fqNameWhenAvailable?.asString() ?: "<unknown>"
        crc.update(calleeFq.toByteArray())
        super.visitCall(expression)
      }

      override fun visitConst(expression: IrConst) {
        // Include literal values so changing "hello" → "world" flips the
        // fingerprint. Numbers contribute eight bytes, and characters their text.
        when (val v = expression.value) {
          is String -> crc.update(v.toByteArray())
          is Char -> crc.update(v.toString().toByteArray())
          is Number -> {
            // Doubles and floats feed their IEEE bits, so 1.2 and 1.9 differ.
            val l = if (v is Double || v is Float) v.toDouble().toRawBits() else v.toLong()
            // Writes the 64-bit value low byte first. For example, Int 1 feeds 01 followed by
            // seven zero bytes.
            crc.update(ByteArray(8) { (l shr (8 * it)).toByte() })
          }
          is Boolean -> crc.update(if (v) 1 else 0)
        }
        super.visitConst(expression)
      }
    }
    // Only the arguments are hashed, not the callee of `call` itself, and nodes are fed in visit
    // order, so reordering arguments changes the result.
    call.arguments.forEach { arg -> arg?.accept(visitor, null) }
    return crc.value
  }

  private fun buildAnnotationCall(entry: RememberKeyEntry): IrConstructorCall? {
    val ann = annotationClass ?: return null
    // Only the first constructor is used, and no annotation is produced if the class has none.
    val ctor = ann.constructors.firstOrNull() ?: return null
    val call = IrConstructorCallImpl.fromSymbolOwner(
      SYNTHETIC_OFFSET, SYNTHETIC_OFFSET,
      ann.defaultType,
      ctor.symbol,
    )
    // If the constructor has fewer than four parameters, the annotation is still returned, but its
    // arguments are not set.
    if (call.arguments.size >= 4) {
      call.arguments[0] = IrConstImpl.int(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.intType, entry.ordinal)
      call.arguments[1] = IrConstImpl.long(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.longType, entry.keyTypesFingerprint)
      call.arguments[2] = IrConstImpl.long(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.longType, entry.initFingerprint)
      call.arguments[3] = IrConstImpl.boolean(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.booleanType, entry.isComposableLambda)
    }
    return call
  }
}

/**
 * Resolves a package only for top-level declarations or members of a top-level class. Deeper
 * nesting yields null, which never matches in `visitCall`.
 */
internal fun IrDeclarationParent?.packageOf(): String? =
  when (this) {
    is IrPackageFragment -> packageFqName.asString()
    is IrClass -> (parent as? IrPackageFragment)?.packageFqName?.asString()
    else -> null
  }
