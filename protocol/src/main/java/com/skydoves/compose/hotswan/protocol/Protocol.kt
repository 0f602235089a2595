package com.skydoves.compose.hotswan.protocol

import com.skydoves.compose.hotswan.protocol.Messages.BatchEndData
import com.skydoves.compose.hotswan.protocol.Messages.Heartbeat
import com.skydoves.compose.hotswan.protocol.Messages.InspectorData
import com.skydoves.compose.hotswan.protocol.Messages.LiteralPatchData
import com.skydoves.compose.hotswan.protocol.Messages.PostReloadStatus
import com.skydoves.compose.hotswan.protocol.Messages.ReloadRequest
import com.skydoves.compose.hotswan.protocol.Messages.ReloadResponse
import com.skydoves.compose.hotswan.protocol.Messages.ResourceReloadRequest
import com.skydoves.compose.hotswan.protocol.Messages.ResourceReloadResponse
import com.skydoves.compose.hotswan.protocol.Messages.VersionResponse
import kotlinx.serialization.json.Json
import kotlin.text.Charsets

/**
 * Binary protocol for HotSwan messages.
 *
 * Frame format: [type: Byte][length: Int][payload: ByteArray]
 *
 * All multi-byte integers are encoded in big-endian byte order.
 * Payloads are UTF-8 encoded JSON strings.
 */
public object Protocol {
  private val json: Json =
    Json {
      // Keys this side does not know are skipped, so a peer that sends extra fields can still be
      // decoded.
      ignoreUnknownKeys = true
      // Fields still holding their default values are written out, so the peer receives every key.
      encodeDefaults = true
    }

  /**
   * These values are the first byte of each frame on the wire, and both peers must use the same
   * numbers for the same message.
   */
  public const val FRAME_TYPE_RELOAD_REQUEST: Byte = 1
  public const val FRAME_TYPE_RELOAD_RESPONSE: Byte = 2
  public const val FRAME_TYPE_HEARTBEAT: Byte = 3
  public const val FRAME_TYPE_SHUTDOWN: Byte = 4
  public const val FRAME_TYPE_BATCH_BEGIN: Byte = 5
  public const val FRAME_TYPE_BATCH_END: Byte = 6
  public const val FRAME_TYPE_VERSION_REQUEST: Byte = 7
  public const val FRAME_TYPE_VERSION_RESPONSE: Byte = 8
  public const val FRAME_TYPE_RESOURCE_RELOAD_REQUEST: Byte = 9
  public const val FRAME_TYPE_RESOURCE_RELOAD_RESPONSE: Byte = 10

  public const val FRAME_TYPE_POST_RELOAD_CHECK: Byte = 11
  public const val FRAME_TYPE_POST_RELOAD_STATUS: Byte = 12
  public const val FRAME_TYPE_INSPECTOR_REQUEST: Byte = 13
  public const val FRAME_TYPE_INSPECTOR_DATA: Byte = 14
  public const val FRAME_TYPE_LITERAL_PATCH: Byte = 15
  public const val FRAME_TYPE_LITERAL_PATCH_RESPONSE: Byte = 16

  /** Encodes a BatchBegin message (signals start of a batch). */
  public fun encodeBatchBegin(): ByteArray {
    // BatchBegin carries no payload, so its frame is the five-byte header alone.
    return buildFrame(FRAME_TYPE_BATCH_BEGIN, ByteArray(0))
  }

  /** Encodes a BatchEnd message with optional remapping data. */
  public fun encodeBatchEnd(data: BatchEndData = BatchEndData()): ByteArray {
    // The payload is sent only when some field differs from its default, so an empty batch end is
    // the five-byte header alone.
    val payload =
      if (data != BatchEndData()) {
        json.encodeToString(BatchEndData.serializer(), data).toByteArray(Charsets.UTF_8)
      } else {
        ByteArray(0)
      }
    return buildFrame(FRAME_TYPE_BATCH_END, payload)
  }

  /** Decodes a BatchEnd payload. */
  public fun decodeBatchEnd(frameData: ByteArray): BatchEndData {
    // The type byte is discarded here and in every decoder, so a frame of another type is parsed
    // as this message without complaint.
    val (_, payload) = parseFrame(frameData)
    // An empty payload means every field is at its default, which matches encodeBatchEnd writing
    // nothing then.
    if (payload.isEmpty()) return BatchEndData()
    // Unlike the other decoders, malformed JSON here falls back to the default value instead of
    // throwing.
    return try {
      json.decodeFromString(BatchEndData.serializer(), payload.toString(Charsets.UTF_8))
    } catch (_: Exception) {
      BatchEndData()
    }
  }

  /** Encodes a VersionRequest message. */
  public fun encodeVersionRequest(): ByteArray {
    return buildFrame(FRAME_TYPE_VERSION_REQUEST, ByteArray(0))
  }

  /** Encodes a PostReloadCheck message. */
  public fun encodePostReloadCheck(): ByteArray {
    return buildFrame(FRAME_TYPE_POST_RELOAD_CHECK, ByteArray(0))
  }

