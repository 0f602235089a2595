package com.skydoves.compose.hotswan.literals

import java.util.concurrent.ConcurrentHashMap

/**
 * Literal override registry for Compose hot-swap.
 *
 * Each getter returns the override stored under the given key when it has the
 * expected type, and falls back to the supplied default otherwise.
 */
public object HotSwanLiterals {
  private val overrides = ConcurrentHashMap<String, Any>()

  @JvmStatic
  public fun getString(key: String, default: String): String {
    // An override of another type, such as a number, yields the default.
    return overrides[key] as? String ?: default
  }

  @JvmStatic
  public fun getInt(key: String, defaultValue: Int): Int {
    // Any numeric override is converted, so a stored 2.7 reads as 2 and a Long outside Int range
    // keeps only its low 32 bits.
    return (overrides[key] as? Number)?.toInt() ?: defaultValue
  }

  @JvmStatic
  public fun getFloat(key: String, defaultValue: Float): Float {
    return (overrides[key] as? Number)?.toFloat() ?: defaultValue
  }

  @JvmStatic
  public fun getLong(key: String, defaultValue: Long): Long {
    return (overrides[key] as? Number)?.toLong() ?: defaultValue
  }

  @JvmStatic
  public fun getDouble(key: String, defaultValue: Double): Double {
    return (overrides[key] as? Number)?.toDouble() ?: defaultValue
  }

  @JvmStatic
  public fun getBoolean(key: String, defaultValue: Boolean): Boolean {
    return overrides[key] as? Boolean ?: defaultValue
  }

  /** Merges the given patches into the active overrides. */
  @JvmStatic
  public fun update(patches: Map<String, Any>) {
    // Keys absent from the patches keep their earlier overrides; a patched key replaces its old
    // value.
    overrides.putAll(patches)
  }

  /** Clears all overrides. */
  @JvmStatic public fun clear() = overrides.clear()

  /** Returns true if any overrides are active. */
  @JvmStatic public fun hasOverrides(): Boolean = overrides.isNotEmpty()
}
