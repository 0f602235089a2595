package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.*
import org.jetbrains.kotlin.ir.*
import org.jetbrains.kotlin.ir.builders.*
import org.jetbrains.kotlin.ir.builders.declarations.*
import org.jetbrains.kotlin.ir.declarations.*
import org.jetbrains.kotlin.ir.expressions.*
import org.jetbrains.kotlin.ir.expressions.impl.*
import org.jetbrains.kotlin.ir.symbols.*
import org.jetbrains.kotlin.ir.types.*
import org.jetbrains.kotlin.ir.util.*
import org.jetbrains.kotlin.ir.visitors.*
import org.jetbrains.kotlin.name.*

/**
 * Transforms each top-level @Composable function into a singleton class
 * with a generic `invoke(p0: Any?, p1: Any?, ...): Any?` method.
 *
 * The original function is kept as a dispatcher that forwards its parameters
 * to the singleton's `invoke` method, which holds the original body.
 *
 * Example transformation:
 *
 *   // BEFORE (user code):
 *   @Composable fun Greeting(name: String) { Text("Hello $name") }
 *
 *   // AFTER (generated):
 *   object GreetingKt$Fn$Greeting {
 *       fun invoke(p0: Any?, p1: Any?, ...): Any? {
 *           // original body, with `name` read as `p0 as String`
 *       }
 *   }
 *
 *   @Composable fun Greeting(name: String) { GreetingKt$Fn$Greeting.invoke(name, ..., null) }
 */