  /** Encodes a PostReloadStatus message. */
  public fun encodePostReloadStatus(status: PostReloadStatus): ByteArray {
    val payload = json.encodeToString(PostReloadStatus.serializer(), status).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_POST_RELOAD_STATUS, payload)
  }

  /** Decodes a PostReloadStatus payload. */
  public fun decodePostReloadStatus(data: ByteArray): PostReloadStatus {
    val (_, payload) = parseFrame(data)
    // Malformed JSON throws from decodeFromString, and a short or truncated frame throws
    // IllegalArgumentException from parseFrame. The same holds for every decoder below except
    // decodeBatchEnd.
    return json.decodeFromString(PostReloadStatus.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a VersionResponse message. */
  public fun encodeVersionResponse(response: VersionResponse): ByteArray {
    val payload =
      json.encodeToString(VersionResponse.serializer(), response).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_VERSION_RESPONSE, payload)
  }

  /** Decodes a VersionResponse payload. */
  public fun decodeVersionResponse(data: ByteArray): VersionResponse {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(VersionResponse.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a ReloadRequest message. */
  public fun encodeReloadRequest(request: ReloadRequest): ByteArray {
    val payload = json.encodeToString(ReloadRequest.serializer(), request).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_RELOAD_REQUEST, payload)
  }

  /** Decodes a ReloadRequest message. */
  public fun decodeReloadRequest(data: ByteArray): ReloadRequest {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(ReloadRequest.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a ReloadResponse message. */
  public fun encodeReloadResponse(response: ReloadResponse): ByteArray {
    val payload =
      json.encodeToString(ReloadResponse.serializer(), response).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_RELOAD_RESPONSE, payload)
  }

  /** Decodes a ReloadResponse message. */
  public fun decodeReloadResponse(data: ByteArray): ReloadResponse {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(ReloadResponse.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a Heartbeat message. */
  public fun encodeHeartbeat(heartbeat: Heartbeat = Heartbeat()): ByteArray {
    val payload = json.encodeToString(Heartbeat.serializer(), heartbeat).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_HEARTBEAT, payload)
  }

  /** Decodes a Heartbeat message. */
  public fun decodeHeartbeat(data: ByteArray): Heartbeat {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(Heartbeat.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a ResourceReloadRequest message. */
  public fun encodeResourceReloadRequest(request: ResourceReloadRequest): ByteArray {
    val payload =
      json.encodeToString(ResourceReloadRequest.serializer(), request).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_RESOURCE_RELOAD_REQUEST, payload)
  }

  /** Decodes a ResourceReloadRequest message. */
  public fun decodeResourceReloadRequest(data: ByteArray): ResourceReloadRequest {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(ResourceReloadRequest.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a ResourceReloadResponse message. */
  public fun encodeResourceReloadResponse(response: ResourceReloadResponse): ByteArray {
    val payload =
      json.encodeToString(ResourceReloadResponse.serializer(), response).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_RESOURCE_RELOAD_RESPONSE, payload)
  }

  /** Decodes a ResourceReloadResponse message. */
  public fun decodeResourceReloadResponse(data: ByteArray): ResourceReloadResponse {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(ResourceReloadResponse.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes an InspectorRequest message. */
  public fun encodeInspectorRequest(): ByteArray {
    return buildFrame(FRAME_TYPE_INSPECTOR_REQUEST, ByteArray(0))
  }

  /** Encodes an InspectorData message. */
  public fun encodeInspectorData(data: InspectorData): ByteArray {
    val payload = json.encodeToString(InspectorData.serializer(), data).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_INSPECTOR_DATA, payload)
  }

  /** Decodes an InspectorData message. */
  public fun decodeInspectorData(data: ByteArray): InspectorData {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(InspectorData.serializer(), payload.toString(Charsets.UTF_8))
  }

  /** Encodes a LiteralPatch message. */
  public fun encodeLiteralPatch(data: LiteralPatchData): ByteArray {
    val payload = json.encodeToString(LiteralPatchData.serializer(), data).toByteArray(Charsets.UTF_8)
    return buildFrame(FRAME_TYPE_LITERAL_PATCH, payload)
  }

  /** Decodes a LiteralPatch message. */
  public fun decodeLiteralPatch(data: ByteArray): LiteralPatchData {
    val (_, payload) = parseFrame(data)
    return json.decodeFromString(LiteralPatchData.serializer(), payload.toString(Charsets.UTF_8))
  }

  /**
   * Builds a binary frame from a type byte and payload.
   */
  private fun buildFrame(
    type: Byte,
    payload: ByteArray,
  ): ByteArray {
    // A frame is a one-byte type, a four-byte length and the payload. A 3-byte payload gives an
    // 8-byte frame.
    val frame = ByteArray(1 + 4 + payload.size)
    frame[0] = type

    // Big-endian 4-byte length
    frame[1] = (payload.size shr 24).toByte()
    frame[2] = (payload.size shr 16).toByte()
    frame[3] = (payload.size shr 8).toByte()
    // toByte keeps the low 8 bits, so a size of 300 (0x012C) is written as 00 00 01 2C.
    frame[4] = payload.size.toByte()

    System.arraycopy(payload, 0, frame, 5, payload.size)
    return frame
  }

  /**
   * Parses a binary frame into type and payload.
   *
   * @throws IllegalArgumentException if the frame is malformed or too short.
   */
  private fun parseFrame(data: ByteArray): Pair<Byte, ByteArray> {
    // Five bytes is the header alone, so a frame with an empty payload is exactly five bytes long.
    require(data.size >= 5) { "Frame too small: ${data.size} bytes" }

    val type = data[0]
    // The length is rebuilt from four bytes, each masked to 0..255 so a negative Byte adds no sign
    // bits. For example, bytes 00 00 01 2C give 300.
    val length =
      ((data[1].toInt() and 0xFF) shl 24) or
        ((data[2].toInt() and 0xFF) shl 16) or
        ((data[3].toInt() and 0xFF) shl 8) or
        (data[4].toInt() and 0xFF)

    // Bytes after the declared payload are ignored, so a buffer holding more than one frame
    // decodes only the first.
    require(data.size >= 5 + length) {
      "Frame payload incomplete: expected $length, got ${data.size - 5}"
    }

    // The payload is copied, so later changes to the input buffer do not affect the decoded
    // message.
    val payload = data.copyOfRange(5, 5 + length)
    return type to payload
  }
}
