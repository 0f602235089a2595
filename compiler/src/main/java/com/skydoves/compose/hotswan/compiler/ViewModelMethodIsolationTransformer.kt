package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.backend.common.extensions.IrPluginContext
import org.jetbrains.kotlin.backend.common.lower.DeclarationIrBuilder
import org.jetbrains.kotlin.descriptors.ClassKind
import org.jetbrains.kotlin.descriptors.DescriptorVisibilities
import org.jetbrains.kotlin.descriptors.Modality
import org.jetbrains.kotlin.ir.IrElement
import org.jetbrains.kotlin.ir.IrStatement
import org.jetbrains.kotlin.ir.util.SYNTHETIC_OFFSET
import org.jetbrains.kotlin.ir.builders.Scope
import org.jetbrains.kotlin.ir.builders.declarations.addFunction
import org.jetbrains.kotlin.ir.builders.declarations.addValueParameter
import org.jetbrains.kotlin.ir.builders.declarations.buildClass
import org.jetbrains.kotlin.ir.builders.declarations.buildConstructor
import org.jetbrains.kotlin.ir.builders.irAs
import org.jetbrains.kotlin.ir.builders.irBlockBody
import org.jetbrains.kotlin.ir.builders.irGet
import org.jetbrains.kotlin.ir.builders.irGetObject
import org.jetbrains.kotlin.ir.builders.irNull
import org.jetbrains.kotlin.ir.builders.irReturn
import org.jetbrains.kotlin.ir.declarations.IrClass
import org.jetbrains.kotlin.ir.declarations.IrField
import org.jetbrains.kotlin.ir.declarations.IrFile
import org.jetbrains.kotlin.ir.declarations.IrParameterKind
import org.jetbrains.kotlin.ir.declarations.IrProperty
import org.jetbrains.kotlin.ir.declarations.IrSimpleFunction
import org.jetbrains.kotlin.ir.declarations.IrValueParameter
import org.jetbrains.kotlin.ir.declarations.IrVariable
import org.jetbrains.kotlin.ir.expressions.IrBlockBody
import org.jetbrains.kotlin.ir.expressions.IrBody
import org.jetbrains.kotlin.ir.expressions.IrCall
import org.jetbrains.kotlin.ir.expressions.IrTypeOperator
import org.jetbrains.kotlin.ir.expressions.impl.IrCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrDelegatingConstructorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrGetValueImpl
import org.jetbrains.kotlin.ir.expressions.impl.IrTypeOperatorCallImpl
import org.jetbrains.kotlin.ir.expressions.impl.fromSymbolOwner
import org.jetbrains.kotlin.ir.symbols.UnsafeDuringIrConstructionAPI
import org.jetbrains.kotlin.ir.types.IrType
import org.jetbrains.kotlin.ir.types.classOrNull
import org.jetbrains.kotlin.ir.types.defaultType
import org.jetbrains.kotlin.ir.util.constructors
import org.jetbrains.kotlin.ir.util.createThisReceiverParameter
import org.jetbrains.kotlin.ir.util.defaultType
import org.jetbrains.kotlin.ir.util.fqNameWhenAvailable
import org.jetbrains.kotlin.ir.util.functions
import org.jetbrains.kotlin.ir.visitors.IrElementTransformerVoid
import org.jetbrains.kotlin.ir.visitors.IrVisitorVoid
import org.jetbrains.kotlin.name.Name

/**
 * IR transformer that extracts **all eligible** methods from ViewModel subclasses
 * into separate "Fn" classes with a uniform `invoke(Any?, ...): Any?` signature.
 *
 * For each ViewModel method `fun M(p1: T1, ...): R`, generates:
 * ```kotlin
 * object VmName$Fn$M {
 *     fun invoke(p0: Any?, p1: Any?, ..., p{reserve-1}: Any?): Any? {
 *         // original body with params mapped from p0+:
 *         // DispatchReceiver -> p0 as VmName
 *         // param1 -> p1 as T1, ...
 *     }
 * }
 * fun M(p1: T1, ...): R {
 *     return VmName$Fn$M(this, p1, ..., null) as R
 * }
 * ```
 *
 * Only methods are isolated (not properties/accessors).
 * **Private methods** are included -- their visibility is promoted to public so the
 * Fn classes can access them.
 * Skips: `<init>`, lifecycle callbacks (onCleared), inline/abstract/expect/suspend,
 * and methods requiring more than `reserveParams - 1` slots.
 */
