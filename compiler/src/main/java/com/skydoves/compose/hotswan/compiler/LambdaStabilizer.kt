package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.DescriptorVisibilities
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.builders.declarations.addFunction
import org.jetbrains.kotlin.ir.builders.declarations.addValueParameter
import org.jetbrains.kotlin.ir.builders.declarations.buildClass
import org.jetbrains.kotlin.ir.builders.declarations.buildConstructor
import org.jetbrains.kotlin.ir.builders.declarations.buildField
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irSetField
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrDeclaration
import org.jetbrains.kotlin.ir.declarations.IrDeclarationParent
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrConstructorCall
import org.jetbrains.kotlin.ir.expressions.IrExpression
import org.jetbrains.kotlin.ir.expressions.IrFunctionExpression
import org.jetbrains.kotlin.ir.expressions.IrGetValue
import org.jetbrains.kotlin.ir.expressions.IrValueAccessExpression
import org.jetbrains.kotlin.ir.expressions.impl.IrConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrDelegatingConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetObjectValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrInstanceInitializerCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.symbols.IrValueSymbol
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.createThisReceiverParameter
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.name.Name

/**
 * [IrElementTransformerVoid] that converts non-capturing and capturing lambda
 * expressions into stable, uniquely-named generated classes.
 *
 * For each `IrFunctionExpression` in the IR:
 * 1. Generate a unique class name: `<FileClass>$Lambda$<enclosing>$<offset>`
 * 2. Create a new `IrClass` with captured fields and a constructor
 * 3. Move the lambda body into the generated class's `invoke` method
 * 4. Replace the original expression with a constructor call
 */
