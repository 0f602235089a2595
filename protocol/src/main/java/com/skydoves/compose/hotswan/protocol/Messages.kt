/*
 * Declares the kotlinx.serialization data classes that make up HotSwan protocol messages, nested
 * in one object so each is referenced as Messages.X. Most fields have defaults, so a sender may
 * omit them and decoding fills in the default. ReloadRequest is the only class that overrides
 * equals and hashCode, because its ByteArray field would otherwise compare by identity.
 */
package com.skydoves.compose.hotswan.protocol

import kotlinx.serialization.Serializable

/**
 * Serializable message data classes of the HotSwan protocol.
 */
object Messages {

  /**
   * Either dex field may stay at its default, an empty array or null, while classNames has no
   * default and must always be supplied.
   */
  @Serializable
  data class ReloadRequest(
    val dexBytes: ByteArray = ByteArray(0),
    val dexBytesBase64: String? = null,
    val classNames: List<String>,
    val groupKeys: List<Int> = emptyList(),
    val useStructuralRedefine: Boolean = false,
  ) {
    // The dex payload is compared and hashed by content rather than by reference.
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is ReloadRequest) return false
      return dexBytes.contentEquals(other.dexBytes) &&
        dexBytesBase64 == other.dexBytesBase64 &&
        classNames == other.classNames &&
        groupKeys == other.groupKeys &&
        useStructuralRedefine == other.useStructuralRedefine
    }

    /**
     * Mixes the same five fields that equals checks, using multiplier 31, so requests that are
     * equal always hash alike.
     */
    override fun hashCode(): Int {
      var result = dexBytes.contentHashCode()
      // Kotlin's nullable hashCode extension gives 0 for a null string, so a missing Base64
      // payload hashes without throwing.
      result = 31 * result + dexBytesBase64.hashCode()
      result = 31 * result + classNames.hashCode()
      result = 31 * result + groupKeys.hashCode()
      result = 31 * result + useStructuralRedefine.hashCode()
      return result
    }
  }

  @Serializable
  data class ReloadResponse(
    val success: Boolean,
    val reloadedCount: Int = 0,
    val errorMessage: String? = null,
  )

  @Serializable
  data class Heartbeat(
    val timestamp: Long = System.currentTimeMillis(),
  )

  @Serializable
  data class VersionResponse(
    val version: String,
  )

  @Serializable
  data class ResourceReloadRequest(
    val resourceApkBase64: String,
    val sizeBytes: Int,
  )

  @Serializable
  data class ResourceReloadResponse(
    val success: Boolean,
    val errorMessage: String? = null,
  )

  @Serializable
  data class PostReloadStatus(
    val needsFullRebuild: Boolean = false,
  )

  @Serializable
  data class InspectorTreeNode(
    val groupIndex: Int,
    val key: Int,
    val parentIndex: Int,
    val size: Int,
    val sourceInfo: String = "",
    val name: String = "",
    val recomposed: Boolean = false,
  )

  @Serializable
  data class InspectorData(
    val compositionCount: Int,
    val totalGroups: Int,
    val nodes: List<InspectorTreeNode>,
    val timestamp: Long = System.currentTimeMillis(),
  )

  @Serializable
  data class BatchEndData(
    val remappingOldKeys: List<Int> = emptyList(),
    val remappingNewKeys: List<Int> = emptyList(),
    val twoPhaseMode: Int = 0,
    val structuralGroupKeys: List<Int> = emptyList(),
    val isReorderOnly: Boolean = false,
  )

  @Serializable
  data class LiteralPatchData(
    val patches: Map<String, String> = emptyMap(),
    val types: Map<String, String> = emptyMap(),
    val affectedGroupKeys: List<Int> = emptyList(),
  )
}
