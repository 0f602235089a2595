package com.skydoves.compose.hotswan.protocol

/**
 * Library version identifier.
 */
public object Version {
  /** Current library artifact version. */
  public const val LIBRARY_VERSION: String = "1.3.2"
}