@OptIn(UnsafeDuringIrConstructionAPI::class)
internal class ViewModelMethodIsolationTransformer(
    private val pluginContext: IrPluginContext,
    private val config: HotSwanPluginConfig,
) : IrElementTransformerVoid() {

  /** Methods inherited from [Any] that should never be isolated. */
  private val objectMethodNames = setOf("toString", "hashCode", "equals")

  /** Lifecycle callbacks executed at specific times. */
  private val lifecycleMethodNames = setOf("onCleared")

  /**
   * Only top-level classes of the file are checked; nested ViewModel classes are not isolated.
   */
  override fun visitFile(declaration: IrFile): IrFile {
    val viewModelClasses = declaration.declarations
        .filterIsInstance<IrClass>()
        .filter { isViewModelSubclass(it) }

    if (viewModelClasses.isEmpty()) return super.visitFile(declaration)

    // The loop runs over a separate filtered list, so Fn classes added to the file's declarations
    // during isolation do not disturb the iteration.
    for (vmClass in viewModelClasses) {
      isolateViewModelMethods(declaration, vmClass)
    }

    return super.visitFile(declaration)
  }

  /**
   * Determines if [irClass] is, or extends, `androidx.lifecycle.ViewModel`.
   *
   * Follows the chain of superclasses to handle indirect subclasses such as
   * `class Base : ViewModel()` / `class Derived : Base()`.
   */
  private fun isViewModelSubclass(irClass: IrClass): Boolean {
    // Objects, interfaces, enums and annotation classes are rejected before the super-type walk.
    if (irClass.kind != ClassKind.CLASS) return false

    // Walk the super-class chain looking for androidx.lifecycle.ViewModel
    var current: IrClass? = irClass
    while (current != null) {
      val name = current.fqNameWhenAvailable?.asString()
      if (name == "androidx.lifecycle.ViewModel") return true
      // Each step follows the super type that is a class, not an interface, wherever it is listed;
      // the walk ends with null once a class has none, as for Any.
      current = current.superTypes
          .mapNotNull { it.classOrNull?.owner }
          .firstOrNull { it.kind != ClassKind.INTERFACE }
    }
    return false
  }

  /**
   * Isolates eligible methods from [vmClass] into per-method "Fn" classes.
   *
   * Promotes private members first so the Fn classes can access them, then
   * determines the eligible methods.
   */
  private fun isolateViewModelMethods(file: IrFile, vmClass: IrClass) {
    // Promote private members to public so Fn classes can access them
    promotePrivateMembers(vmClass)

    // Collect methods that will be isolated
    val methods = vmClass.declarations
        .filterIsInstance<IrSimpleFunction>()
        .filter { shouldIsolateMethod(it) }

    // No Fn classes are created, but private members have already been made public above.
    if (methods.isEmpty()) return

    val vmClassName = vmClass.name.asString()
    val usedClassNames = mutableMapOf<String, Int>()

    // Create Fn classes and rewrite method bodies as dispatchers
    for (method in methods) {
      isolateMethod(
        file = file,
        vmClass = vmClass,
        method = method,
        vmClassName = vmClassName,
        usedClassNames = usedClassNames,
      )
    }
  }

  /**
   * Determines whether [fn] is eligible for isolation.
   */
  private fun shouldIsolateMethod(fn: IrSimpleFunction): Boolean {
    // Never isolate constructors
    if (fn.name.asString() == "<init>") return false

    // Skip Any methods: toString, hashCode, equals
    if (fn.name.asString() in objectMethodNames) return false

    // Skip lifecycle callbacks
    if (fn.name.asString() in lifecycleMethodNames) return false

    // Skip inline functions
    if (fn.isInline) return false

    // Skip abstract (no body to extract)
    if (fn.modality == Modality.ABSTRACT) return false

    // Skip expect declarations
    if (fn.isExpect) return false

    // Skip fake overrides (body belongs to parent class)
    if (fn.isFakeOverride) return false

    // Skip suspend functions
    if (fn.isSuspend) return false

    // Skip property accessors
    if (fn.correspondingPropertySymbol != null) return false

    // Skip methods whose origin is not a defined one
    if (!IrOrigins.isDefined(fn.origin)) return false

    // Skip vararg functions
    if (fn.parameters.any { it.varargElementType != null }) return false

    // Skip methods that use `lateinit var ::isInitialized`
    if (containsLateinitIsInitialized(fn)) return false

    // Skip methods requiring more parameter slots than reserveParams - 1;
    // one slot is kept for the dispatch receiver.
    val regularParamCount = fn.parameters.count { it.kind == IrParameterKind.Regular }
    // An extension receiver takes a slot of its own. With reserveParams = 4, `fun String.f(a, b)`
    // needs 3 slots and is kept, while `fun String.f(a, b, c)` needs 4 and is skipped.
    val hasExtReceiver = fn.parameters.any { it.kind == IrParameterKind.ExtensionReceiver }
    val paramSlots = regularParamCount + if (hasExtReceiver) 1 else 0
    if (paramSlots > config.reserveParams - 1) return false

    return true
  }

  /**
   * Returns `true` if [fn]'s body contains a call to any `::isInitialized`
   * property getter (for `lateinit var`).
   */
  private fun containsLateinitIsInitialized(fn: IrSimpleFunction): Boolean {
    var found = false
    fn.body?.accept(object : IrVisitorVoid() {
      override fun visitElement(element: IrElement) {
        // Once a match is found, the rest of the tree is not visited.
        if (found) return
        element.acceptChildren(this, null)
      }

      override fun visitCall(expression: IrCall) {
        // The match is by getter name only, so any call to a function named `<get-isInitialized>`
        // counts.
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
   * Promotes all `private` member declarations in [vmClass] to `public`.
   *
   * Covers properties (with their getters and setters), fields and standalone methods.
   * Backing fields of properties are made private, and non-private accessors of
   * properties with a backing field are renamed to their JVM names and detached
   * from their property.
   */
  private fun promotePrivateMembers(vmClass: IrClass) {
    // Capture property accessors before processing (accessors get detached from their properties below)
    val propertyAccessors: Set<IrSimpleFunction> = vmClass.declarations
        .filterIsInstance<IrProperty>()
        .flatMap { listOfNotNull(it.getter, it.setter) }
        .toSet()

    for (decl in vmClass.declarations) {
      when (decl) {
        is IrProperty -> {
          if (decl.visibility == DescriptorVisibilities.PRIVATE) {
            decl.visibility = DescriptorVisibilities.PUBLIC
            decl.getter?.visibility = DescriptorVisibilities.PUBLIC
            decl.setter?.visibility = DescriptorVisibilities.PUBLIC
          }
          // Backing fields stay private.
          decl.backingField?.visibility = DescriptorVisibilities.PRIVATE
          // Skip lateinit getters and getters that are still private.
          if (!decl.isLateinit) {
            val existingGetter = decl.getter
            if (existingGetter != null && existingGetter.visibility != DescriptorVisibilities.PRIVATE
              && decl.backingField != null) {
              // After this the getter has no correspondingPropertySymbol, so the accessor check in
              // shouldIsolateMethod no longer excludes it. Promotion therefore has to run before
              // methods are collected.
              preventAccessorInlining(existingGetter)
            }
          }
          decl.setter?.let { setter ->
            if (setter.visibility != DescriptorVisibilities.PRIVATE && decl.backingField != null) {
              preventSetterInlining(setter)
            }
          }
        }
        is IrField -> {
          if (decl.visibility == DescriptorVisibilities.PRIVATE) {
            decl.visibility = DescriptorVisibilities.PUBLIC
          }
        }
        is IrSimpleFunction -> {
          // Only promote standalone methods (not property accessors).
          if (decl !in propertyAccessors) {
            if (decl.visibility == DescriptorVisibilities.PRIVATE) {
              decl.visibility = DescriptorVisibilities.PUBLIC
            }
          }
        }
        else -> {}
      }
    }
  }

  /**
   * Renames a property getter to its JVM getter name and detaches it from its
   * property, so it is treated as a plain method.
   */
  private fun preventAccessorInlining(getter: IrSimpleFunction) {
    val propName = getter.correspondingPropertySymbol?.owner?.name?.asString()
    if (propName != null) {
      getter.name = Name.identifier(jvmGetterName(propName))
    }
    nullCorrespondingPropertySymbol(getter)
  }

  /**
   * Renames a property setter to its JVM setter name and detaches it from its
   * property. See [preventAccessorInlining].
   */
  private fun preventSetterInlining(setter: IrSimpleFunction) {
    val propName = setter.correspondingPropertySymbol?.owner?.name?.asString()
    if (propName != null) {
      setter.name = Name.identifier(jvmSetterName(propName))
    }
    nullCorrespondingPropertySymbol(setter)
  }

  /**
   * Sets the [correspondingPropertySymbol][IrSimpleFunction] of [fn] to `null` via
   * reflection, searching the superclass hierarchy when the field is not declared
   * on the concrete class.
   */
  private fun nullCorrespondingPropertySymbol(fn: IrSimpleFunction) {
    try {
      // getDeclaredField sees only fields declared on that exact class, so a failure here moves
      // the search up to the superclasses.
      val field = fn.javaClass.getDeclaredField("correspondingPropertySymbol")
      field.isAccessible = true
      field.set(fn, null)
    } catch (_: Exception) {
      // The search starts at the superclass because the concrete class has already failed. If no
      // class declares the field, the loop ends and the symbol is left unchanged.
      var cls: Class<*>? = fn.javaClass.superclass
      while (cls != null) {
        try {
          val field = cls.getDeclaredField("correspondingPropertySymbol")
          field.isAccessible = true
          field.set(fn, null)
          break
        } catch (_: NoSuchFieldException) {
          cls = cls.superclass
        }
      }
    }
  }

  /**
   * Isolates a single [method] from [vmClass] into its own "Fn" object.
   *
   * @param file the [IrFile] where new classes are registered
   * @param vmClass the original ViewModel class being transformed
   * @param method the function to extract
   * @param vmClassName the simple name of the ViewModel class
   * @param usedClassNames mutable map tracking generated Fn class names for dedup
   * @return the newly created Fn [IrClass]
   */
  private fun isolateMethod(
    file: IrFile,
    vmClass: IrClass,
    method: IrSimpleFunction,
    vmClassName: String,
    usedClassNames: MutableMap<String, Int>,
  ): IrClass {
    // Build a unique Fn class name: VmName$Fn$MethodName
    val baseName = "${vmClassName}\$Fn$${method.name.asString()}"
    // The counter is per ViewModel class. For two overloads of `load`, the first gets `Vm$Fn$load`
    // and the second `Vm$Fn$load$1`.
    val count = usedClassNames.getOrDefault(baseName, 0)
    usedClassNames[baseName] = count + 1
    val fnClassName = if (count == 0) baseName else "$baseName$$count"

    // 1. Create the Fn class
    val fnClass = createMethodClass(
      file = file,
      vmClass = vmClass,
      originalMethod = method,
      className = fnClassName,
    )
    // The Fn class has to be built before rewriteAsDispatcher, because invoke takes over the
    // method's current body and the dispatcher then replaces it.
    file.declarations.add(fnClass)

    // 2. Rewrite the original method as a dispatcher
    rewriteAsDispatcher(method, vmClass, fnClass)

    return fnClass
  }

  /**
   * Creates the "Fn" class and its `invoke` function for a single method.
   *
   * The `invoke` signature is `fun invoke(p0: Any?, p1: Any?, ..., p{N}: Any?): Any?`
   * where N is [HotSwanPluginConfig.reserveParams] - 1.
   *
   * In `invoke`, `p0` is the `this` receiver (the ViewModel instance). The
   * extension receiver and user parameters occupy the following slots, one per slot.
   * Unused trailing slots receive `null` from the dispatcher.
   */
  private fun createMethodClass(
    file: IrFile,
    vmClass: IrClass,
    originalMethod: IrSimpleFunction,
    className: String,
  ): IrClass {
    val fnClass = pluginContext.irFactory.buildClass {
      name = Name.identifier(className)
      // An object has a single instance, so the dispatcher can reach it with irGetObject and never
      // calls the constructor.
      kind = ClassKind.OBJECT
      visibility = DescriptorVisibilities.PUBLIC
      modality = Modality.FINAL
      origin = IrOrigins.DEFINED
    }
    fnClass.parent = file
    fnClass.superTypes = listOf(pluginContext.irBuiltIns.anyType)
    // The object needs its own `this` receiver parameter before its members are built.
    fnClass.createThisReceiverParameter()

    // Create a private no-arg constructor (singleton — never instantiated directly)
    val ctor = fnClass.factory.buildConstructor {
      isPrimary = true
      visibility = DescriptorVisibilities.PRIVATE
      returnType = fnClass.defaultType
    }
    fnClass.declarations.add(ctor)
    ctor.parent = fnClass
    // The constructor only delegates to the first constructor of Any.
    ctor.body = DeclarationIrBuilder(pluginContext, ctor.symbol).irBlockBody {
      +IrDelegatingConstructorCallImpl.fromSymbolOwner(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        pluginContext.irBuiltIns.unitType,
        pluginContext.irBuiltIns.anyClass.owner.constructors.first().symbol,
      )
    }

    // Create: fun invoke(p0: Any?, p1: Any?, ..., p{N}: Any?): Any?
    val invokeFn = fnClass.addFunction(
      name = "invoke",
      returnType = pluginContext.irBuiltIns.anyNType,
      modality = Modality.FINAL,
      visibility = DescriptorVisibilities.PUBLIC,
      origin = IrOrigins.DEFINED,
    )

    // Add reserveParams parameters of type Any? named p0..p{reserve-1}
    val invokeParams = (0 until config.reserveParams).map { idx ->
      invokeFn.addValueParameter("p$idx", pluginContext.irBuiltIns.anyNType)
    }

    // Rewrite the original body for the invoke function
    invokeFn.body = rewriteBodyForInvoke(
      originalMethod = originalMethod,
      vmClass = vmClass,
      invokeFn = invokeFn,
      invokeParams = invokeParams,
    )

    return fnClass
  }

  /** Returns `true` if [type] has the `@Composable` annotation. */
  private fun isComposableFunctionType(type: IrType): Boolean {
    return type.annotations.any {
      // The match is by simple name only, so an annotation class named Composable from any package
      // counts.
      it.type.classOrNull?.owner?.name?.asString() == "Composable"
    }
  }

  /**
   * Returns [IrTypeOperator.IMPLICIT_CAST] for `@Composable` function types and
   * [IrTypeOperator.CAST] for all other types.
   */
  private fun castOperatorFor(type: IrType): IrTypeOperator {
    return if (isComposableFunctionType(type)) IrTypeOperator.IMPLICIT_CAST
    else IrTypeOperator.CAST
  }

  /**
   * Rewrites the original method body for the `invoke` function by casting
   * each dispatch/parameter reference from the `p{idx}: Any?` slot to its real
   * type. `p0` is the `this` receiver; the remaining params follow in order.
   */
  private fun rewriteBodyForInvoke(
    originalMethod: IrSimpleFunction,
    vmClass: IrClass,
    invokeFn: IrSimpleFunction,
    invokeParams: List<IrValueParameter>,
  ): IrBody? {
    // A method without a body gives invoke a null body.
    val originalBody = originalMethod.body ?: return null

    // (original param) -> (target slot, type to cast to)
    val paramReplacements = mutableMapOf<IrValueParameter, Pair<IrValueParameter, IrType>>()
    // Assignable original params are replaced by mutable local variables
    // initialized from their slot.
    val assignableParamLocalVars = mutableMapOf<IrValueParameter, IrVariable>()

    // Index of the next free invoke slot.
    var paramCount = 0

    // 1. DispatchReceiver -> invokeParams[0], cast to the ViewModel type
    originalMethod.parameters.find { it.kind == IrParameterKind.DispatchReceiver }?.let { dispatchReceiver ->
      paramReplacements[dispatchReceiver] = invokeParams[0] to vmClass.symbol.defaultType
      // With a dispatch receiver present, the extension receiver and regular parameters start at
      // slot 1. Without one, they start at slot 0.
      paramCount = 1
    }

    // 2. ExtensionReceiver -> invokeParams[next], cast to the original receiver type.
    val extensionReceiver = originalMethod.parameters
      .find { it.kind == IrParameterKind.ExtensionReceiver }
    // The bound check keeps the slot index inside the reserveParams range.
    if (extensionReceiver != null && paramCount < invokeParams.size) {
      paramReplacements[extensionReceiver] = invokeParams[paramCount] to extensionReceiver.type
      paramCount++
    }

    // 3. Regular params -> invokeParams[paramIdx+K], cast to their actual types.
    val regularParams = originalMethod.parameters.filter { it.kind == IrParameterKind.Regular }
    for ((localIdx, param) in regularParams.withIndex()) {
      val overallIdx = paramCount + localIdx
      if (overallIdx < invokeParams.size) {
        // An assignable parameter can be written in the body, so it is copied once into a mutable
        // local instead of being cast from its slot at every read.
        if (param.isAssignable) {
          // Create a local variable `var p: Type = invokeParam as Type` to replace it.
          val invokeParam = invokeParams[overallIdx]
          // When the parameter is already `Any?`, the slot is read directly and no cast is wrapped
          // around it.
          val castExpr = if (param.type != pluginContext.irBuiltIns.anyNType) {
            IrTypeOperatorCallImpl(
              SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, param.type,
              castOperatorFor(param.type),
              param.type,
              IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, invokeParam.type, invokeParam.symbol),
            )
          } else {
            IrGetValueImpl(SYNTHETIC_OFFSET, SYNTHETIC_OFFSET, invokeParam.type, invokeParam.symbol)
          }
          // The local is typed as the original parameter, so later assignments in the body keep
          // that type.
          val tmpVar = Scope(invokeFn.symbol).createTemporaryVariableCompat(
            irExpression = castExpr,
            nameHint = param.name.asString(),
            isMutable = true,
            irType = param.type,
          )
          // The local is declared inside invoke, so invoke must be its parent.
          tmpVar.parent = invokeFn
          assignableParamLocalVars[param] = tmpVar
        } else {
          // Read-only parameters are replaced by a cast read of their slot at each use.
          paramReplacements[param] = invokeParams[overallIdx] to param.type
        }
      }
    }
    // 4. Remaining invokeParams are left unused.

    // Transform the body -> replace parameter references with temp var refs.
    val remapper = ViewModelParameterRemapper(
      pluginContext = pluginContext,
      mapping = paramReplacements,
      assignableVars = assignableParamLocalVars,
      originalFn = originalMethod,
      invokeFunction = invokeFn,
      castOperator = this::castOperatorFor,
    )
    // The remapper swaps every reference to an original parameter for its slot or its local. The
    // original body object is reused for invoke.
    val newBody = originalBody.transform(remapper, null)

    // Prepend temp var declarations so they're in scope for the entire body.
    if (assignableParamLocalVars.isNotEmpty() && newBody is IrBlockBody) {
      // The locals come first so every rewritten use sees them declared. They keep the parameters'
      // order because the map preserves insertion order.
      val newStatements = mutableListOf<IrStatement>()
      newStatements.addAll(assignableParamLocalVars.values)
      newStatements.addAll(newBody.statements)
      newBody.statements.clear()
      newBody.statements.addAll(newStatements)
    }

    return newBody
  }

  /**
   * Rewrites the original method body as a call to the Fn `invoke` function.
   *
   * For example, `fun doWork(id: String): String` becomes:
   * ```kotlin
   * fun doWork(id: String): String {
   *     return VmClassName$Fn$doWork(this, id, null, null) as String
   * }
   * ```
   */
  private fun rewriteAsDispatcher(
    originalMethod: IrSimpleFunction,
    vmClass: IrClass,
    fnClass: IrClass,
  ) {
    // createMethodClass adds exactly one function named invoke, so first() always finds it.
    val invokeFn = fnClass.functions.first { it.name.asString() == "invoke" }

    val builder = DeclarationIrBuilder(
      pluginContext,
      originalMethod.symbol,
    )

    val dispatcherBody = builder.irBlockBody {
      var slot = 0
      // `arguments[0]` is invoke's own receiver, the Fn object, so invoke slot pN is passed at
      // `arguments[1 + N]`.
      val invokeCall = IrCallImpl.fromSymbolOwner(
        SYNTHETIC_OFFSET,
        SYNTHETIC_OFFSET,
        invokeFn.symbol,
      )

      // Set dispatch receiver on the invoke call (object instance)
      invokeCall.arguments[0] = irGetObject(fnClass.symbol)

      // DispatchReceiver -> `this` -> invokeParams[0]
      originalMethod.parameters
        .find { it.kind == IrParameterKind.DispatchReceiver }
        ?.let { dispatchReceiver -> invokeCall.arguments[1 + slot] = irGet(dispatchReceiver) }
      // This slot accounting mirrors rewriteBodyForInvoke, so each value lands in the slot that
      // invoke reads it from.
      if (originalMethod.parameters.any { it.kind == IrParameterKind.DispatchReceiver }) {
        slot++
      }

      // ExtensionReceiver -> receiver -> invokeParams[slot]
      originalMethod.parameters.find { it.kind == IrParameterKind.ExtensionReceiver }?.let { extRecv ->
        invokeCall.arguments[1 + slot] = irGet(extRecv)
        slot++
      }

      // Regular params -> invokeParams[slot++]
      val regularParams = originalMethod.parameters.filter { it.kind == IrParameterKind.Regular }
      for ((localIdx, param) in regularParams.withIndex()) {
        val overallIdx = slot + localIdx
        // shouldIsolateMethod limits eligible methods to reserveParams slots, so this check does
        // not drop a parameter for them.
        if (overallIdx < config.reserveParams) {
          invokeCall.arguments[1 + overallIdx] = irGet(param)
        }
      }

      // Fill remaining invoke params with null
      val usedCount = slot + regularParams.size
      // Every slot must get an argument. With reserveParams = 4, `doWork(id)` passes `(this, id,
      // null, null)`.
      for (idx in usedCount until config.reserveParams) {
        invokeCall.arguments[1 + idx] = irNull()
      }

      // Add the invoke call + return with cast (or just call if Unit)
      if (originalMethod.returnType == pluginContext.irBuiltIns.unitType) {
        +invokeCall
      } else {
        +irReturn(irAs(invokeCall, originalMethod.returnType))
      }
    }

    // The original signature is kept, so callers are unchanged and only the body now forwards to
    // the Fn object.
    originalMethod.body = dispatcherBody
  }
}
