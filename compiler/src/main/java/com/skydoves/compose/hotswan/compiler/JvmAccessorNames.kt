package com.skydoves.compose.hotswan.compiler

import org.jetbrains.kotlin.load.java.JvmAbi

/** The JVM name of the getter of property [propertyName], e.g. `count` gives `getCount`. */
internal fun jvmGetterName(propertyName: String): String = JvmAbi.getterName(propertyName)

/** The JVM name of the setter of property [propertyName], e.g. `count` gives `setCount`. */
internal fun jvmSetterName(propertyName: String): String = JvmAbi.setterName(propertyName)