class LambdaStabilizer(
  private val pluginContext: IrPluginContext,
) : IrElementTransformerVoid() {

  private val pendingClasses = mutableListOf<IrClass>()
  private var currentFile: IrFile? = null
  private var fileClassName: String = ""

  override fun visitFile(declaration: IrFile): IrFile {
    currentFile = declaration
    // "src/ui/Foo.kt" gives "FooKt". A name without the ".kt" suffix keeps its extension, so
    // "Foo.kts" gives "Foo.ktsKt".
    fileClassName = declaration.fileEntry.name.substringAfterLast('/').removeSuffix(".kt") + "Kt"
    // This is cleared first so classes generated for a previous file cannot end up in this one.
    pendingClasses.clear()

    val result = super.visitFile(declaration)

    // After transforming the file body, add generated classes to the file
    for (cls in pendingClasses) {
      // Classes are attached only after the whole file has been visited, so the declaration list
      // is never changed while it is being traversed.
      result.declarations.add(cls)
    }
    pendingClasses.clear()
    currentFile = null

    return result
  }

  override fun visitFunctionExpression(expression: IrFunctionExpression): IrExpression {
    // Visit children first (innermost lambdas first)
    val transformed = super.visitFunctionExpression(expression) as IrFunctionExpression

    // Expressions that are skipped keep their already-transformed children.
    if (shouldSkip(transformed)) return transformed

    return transformLambda(transformed)
  }

  // -- Per-lambda analysis and transformation --

  private fun shouldSkip(expression: IrFunctionExpression): Boolean {
    val lambda = expression.function

    // Skip suspend lambdas
    if (lambda.isSuspend) return true

    // Skip extension lambdas
    if (lambda.parameters.any { it.kind == IrParameterKind.ExtensionReceiver }) return true

    // Skip Composable lambdas
    if (lambda.annotations.any { it.isComposableAnnotation() }) return true

    // Skip adapted function references
    if (IrOrigins.isAdaptedFunctionReference(expression.origin)) return true

    // Skip lambdas with no body
    if (lambda.body == null) return true

    // Skip lambdas that call local functions or delegated property accessors
    if (hasUnsafeLocalReferences(lambda)) return true

    // Skip lambdas that capture an extension receiver from the enclosing function
    if (capturesExtensionReceiver(lambda)) return true

    // Skip lambdas that read or write a var declared outside them, which a field can't share
    if (capturesMutableVariable(lambda)) return true

    return false
  }

  /**
   * Returns true if the lambda captures an extension receiver from the enclosing function.
   */
  private fun capturesExtensionReceiver(lambda: IrSimpleFunction): Boolean {
    // Collect the lambda's own parameter symbols
    val lambdaParams = lambda.parameters.map { it.symbol }.toSet()
    var found = false
    lambda.accept(object : IrElementTransformerVoid() {
      override fun visitGetValue(expression: IrGetValue): IrExpression {
        // Once a match is found, later reads are ignored, but the walk itself still finishes.
        if (found) return expression
        val sym = expression.symbol
        // The lambda's own parameters, including an extension receiver, are never counted as
        // captured.
        if (sym !in lambdaParams) {
          // Check if this is an extension receiver parameter (not a lambda param)
          val owner = sym.owner
          if (owner is IrValueParameter && owner.kind == IrParameterKind.ExtensionReceiver) {
            found = true
          }
        }
        return expression
      }
    }, null)
    return found
  }

  /**
   * Returns true if the lambda reads or writes a `var` declared outside it. Its value is shared
   * with the enclosing function, so a copy in a final field would lose the writes of both sides.
   */
  private fun capturesMutableVariable(lambda: IrSimpleFunction): Boolean {
    var found = false
    lambda.accept(object : IrElementTransformerVoid() {
      override fun visitValueAccess(expression: IrValueAccessExpression): IrExpression {
        val owner = expression.symbol.owner
        if (owner is IrVariable && owner.isVar && !isDeclaredIn(owner, lambda)) found = true
        return super.visitValueAccess(expression)
      }
    }, null)
    return found
  }

  /** True if [declaration] is declared in [lambda] or in a function or class nested in it. */
  private fun isDeclaredIn(declaration: IrDeclaration, lambda: IrSimpleFunction): Boolean =
    generateSequence(declaration.parent) { (it as? IrDeclaration)?.parent }.any { it == lambda }

  /**
   * Returns true if the lambda body calls delegated property accessors or functions
   * with local visibility.
   */
  private fun hasUnsafeLocalReferences(lambda: IrSimpleFunction): Boolean {
    var hasUnsafe = false
    lambda.accept(object : IrElementTransformerVoid() {
      // Flags delegated property accessors and functions with LOCAL visibility;
      // stops descending once one is found.
      override fun visitCall(expression: IrCall): IrExpression {
        val callee = expression.symbol.owner
        if (IrOrigins.isDelegatedPropertyAccessor(callee.origin)) {
          hasUnsafe = true
        }
        if (callee.visibility == DescriptorVisibilities.LOCAL) {
          hasUnsafe = true
        }
        // Once a call is flagged, its arguments are not visited further.
        return if (hasUnsafe) expression else super.visitCall(expression)
      }
    }, null)
    return hasUnsafe
  }

  private fun IrConstructorCall.isComposableAnnotation(): Boolean {
    val name = type.classOrNull?.owner?.name?.asString()
    // This matches any annotation class whose simple name is "Composable", whatever its package.
    return name == "Composable"
  }

  // -- Capture analysis --

  /** A captured value from the enclosing scope. */
  private data class CapturedVar(
    val symbol: IrValueSymbol,
    val name: String,
    val type: IrType,
  )

  /**
   * Collects all value symbols captured from the enclosing scope by this lambda.
   * A symbol is "captured" if it's referenced inside the lambda body but is declared
   * outside the lambda (i.e. in the enclosing function).
   */
  private fun collectCaptures(lambda: IrSimpleFunction): List<CapturedVar> {
    val lambdaParams = lambda.parameters.map { it.symbol }.toSet()
    val captures = mutableMapOf<IrValueSymbol, CapturedVar>()

    lambda.transform(object : IrElementTransformerVoid() {
      override fun visitGetValue(expression: IrGetValue): IrExpression {
        val sym = expression.symbol
        // Each symbol is recorded once; the type comes from its first reference in traversal
        // order.
        if (sym !in lambdaParams && sym !in captures) {
          val owner = sym.owner
          if (owner is IrValueParameter || owner is IrVariable) {
            // It's captured if it is declared neither in the lambda nor in anything nested in it
            if (!isDeclaredIn(owner as IrDeclaration, lambda)) {
              captures[sym] = CapturedVar(sym, owner.name.asString(), expression.type)
            }
          }
        }
        return expression
      }
    }, null)

    /**
     * The order of this list fixes index i for the constructor parameter, the field and the
     * call-site argument, so all three must keep using it.
     */
    return captures.values.toList()
  }

  // -- Transformation --

  private fun transformLambda(expression: IrFunctionExpression): IrExpression {
    // Outside a file visit there is nowhere to attach the class, so the lambda is left as it is.
    val file = currentFile ?: return expression
    val lambda = expression.function
    val offset = expression.startOffset

    // Find enclosing function name for naming
    val enclosingName = findEnclosingFunctionName(lambda)
    // With file class "FooKt", enclosing "render" and start offset 120, this gives
    // "FooKt$Lambda$render$120".
    val className = "${fileClassName}\$Lambda\$${enclosingName}\$$offset"

    // Collect captured variables
    val captures = collectCaptures(lambda)

    // Create the generated class
    val lambdaClass = createLambdaClass(file, className, lambda, captures, expression.type, expression.startOffset, expression.endOffset)
    // The class is held here and added to the file when `visitFile` completes.
    pendingClasses.add(lambdaClass)

    // A lambda without captures is an object, so its one instance replaces the expression
    if (captures.isEmpty()) {
      return IrGetObjectValueImpl(
        expression.startOffset, expression.endOffset, lambdaClass.defaultType, lambdaClass.symbol,
      )
    }

    // Create constructor call that replaces the lambda expression
    val constructor = lambdaClass.constructors.first()
    val constructorCall = IrConstructorCallImpl.fromSymbolOwner(
      expression.startOffset, expression.endOffset,
      expression.type, constructor.symbol,
    )

    // Set captured values as constructor arguments
    captures.forEachIndexed { i, capture ->
      constructorCall.arguments[i] = IrGetValueImpl(
        expression.startOffset, expression.endOffset,
        capture.type, capture.symbol,
      )
    }

    return constructorCall
  }

  /**
   * Finds the name of the enclosing named function for this lambda,
   * used to generate stable class names.
   */
  private fun findEnclosingFunctionName(lambda: IrSimpleFunction): String {
    var parent: IrDeclarationParent? = lambda.parent
    while (parent != null) {
      // The search stops at the first DEFINED function or class going outward. Without either, the
      // result is "anon".
      if (parent is IrSimpleFunction && IrOrigins.isDefined(parent.origin)) {
        return parent.name.asString()
      }
      if (parent is IrClass) return parent.name.asString()
      parent = (parent as? IrDeclaration)?.parent
    }
    return "anon"
  }

  /**
   * Creates the generated lambda class with:
   * - Captured fields initialized from constructor params
   * - Constructor
   * - `invoke` method containing the lambda body
   */
  private fun createLambdaClass(
    file: IrFile,
    className: String,
    lambda: IrSimpleFunction,
    captures: List<CapturedVar>,
    functionalType: IrType,
    startOffset: Int,
    endOffset: Int,
  ): IrClass {
    // Build the class
    val lambdaClass = pluginContext.irFactory.buildClass {
      name = Name.identifier(className)
      // A lambda with no captures becomes an OBJECT whose constructor is private; the call site
      // reads its instance.
      kind = if (captures.isEmpty()) ClassKind.OBJECT else ClassKind.CLASS
      visibility = DescriptorVisibilities.PUBLIC
      modality = Modality.FINAL
      origin = IrOrigins.DEFINED
    }
    // The parent is the file, which matches the class being added to the file's top-level
    // declarations.
    lambdaClass.parent = file
    lambdaClass.superTypes = listOf(
      pluginContext.irBuiltIns.anyType,
      functionalType,
    )
    // The this-receiver must exist before the constructor body reads `lambdaClass.thisReceiver!!`.
    lambdaClass.createThisReceiverParameter()

    // Create fields for captured variables
    val captureFields = captures.map { capture ->
      val field = lambdaClass.factory.buildField {
        name = Name.identifier("captured\$${sanitizeFieldName(capture.name)}")
        type = capture.type
        visibility = DescriptorVisibilities.PRIVATE
        isFinal = true
        origin = IrOrigins.DEFINED
      }
      field.parent = lambdaClass
      lambdaClass.declarations.add(field)
      field
    }

    // Create constructor
    val constructor = lambdaClass.factory.buildConstructor {
      isPrimary = true
      // Captured values are passed from the call site, so a constructor that takes them is public.
      visibility = if (captures.isEmpty()) DescriptorVisibilities.PRIVATE else DescriptorVisibilities.PUBLIC
      returnType = lambdaClass.defaultType
    }
    lambdaClass.declarations.add(constructor)
    constructor.parent = lambdaClass

    // Add constructor params for captured values
    val constructorParams = captures.map { capture ->
      constructor.addValueParameter(capture.name, capture.type)
    }

    // Build constructor body: this.<init>(Object) → init captured fields → initializer call
    constructor.body = DeclarationIrBuilder(pluginContext, constructor.symbol).irBlockBody {
      // Delegating constructor call → Object.<init>()
      +IrDelegatingConstructorCallImpl.fromSymbolOwner(
        SYNTHETIC_OFFSET, SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.unitType,
        pluginContext.irBuiltIns.anyClass.owner.constructors.first().symbol,
      )
      // Set captured fields from constructor params
      captureFields.forEachIndexed { i, field ->
        +irSetField(
          irGet(lambdaClass.thisReceiver!!),
          field,
          irGet(constructorParams[i]),
        )
      }
      // Instance initializer call after the field assignments
      +IrInstanceInitializerCallImpl(
        SYNTHETIC_OFFSET, SYNTHETIC_OFFSET,
        lambdaClass.symbol,
        pluginContext.irBuiltIns.unitType,
      )
    }

    // Create invoke function with the same signature as the lambda.
    val invokeFunction = createInvokeFunction(lambdaClass, lambda, functionalType)

    // Move the lambda body into the invoke function with capture remapping
    val captureMap: Map<IrValueSymbol, IrField> = captures.mapIndexed { i, capture ->
      capture.symbol to captureFields[i]
    }.toMap()

    val bodyRemapper = LambdaBodyRemapper(
      pluginContext, lambdaClass, captureMap, lambda, invokeFunction,
    )
    // This is non-null because `shouldSkip` rejects lambdas without a body.
    val originalBody = lambda.body!!
    // Reads of captured symbols are rewritten to the class fields, and the lambda's parameters to
    // those of `invoke`.
    val remappedBody = originalBody.transform(bodyRemapper, null)

    invokeFunction.body = remappedBody

    return lambdaClass
  }

  /**
   * Creates the `invoke` method on the generated class with value parameters
   * matching the lambda's. The body is assigned separately after capture remapping.
   */
  private fun createInvokeFunction(
    lambdaClass: IrClass,
    lambda: IrSimpleFunction,
    functionalType: IrType,
  ): IrSimpleFunction {
    val returnType = lambda.returnType
    val invokeFunction = lambdaClass.addFunction(
      name = "invoke",
      returnType = returnType,
      modality = Modality.OPEN,
      visibility = DescriptorVisibilities.PUBLIC,
      origin = IrOrigins.DEFINED,
    )

    // Add value parameters matching the lambda's parameters
    val lambdaValueParams = lambda.parameters.filter { it.kind == IrParameterKind.Regular }
    // Only regular parameters are copied. Lambdas with an extension receiver never reach this
    // point because `shouldSkip` excludes them.
    for (param in lambdaValueParams) {
      invokeFunction.addValueParameter(param.name.asString(), param.type)
    }

    // Find the functional interface's invoke function to set as overridden symbol
    val functionalClass = functionalType.classOrNull?.owner
    if (functionalClass != null) {
      // The first member named "invoke" is taken, without checking its parameter count.
      val interfaceInvoke = functionalClass.functions.firstOrNull {
        it.name.asString() == "invoke"
      }
      if (interfaceInvoke != null) {
        // When the functional type has no class or no `invoke`, the override list stays empty.
        invokeFunction.overriddenSymbols = listOf(interfaceInvoke.symbol)
      }
    }

    return invokeFunction
  }

  /**
   * The name "<this>" becomes "_this_", giving the field "captured$_this_".
   */
  private fun sanitizeFieldName(name: String): String =
    name.replace("<", "_").replace(">", "_")
}
