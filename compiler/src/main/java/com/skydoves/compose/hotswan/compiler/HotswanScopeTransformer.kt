package com.skydoves.compose.hotswan.compiler

import java.util.zip.CRC32
import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConst
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.impl.IrConstImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.name.ClassId
import org.jetbrains.kotlin.name.FqName
import org.jetbrains.kotlin.name.Name

/**
 * IR transformer that finds every `@Composable` function (skips `@Preview` and functions already
 * annotated with `@HotswanScope`), computes a body fingerprint and a call-sequence fingerprint
 * by walking the IR tree, reads `@FunctionKeyMeta.key` already on the function, and stamps
 * `@HotswanScope` with the key and both fingerprints.
 */
internal class HotswanScopeTransformer(
  private val pluginContext: IrPluginContext,
) : IrElementTransformerVoid() {

  private val annotationClassId = ClassId(
    FqName("com.skydoves.compose.hotswan.literals.meta"),
    Name.identifier("HotswanScope"),
  )

  private val annotationClass: IrClass? =
    pluginContext.referenceClass(annotationClassId)?.owner

  override fun visitSimpleFunction(declaration: IrSimpleFunction): IrStatement {
    // If the HotswanScope class cannot be resolved, no function is stamped, but the tree is still
    // walked so nothing else changes.
    if (annotationClass == null) return super.visitSimpleFunction(declaration)

    // only annotate composable functions
    if (!isComposable(declaration)) return super.visitSimpleFunction(declaration)

    // skip if already annotated
    if (alreadyAnnotated(declaration)) return super.visitSimpleFunction(declaration)

    // skip preview functions
    if (isPreviewFunction(declaration)) return super.visitSimpleFunction(declaration)

    // compute the body and call-sequence fingerprints in one walk over the body
    val visitor = ScopeFingerprintVisitor()
    // A function without a body leaves both digests untouched, so both fingerprints are 0.
    declaration.body?.accept(visitor, null)
    val (bodyFingerprint, callSeqFingerprint) = visitor.finish()

    // read @FunctionKeyMeta.key already on this function
    val groupKey = readFunctionKeyMetaKey(declaration) ?: 0

    // add @HotswanScope annotation
    val annotationCall =
      buildAnnotationCall(groupKey, bodyFingerprint, callSeqFingerprint)
    if (annotationCall != null) {
      // Appends instead of replacing, so `@Composable`, `@FunctionKeyMeta` and other existing
      // annotations stay.
      declaration.annotations = declaration.annotations + annotationCall
    }

    // Still descends into the body, so local and nested composable functions are stamped too.
    return super.visitSimpleFunction(declaration)
  }

  /**
   * Computes two CRC32 digests in a single walk:
   *
   *   - `bodyCrc` covers callee FQNs and literal values.
   *   - `callSeqCrc` covers composable callees only.
   */
  private inner class ScopeFingerprintVisitor : IrVisitorVoid() {
    private val bodyCrc = CRC32()
    private val callSeqCrc = CRC32()

    fun finish(): Pair<Long, Long> = bodyCrc.value to callSeqCrc.value

    /**
     * Reaches every nested element; visitCall and visitConst call super, which ends here, so call
     * arguments and lambdas are walked too.
     */
    override fun visitElement(element: IrElement) {
      element.acceptChildren(this, null)
    }

    override fun visitCall(expression: IrCall) {
      val callee = expression.symbol.owner
      val calleeFqn = callee.fqNameWhenAvailable?.asString() ?: "<unknown>"
      // These runtime tracing and source-info calls are left out of both digests, though their
      // arguments are still visited.
      if (!isInternalNoise(calleeFqn)) {
        bodyCrc.updateString(calleeFqn)
        // Only composable callees feed callSeqCrc, so editing a literal or a plain call changes
        // bodyCrc but not callSeqCrc.
        if (isComposable(callee)) {
          callSeqCrc.updateString(calleeFqn)
        }
      }
      super.visitCall(expression)
    }

    override fun visitConst(expression: IrConst) {
      when (val value = expression.value) {
        is String -> {
          // Any string shaped like source info is dropped, including a user literal such as "C@L"
          // (starts with 'C', has '@' and 'L').
          if (!isSourceInfoString(value)) bodyCrc.updateString(value)
        }
        // Null constants add nothing to the digest.
        null -> Unit
        else -> bodyCrc.updateString(value.toString())
      }
      super.visitConst(expression)
    }

    private fun isInternalNoise(fqn: String): Boolean =
      // Top-level runtime functions carry no file facade class before lowering.
      fqn.startsWith("androidx.compose.runtime.") &&
        (fqn.endsWith(".sourceInformation") ||
          fqn.endsWith(".sourceInformationMarkerStart") ||
          fqn.endsWith(".sourceInformationMarkerEnd") ||
          fqn.endsWith(".traceEventStart") ||
          fqn.endsWith(".traceEventEnd"))

    private fun isSourceInfoString(s: String): Boolean {
      // source info strings start with 'C' or 'N' and contain both '@' and 'L'
      if (s.length < 3) return false
      val c = s[0]
      if (c != 'C' && c != 'N') return false
      return s.contains('@') && s.contains('L')
    }

    private fun CRC32.updateString(s: String) {
      // Fixed UTF-8 keeps the digest independent of the platform default charset.
      val bytes = s.toByteArray(Charsets.UTF_8)
      update(bytes, 0, bytes.size)
    }
  }

  private fun isComposable(fn: IrSimpleFunction): Boolean =
    fn.annotations.any { it.type.classOrNull?.owner?.name?.asString() == "Composable" }

  private fun isPreviewFunction(fn: IrSimpleFunction): Boolean =
    fn.annotations.any { annotation ->
      val name = annotation.type.classOrNull?.owner?.name?.asString()
      // Functions carrying either annotation get no `@HotswanScope`.
      name == "Preview" || name == "PreviewParameter"
    }

  private fun alreadyAnnotated(fn: IrSimpleFunction): Boolean =
    fn.annotations.any { annotation ->
      annotation.type.classOrNull?.owner?.fqNameWhenAvailable?.asString() ==
        "com.skydoves.compose.hotswan.literals.meta.HotswanScope"
    }

  /**
   * Reads `@FunctionKeyMeta(key = N)` already on [fn], or returns null if it is absent or its
   * `key` argument is not an int constant.
   */
  private fun readFunctionKeyMetaKey(fn: IrSimpleFunction): Int? {
    for (annotation in fn.annotations) {
      val annClass = annotation.type.classOrNull?.owner ?: continue
      if (annClass.name.asString() != "FunctionKeyMeta") continue
      // locate the `key` parameter by name
      val keyParam = annClass.constructors.firstOrNull()?.parameters?.indexOfFirst {
        it.name.asString() == "key"
      } ?: -1
      val arg = annotation.arguments.getOrNull(keyParam)
      // The first FunctionKeyMeta with an int key wins.
      if (arg is IrConst && arg.value is Int) {
        return arg.value as Int
      }
    }
    return null
  }

  private fun buildAnnotationCall(
    groupKey: Int,
    bodyFingerprint: Long,
    callSeqFingerprint: Long,
  ): IrConstructorCall? {
    val annClass = annotationClass ?: return null
    val constructor = annClass.constructors.firstOrNull() ?: return null

    val call = IrConstructorCallImpl.fromSymbolOwner(
      startOffset = SYNTHETIC_OFFSET,
      endOffset = SYNTHETIC_OFFSET,
      type = annClass.defaultType,
      constructorSymbol = constructor.symbol,
    )

    // group key goes to argument 0, the two fingerprints to arguments 3 and 4
    if (call.arguments.size >= 5) {
      call.arguments[0] = IrConstImpl.int(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.intType,
        groupKey,
      )
      call.arguments[3] = IrConstImpl.long(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.longType,
        bodyFingerprint,
      )
      call.arguments[4] = IrConstImpl.long(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.longType,
        callSeqFingerprint,
      )
    }

    return call
  }
}