internal class FunctionIsolationTransformer(
  private val pluginContext: IrPluginContext,
  private val config: HotSwanPluginConfig,
) : IrElementTransformerVoid() {

  override fun visitFile(declaration: IrFile): IrFile {
    // Collect all top-level functions in this file that should be isolated
    val topLevelFunctions = declaration.declarations
      .filterIsInstance<IrSimpleFunction>()
      .filter { shouldIsolate(it) }

    // With nothing to isolate, the file is still visited normally.
    if (topLevelFunctions.isEmpty()) return super.visitFile(declaration)

    // Derive a class name prefix from the file name to avoid collisions
    // when multiple files define functions with the same name
    val filePath = declaration.fileEntry.name
    // Example: "ui/Main.android.kt" becomes "Main_android" and then "Main_androidKt". Dots are
    // replaced so the result stays a single identifier.
    val fileClassName = filePath.substringAfterLast('/').removeSuffix(".kt").replace('.', '_') + "Kt"

    // Track used class names to handle multiple functions with the same name in a file
    val usedClassNames = mutableMapOf<String, Int>()

    // Isolate all functions (generate classes + create dispatchers)
    // and track which function maps to which class
    val fnClassMap = mutableMapOf<IrSimpleFunction, IrClass>()
    // topLevelFunctions is a separate list, so adding the generated classes to file.declarations
    // inside isolateFunction does not disturb this iteration.
    topLevelFunctions.forEach { fn ->
      val generatedClass = isolateFunction(declaration, fn, fileClassName, usedClassNames)
      fnClassMap[fn] = generatedClass
    }

    // Promote private declarations to public
    // so that the generated classes can access them.
    promotePrivateDeclarations(declaration)

    // Redirect calls between isolated functions.
    // When function A calls function B (same file), A's invoke body has a call to
    // B's dispatcher. Those calls are redirected to B's $Fn class invoke().
    if (fnClassMap.size > 1) {
      // Redirecting needs the complete map, so it runs only after every function is isolated. With
      // a single isolated function, all calls to it, recursive ones included, stay on its
      // dispatcher.
      redirectSameFileCalls(fnClassMap)
    }

    // The generated classes are already in the file at this point, so the default visit also walks
    // them.
    return super.visitFile(declaration)
  }

  // With reserveParams = 4 the threshold is 3. p0..p2 carry the first three mapped arguments
  // directly, and p3 carries an Array<Any?> holding the rest.
  private val overflowThreshold: Int
    get() = config.reserveParams - 1

  /**
   * Determines if a top-level function should be isolated.
   * Only user-defined @Composable functions are isolated.
   */
  private fun shouldIsolate(fn: IrSimpleFunction): Boolean {
    // Skip inline functions
    if (fn.isInline) return false
    // Skip expect declarations
    if (fn.isExpect) return false
    // Skip fake overrides
    if (fn.isFakeOverride) return false
    // Skip functions with context parameters
    if (fn.parameters.any { it.kind == IrParameterKind.Context }) return false
    // Skip @Preview functions
    if (isPreviewFunction(fn)) return false
    // Check if annotated with @Composable
    val isComposable = fn.annotations.any {
      // The match is by simple name only, so any annotation class named Composable qualifies.
      it.type.classOrNull?.owner?.name?.asString() == "Composable"
    }
    if (!isComposable) return false

    if (!IrOrigins.isDefined(fn.origin)) return false
    if (containsLateinitIsInitialized(fn)) return false
    return true
  }

  /**
   * Returns true if the function body contains `.isInitialized` (lateinit check).
   * Such functions are left in place instead of being isolated.
   */
  private fun containsLateinitIsInitialized(fn: IrSimpleFunction): Boolean {
    var found = false
    fn.body?.accept(object : IrVisitorVoid() {
      override fun visitElement(element: IrElement) {
        // Once a match is found the visitor stops descending, which cuts the walk short.
        if (found) return
        element.acceptChildren(this, null)
      }
      override fun visitCall(expression: IrCall) {
        if (expression.symbol.owner.name.asString() == "<get-isInitialized>") {
          found = true
          return
        }
        super.visitCall(expression)
      }
    }, null)
    return found
  }

  /**
   * Checks if a function has @Preview or a meta-annotation annotated with @Preview.
   */
  private fun isPreviewFunction(fn: IrSimpleFunction): Boolean = fn.annotations.any { annotation ->
    val annotationClass = annotation.type.classOrNull?.owner ?: return@any false
    val name = annotationClass.name.asString()
    // Preview is also matched by simple name. Meta-annotations are checked only one level deep.
    if (name == "Preview") return@any true
    // Check meta-annotations on the annotation class (e.g., @PreviewLightDark, @PreviewScreenSizes)
    annotationClass.annotations.any { it.type.classOrNull?.owner?.name?.asString() == "Preview" }
  }

  /**
   * Counts how many parameters a function maps to the reserve parameters:
   * the extension receiver, if present, plus all regular parameters.
   */
  private fun countMappedParams(fn: IrSimpleFunction): Int {
    // Context parameters are not counted here, because shouldIsolate already rejects functions
    // that have them.
    val hasExtensionReceiver = fn.parameters.any { it.kind == IrParameterKind.ExtensionReceiver }
    val regularParams = fn.parameters.filter { it.kind == IrParameterKind.Regular }
    return (if (hasExtensionReceiver) 1 else 0) + regularParams.size
  }

  /**
   * Returns true if the function has more than [config.reserveParams] mapped parameters
   * and needs the overflow mechanism.
   */
  private fun needsOverflow(fn: IrSimpleFunction): Boolean = countMappedParams(fn) > config.reserveParams

  /**
   * Builds the list of parameters to map to the reserve parameters.
   * Includes the [ExtensionReceiver] if present, plus all [Regular] params.
   */
  private fun buildMappedParams(fn: IrSimpleFunction): List<IrValueParameter> {
    // The order here, extension receiver first and then regular parameters in declaration order,
    // fixes which reserve slot each value uses. The dispatcher, the same-file redirector and the
    // invoke body all rely on this same order.
    val result = mutableListOf<IrValueParameter>()
    // Include extension receiver if present
    fn.parameters.firstOrNull { it.kind == IrParameterKind.ExtensionReceiver }?.let {
      result.add(it)
    }
    // Add all regular parameters
    result.addAll(fn.parameters.filter { it.kind == IrParameterKind.Regular })
    return result
  }

  /**
   * Promotes private top-level declarations to public visibility so they can be
   * accessed from the generated $Fn classes.
   *
   * Backing fields are made private. Non-private getters and setters backed by a
   * field are renamed to their JVM accessor names and their
   * correspondingPropertySymbol is cleared. Getters of non-lateinit vals may also
   * get their field's initializer inlined.
   */
  private fun promotePrivateDeclarations(file: IrFile) {
    // Build a set of property accessor functions to skip for function promotion
    val propertyAccessors = file.declarations
      .filterIsInstance<IrProperty>()
      .flatMap { listOfNotNull(it.getter, it.setter) }
      .toSet()

    file.declarations.forEach { decl ->
      when (decl) {
        is IrProperty -> {
          if (decl.visibility == DescriptorVisibilities.PRIVATE) {
            decl.visibility = DescriptorVisibilities.PUBLIC
            decl.getter?.visibility = DescriptorVisibilities.PUBLIC
            decl.setter?.visibility = DescriptorVisibilities.PUBLIC
          }
          // Backing fields are always made private
          decl.backingField?.visibility = DescriptorVisibilities.PRIVATE
          // Lateinit properties are skipped
          if (!decl.isLateinit) {
            val getter = decl.getter
            // Only accessors that read or write a backing field and are not private are renamed
            // and detached from their property.
            if (getter != null && getter.visibility != DescriptorVisibilities.PRIVATE && decl.backingField != null) {
              preventAccessorInlining(getter)
              // Only inline initializers on immutable properties. Mutable
              // properties may be reassigned, so the initializer value is not
              // necessarily the current value.
              if (!decl.isVar) {
                // backingField was checked non-null in the condition above.
                inlineInitializerIntoGetter(getter, decl.backingField!!)
              }
            }
          }
          if (decl.setter != null && decl.setter!!.visibility != DescriptorVisibilities.PRIVATE && decl.backingField != null) {
            preventSetterInlining(decl.setter!!)
          }
        }
        is IrField -> {
          if (decl.visibility == DescriptorVisibilities.PRIVATE) {
            decl.visibility = DescriptorVisibilities.PUBLIC
          }
        }
        is IrSimpleFunction -> {
          // Property accessors are skipped here because the IrProperty branch already sets their
          // visibility.
          if (decl !in propertyAccessors && decl.visibility == DescriptorVisibilities.PRIVATE) {
            decl.visibility = DescriptorVisibilities.PUBLIC
          }
        }
      }
    }
  }

  /**
   * Renames the getter to its JVM getter name and clears the
   * correspondingPropertySymbol so the getter is treated as a plain function.
   */
  private fun preventAccessorInlining(getter: IrSimpleFunction) {
    // Only rename if corresponding property symbol exists
    val propName = getter.correspondingPropertySymbol?.owner?.name?.asString()

    if (propName != null) {
      getter.name = Name.identifier(jvmGetterName(propName))
    }

    nullCorrespondingPropertySymbol(getter)
  }

  /**
   * Renames the setter to its JVM setter name and clears the
   * correspondingPropertySymbol so the setter is treated as a plain function.
   */
  private fun preventSetterInlining(setter: IrSimpleFunction) {
    // Only rename if corresponding property symbol exists
    val propName = setter.correspondingPropertySymbol?.owner?.name?.asString()

    if (propName != null) {
      setter.name = Name.identifier(jvmSetterName(propName))
    }

    nullCorrespondingPropertySymbol(setter)
  }

  /**
   * Sets correspondingPropertySymbol to null using Java reflection.
   */
  private fun nullCorrespondingPropertySymbol(fn: IrSimpleFunction) {
    try {
      // getDeclaredField only sees fields declared on that exact class, so on failure the
      // superclass chain is searched. If no class declares the field, the symbol is left as it
      // was.
      val field = fn.javaClass.getDeclaredField("correspondingPropertySymbol")
      field.isAccessible = true
      field.set(fn, null)
    } catch (_: Exception) {
      // The field may be declared on a superclass
      var cls: Class<*>? = fn.javaClass.superclass
      while (cls != null) {
        try {
          val field = cls.getDeclaredField("correspondingPropertySymbol")
          field.isAccessible = true
          field.set(fn, null)
          return
        } catch (_: NoSuchFieldException) {
          cls = cls.superclass
        }
      }
    }
  }

  /**
   * If the property's getter is a trivial field read (body contains only
   * "return field"), replaces the body with a copy of the field's
   * initializer expression.
   *
   * Only applies to fields of primitive, String or value class types.
   */
  private fun inlineInitializerIntoGetter(getter: IrSimpleFunction, backingField: IrField) {
    val initializer = backingField.initializer ?: return
    val initExpr = initializer.expression

    // Restrict to primitive, String and value class types
    if (!isHotReloadableFieldType(backingField.type)) return

    // Only a getter whose body is a single `return <field read>` is replaced. Custom getters keep
    // their body.
    if ((getter.body as? IrBlockBody)?.statements?.singleOrNull() !is IrReturn) return
    if (((getter.body as IrBlockBody).statements.single() as IrReturn).value !is IrGetField) return

    // The initializer stays on the field, so the getter needs its own copy. The deep copy gives
    // fresh symbols to any declarations inside, and the parents are then re-pointed to the getter.
    val symbolRemapper = DeepCopySymbolRemapper()
    initExpr.acceptVoid(symbolRemapper)
    val typeRemapper = DeepCopyTypeRemapper(symbolRemapper)
    val copiedInit = initExpr.transform(
      DeepCopyIrTreeWithSymbols(symbolRemapper, typeRemapper), null
    )
    val patchedInit = copiedInit.patchDeclarationParents(getter)

    val builder = DeclarationIrBuilder(pluginContext, getter.symbol)
    getter.body = builder.irBlockBody {
      +irReturn(patchedInit)
    }
  }

  private fun isHotReloadableFieldType(type: IrType): Boolean {
    if (type.isPrimitiveType()) return true
    // This compares against the non-null String type exactly.
    if (type == pluginContext.irBuiltIns.stringType) return true
    val cls = type.classOrNull?.owner ?: return false
    return cls.isValue
  }

  /**
   * For a single top-level function:
   * 1. Generate the new `$Fn` class with an `invoke` method containing the body
   * 2. Rewrite the original function as a dispatcher that delegates to the `$Fn` class
   */
  private fun isolateFunction(
    file: IrFile,
    originalFn: IrSimpleFunction,
    fileClassName: String,
    usedClassNames: MutableMap<String, Int>,
  ): IrClass {
    // Derive class name from file name + function name, with suffix for duplicates
    val baseName = "${fileClassName}\$Fn\$${originalFn.name.asString()}"
    val count = usedClassNames.getOrDefault(baseName, 0)
    usedClassNames[baseName] = count + 1
    // The first class gets the base name, for example "GreetingKt$Fn$Greeting". A second function
    // with the same name gets "GreetingKt$Fn$Greeting$1", then "$2", and so on.
    val fnClassName = if (count == 0) baseName else "${baseName}\$$count"

    // Create the singleton class as a top-level class in the file
    val fnClass = createFunctionClass(file, originalFn, fnClassName)
    file.declarations.add(fnClass)

    // Rewrite the original function to be a dispatcher
    rewriteAsDispatcher(originalFn, fnClass)

    return fnClass
  }

  /**
   * After all functions are isolated, redirects calls to the original
   * dispatcher functions inside the `invoke` bodies so they call the target's
   * `$Fn.invoke()` directly.
   */
  private fun redirectSameFileCalls(fnClassMap: Map<IrSimpleFunction, IrClass>) {
    val redirector = SameFileCallRedirector(fnClassMap)

    // Apply to the invoke body of every $Fn class
    fnClassMap.forEach {
      val fnClass = it.value
      // Every class from createFunctionClass declares invoke, so first() finds it.
      val invokeFn = fnClass.functions.first { f -> f.name.asString() == "invoke" }
      if (invokeFn.body != null) {
        invokeFn.body = invokeFn.body!!.transform(redirector, null)
      }
    }
  }

  private inner class SameFileCallRedirector(
    private val fnClassMap: Map<IrSimpleFunction, IrClass>,
  ) : IrElementTransformerVoid() {

    override fun visitCall(expression: IrCall): IrExpression {
      // First, recursively transform children
      val transformed = super.visitCall(expression)
      if (transformed !is IrCall) return transformed

      val calleeFn = transformed.symbol.owner

      // Check if calleeFn is an original dispatcher for an isolated function
      val fnClass = fnClassMap[calleeFn] ?: return transformed

      // Redirect: Greeting(name) -> GreetingKt$Fn$Greeting.invoke(name, ...)
      val invokeFn = fnClass.functions.first { it.name.asString() == "invoke" }
      // On invoke, arguments[0] is the dispatch receiver, and reserve parameter p_i sits at
      // arguments[i + 1].
      val newCall =
        IrCallImpl.fromSymbolOwner(transformed.startOffset, transformed.endOffset, invokeFn.symbol)

      // Receiver: the $Fn class object
      newCall.arguments[0] =
        IrGetObjectValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, fnClass.symbol.defaultType, fnClass.symbol)

      // Map original arguments to the reserve parameters (including extension receiver if present)
      val allOrigArgs = mutableListOf<IrExpression>()

      // Find which parameter (if any) is ExtensionReceiver
      val extReceiverIdx = calleeFn
        .parameters
        .indexOfFirst { it.kind == IrParameterKind.ExtensionReceiver }
      if (extReceiverIdx >= 0) {
        // A null argument means the caller omitted it and relies on a default value. The redirect
        // is abandoned, so the call keeps going through the dispatcher, which applies the
        // defaults.
        allOrigArgs.add(transformed.arguments[extReceiverIdx] ?: return transformed)
      }

      // Add regular parameters
      calleeFn.parameters.forEachIndexed { idx, param ->
        if (param.kind == IrParameterKind.Regular) {
          allOrigArgs.add(transformed.arguments[idx] ?: return transformed)
        }
      }

      // Overflow example with reserveParams = 4 and six mapped arguments: slots 1..3 get arguments
      // 0..2, and slot 4 gets arrayOf(arguments 3..5). Slot 0 is always the object receiver.
      val useOverflow = needsOverflow(calleeFn)
      if (useOverflow) {
        // Overflow: first (reserveParams - 1) args passed directly, rest packed into an Array
        for (i in 0 until overflowThreshold) {
          newCall.arguments[i + 1] = if (i < allOrigArgs.size) {
            allOrigArgs[i]
          } else {
            IrConstImpl.constNull(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.anyNType)
          }
        }
        // Remaining args go into a single array in the last reserve slot
        val overflowArgs = allOrigArgs.drop(overflowThreshold)
        val overflowArray = createOverflowArrayPack(overflowArgs)
        newCall.arguments[overflowThreshold + 1] = overflowArray
      } else {
        allOrigArgs.forEachIndexed { i, expr ->
          if (i < config.reserveParams) newCall.arguments[i + 1] = expr
        }
        // Every reserve parameter must receive an argument, so unused slots are filled with null.
        for (i in allOrigArgs.size until config.reserveParams) {
          newCall.arguments[i + 1] =
            IrConstImpl.constNull(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, pluginContext.irBuiltIns.anyNType)
        }
      }

      // Cast result unless the return type is Unit
      return if (calleeFn.returnType == pluginContext.irBuiltIns.unitType) {
        newCall
      } else {
        IrTypeOperatorCallImpl(
          transformed.startOffset,
          transformed.endOffset,
          calleeFn.returnType,
          castOperatorFor(calleeFn.returnType),
          calleeFn.returnType,
          newCall,
        )
      }
    }
  }

  /**
   * Creates a new top-level object class with an `invoke` method
   * that contains the original function body, reading its parameters
   * from the reserve parameters p0..pN.
   */
  private fun createFunctionClass(
    file: IrFile,
    originalFn: IrSimpleFunction,
    className: String,
  ): IrClass {
    val fnClass = pluginContext.irFactory.buildClass {
      name = Name.identifier(className)
      kind = ClassKind.OBJECT
      visibility = DescriptorVisibilities.PUBLIC
      modality = Modality.FINAL
      origin = IrOrigins.DEFINED
    }.apply {
      parent = file
      superTypes = listOf(pluginContext.irBuiltIns.anyType)
      // An object class needs a this receiver so that irGetObject and instance members can refer
      // to it.
      createThisReceiverParameter()
      // Create the private constructor
      factory
        .buildConstructor {
          isPrimary = true
          visibility = DescriptorVisibilities.PRIVATE
          returnType = defaultType
        }
        .also { ctor ->
          declarations.add(ctor)
          ctor.parent = this
          // The private constructor only delegates to Any(), which gives the singleton a valid
          // constructor body.
          ctor.body = DeclarationIrBuilder(pluginContext, ctor.symbol).irBlockBody {
            +IrDelegatingConstructorCallImpl.fromSymbolOwner(
              SYNTHETIC_OFFSET,
              SYNTHETIC_OFFSET,
              pluginContext.irBuiltIns.unitType,
              pluginContext.irBuiltIns.anyClass.owner.constructors.first().symbol,
            )
          }
        }
    }

    // Create invoke method returning Any?
    val anyNType = pluginContext.irBuiltIns.anyNType

    val invokeFn = fnClass.addFunction(
      "invoke",
      anyNType,
      Modality.FINAL,
      DescriptorVisibilities.PUBLIC,
      origin = IrOrigins.DEFINED,
    )

    // Create reserve parameters p0..pN
    val params = mutableListOf<IrValueParameter>()
    // Every invoke has the same shape, reserveParams parameters of type Any?, whatever the
    // original parameter list was.
    repeat(config.reserveParams) { i ->
      params.add(
        invokeFn
          .addValueParameter(
            "p$i",
            pluginContext.irBuiltIns.anyNType,
          ),
      )
    }

    // Rewrite the body: replace param references with mappings to p0..pN
    invokeFn.body = rewriteBodyForInvoke(originalFn, invokeFn, params)

    // Copy fingerprint annotations from the original function to the invoke method,
    // using deep copies re-parented to the invoke method.
    val fingerprintAnnotationNames = setOf(
      "HotswanRememberKey",
      "HotswanDependencies",
      "FunctionKeyMeta",
      "HotswanScope",
      "HotswanCallSite",
    )
    // Only annotations whose simple name is in the set above are copied. Each copy is a deep copy,
    // so the original function keeps its own annotation instances.
    originalFn.annotations.forEach { annotation ->
      val annName = annotation.type.classOrNull?.owner?.name?.asString() ?: return@forEach
      if (annName !in fingerprintAnnotationNames) return@forEach

      val symbolRemapper = DeepCopySymbolRemapper()
      annotation.acceptVoid(symbolRemapper)
      val typeRemapper = DeepCopyTypeRemapper(symbolRemapper)
      val deepCopy = annotation.transform(
        DeepCopyIrTreeWithSymbols(symbolRemapper, typeRemapper),
        null,
      ) as IrConstructorCall
      val patchedCopy = deepCopy.patchDeclarationParents(invokeFn)
      invokeFn.annotations = invokeFn.annotations + patchedCopy
    }

    // Mutable Int version field for composable functions
    val isComposable = originalFn.parameters.any {
      // Composable functions are detected by a regular parameter whose name starts with $composer,
      // not by the annotation.
      it.kind == IrParameterKind.Regular && it.name.asString().startsWith("\$composer")
    }
    if (isComposable) {
      // The field has no initializer, so it starts at the JVM default of 0 and is mutable and
      // public.
      val versionField = fnClass.factory.buildField {
        name = Name.identifier("hotswapVersion")
        type = pluginContext.irBuiltIns.intType
        visibility = DescriptorVisibilities.PUBLIC
        isFinal = false
        origin = IrOrigins.DEFINED
      }.apply {
        parent = fnClass
      }
      fnClass.declarations.add(versionField)
    }

    return fnClass
  }

  // A type counts as a composable function type if it has a Composable type annotation or if any
  // of its type arguments is a class named Composer.
  private fun isComposableFunctionType(type: IrType): Boolean {
    if (type.annotations.any { it.type.classOrNull?.owner?.name?.asString() == "Composable" }) return true

    val simpleType = type as? IrSimpleType ?: return false
    return simpleType.arguments.any { argument ->
      (argument as? IrTypeProjection)?.type?.classOrNull?.owner?.name?.asString() == "Composer"
    }
  }

  // Composable function types get IMPLICIT_CAST, and all other types get a checked CAST.
  private fun castOperatorFor(type: IrType): IrTypeOperator =
    if (isComposableFunctionType(type)) IrTypeOperator.IMPLICIT_CAST else IrTypeOperator.CAST

  /**
   * Creates an IR expression that reads an overflow param from its Array<Any?>
   * at the given index.
   */
  private fun createOverflowArrayGet(overflowParam: IrValueParameter, index: Int): IrExpression {
    val anyNType = pluginContext.irBuiltIns.anyNType
    val arrayClass = pluginContext.irBuiltIns.arrayClass
    val arrayType = arrayClass.typeWith(anyNType)

    // Cast the Any? param to Array<Any?>
    val castToArray = IrTypeOperatorCallImpl(
      SYNTHETIC_OFFSET,
      SYNTHETIC_OFFSET,
      arrayType,
      IrTypeOperator.CAST,
      arrayType,
      IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, overflowParam.type, overflowParam.symbol),
    )

    // Array.get(index)
    val arrayGetFn = arrayClass.owner.functions.first { it.name.asString() == "get" }
    return IrCallImpl.fromSymbolOwner(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, arrayGetFn.symbol).apply {
      // arguments[0] is the array acting as the receiver of Array.get, and arguments[1] is the
      // index.
      arguments[0] = castToArray
      arguments[1] = IrConstImpl.int(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.intType,
        index,
      )
    }
  }

  /**
   * Creates an IR expression that packs a list of IR expressions into an Array via `arrayOf()`.
   * Call site usage: `Fn.invoke(p0, p1, ..., arrayOf(...))`
   */
  private fun createOverflowArrayPack(elements: List<IrExpression>): IrExpression {
    val anyNType = pluginContext.irBuiltIns.anyNType

    // Resolve arrayOf function from kotlin stdlib
    val arrayOfFn = pluginContext
      .referenceFunctions(
        CallableId(FqName("kotlin"), Name.identifier("arrayOf")),
      ).first()

    // typeArguments[0] set to Any? makes the result Array<Any?>, which matches the cast in
    // createOverflowArrayGet.
    return IrCallImpl.fromSymbolOwner(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, arrayOfFn).apply {
      // typeArguments[0] = anyNType -> arrayOf<Any?>(...)
      typeArguments[0] = anyNType

      // The single vararg parameter
      val varargParamIdx =
        symbol.owner.parameters.indexOfFirst { it.kind == IrParameterKind.Regular }
      arguments[varargParamIdx] = IrVarargImpl(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.arrayClass.typeWith(anyNType),
        anyNType,
        elements,
      )
    }
  }

  /**
   * Rewrites the original function's body for the invoke method, replacing
   * references to mapped parameters with the reserve parameters (cast back to
   * their original types), or with local variables for assignable and
   * overflow parameters.
   */
  private fun rewriteBodyForInvoke(
    originalFn: IrSimpleFunction,
    invokeFn: IrSimpleFunction,
    reserveParams: List<IrValueParameter>,
  ): IrBody? {
    // A function without a body produces an invoke without a body.
    val body = originalFn.body ?: return null

    // Build parameter mapping
    val paramMapping = mutableMapOf<IrValueParameter, Pair<IrValueParameter, IrType>>()
    val assignableParamReplacements = mutableMapOf<IrValueParameter, IrVariable>()
    val overflowParamReplacements = mutableMapOf<IrValueParameter, IrVariable>()
    val useOverflow = needsOverflow(originalFn)
    val mappedParams = buildMappedParams(originalFn)

    // Map original parameters to the reserve params p0..pN
    // with casts from Any?
    for ((origIdx, origParam) in mappedParams.withIndex()) {
      // Overflow index example with threshold 3: mapped parameter 5 is read from element 5 - 3 = 2
      // of the array in the last reserve parameter.
      if (useOverflow && origIdx >= overflowThreshold) {
        // Overflow: read from Array (last reserve param) and cast
        val overflowParam = reserveParams.last()
        val overflowIdx = origIdx - overflowThreshold
        val arrayGet = createOverflowArrayGet(overflowParam, overflowIdx)

        val typedValue: IrExpression
        // Parameters already typed Any? are read without a cast.
        if (origParam.type != pluginContext.irBuiltIns.anyNType) {
          typedValue = IrTypeOperatorCallImpl(
            SYNTHETIC_OFFSET,
            SYNTHETIC_OFFSET,
            origParam.type,
            castOperatorFor(origParam.type),
            origParam.type,
            arrayGet,
          )
        } else {
          typedValue = arrayGet
        }

        // In the overflow case an assignable parameter becomes a mutable temporary in the
        // assignable map. Any other overflow parameter becomes a read-only temporary.
        val tempVar = Scope(invokeFn.symbol)
          .createTemporaryVariableCompat(
            irExpression = typedValue,
            nameHint = origParam.name.asString(),
            isMutable = origParam.isAssignable,
            irType = origParam.type,
          ).apply {
            parent = invokeFn
          }

        if (origParam.isAssignable) {
          assignableParamReplacements[origParam] = tempVar
        } else {
          overflowParamReplacements[origParam] = tempVar
        }
      } else if (origIdx < reserveParams.size) {
        if (origParam.isAssignable) {
          val invokeParam = reserveParams[origIdx]
          // Cast Any? to the original type once, capture into a temp variable
          // (for Any? params, skip the cast)
          val typedValue: IrExpression
          if (origParam.type != pluginContext.irBuiltIns.anyNType) {
            typedValue = IrTypeOperatorCallImpl(
              SYNTHETIC_OFFSET,
              SYNTHETIC_OFFSET,
              origParam.type,
              castOperatorFor(origParam.type),
              origParam.type,
              IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, invokeParam.type, invokeParam.symbol),
            )
          } else {
            typedValue = IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, invokeParam.type, invokeParam.symbol)
          }

          // Store in a mutable temp variable so the body can assign to it
          val tempVar = Scope(invokeFn.symbol)
            .createTemporaryVariableCompat(
              irExpression = typedValue,
              nameHint = origParam.name.asString(),
              isMutable = true,
              irType = origParam.type,
            ).apply {
              parent = invokeFn
            }
          assignableParamReplacements[origParam] = tempVar
        } else {
          // Non-assignable parameters are not copied. The remapper rewrites each read of the
          // parameter to its reserve parameter, using the stored original type for the cast.
          paramMapping[origParam] = reserveParams[origIdx] to origParam.type
        }
      }
    }

    // Rewrite the body
    val remapper = ParameterRemapper(
      pluginContext,
      paramMapping,
      assignableParamReplacements,
      overflowParamReplacements,
      originalFn,
      invokeFn,
      ::castOperatorFor,
    )
    // Temporaries go before the original statements so they are initialized before any read or
    // write. Overflow temporaries come first, then assignable ones.
    var newBody = body.transform(remapper, null)

    // Prepend overflow + assignable param variable declarations to the body
    val allTempVars = mutableListOf<IrVariable>()
    allTempVars.addAll(overflowParamReplacements.values)
    allTempVars.addAll(assignableParamReplacements.values)
    if (allTempVars.isNotEmpty() && newBody is IrBlockBody) {
      val stmts = mutableListOf<IrStatement>()
      stmts.addAll(allTempVars)
      stmts.addAll(newBody.statements)
      newBody.statements.clear()
      newBody.statements.addAll(stmts)
    }

    return newBody
  }

  /**
   * Rewrites the original function body to delegate to the new $Fn class.
   * The original function keeps its name and signature
   * but its body just calls `$Fn.invoke(...)`.
   */
  private fun rewriteAsDispatcher(originalFn: IrSimpleFunction, fnClass: IrClass) {
    val invokeFn = fnClass.functions.first { it.name.asString() == "invoke" }

    val builder = DeclarationIrBuilder(pluginContext, originalFn.symbol)
    originalFn.body = builder.irBlockBody {
      // Build the call: $Fn.invoke(p0, p1, ...)
      val call = IrCallImpl.fromSymbolOwner(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, invokeFn.symbol).apply {
        // Dispatch receiver: the $Fn singleton object
        arguments[0] = irGetObject(fnClass.symbol)

        // The parameters are mapped in the same order used by rewriteBodyForInvoke, so p_i in
        // invoke receives mapped parameter i.
        val mappedParams = buildMappedParams(originalFn)

        if (needsOverflow(originalFn)) {
          // Overflow: first (reserveParams - 1) params directly, rest packed into Array
          for (i in 0 until overflowThreshold) {
            if (i < mappedParams.size) {
              arguments[i + 1] = irGet(mappedParams[i])
            } else {
              arguments[i + 1] = irNull()
            }
          }
          val overflowExprs = mappedParams.drop(overflowThreshold).map { irGet(it) }
          arguments[overflowThreshold + 1] = createOverflowArrayPack(overflowExprs)
        } else {
          // Fill p0..pN, padding remaining slots with null
          mappedParams.forEachIndexed { i, param ->
            if (i < config.reserveParams) arguments[i + 1] = irGet(param)
          }
          for (i in mappedParams.size until config.reserveParams) {
            arguments[i + 1] = irNull()
          }
        }
      }

      // A Unit result is discarded and the call stands as a statement. Any other result is cast
      // back to the declared return type and returned.
      if (originalFn.returnType == pluginContext.irBuiltIns.unitType) {
        +call
      } else {
        +irReturn(
          irAs(call, originalFn.returnType),
        )
      }
    }
  }
}
