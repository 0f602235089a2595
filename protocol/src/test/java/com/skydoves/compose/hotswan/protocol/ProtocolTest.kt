/*
 * Checks Protocol's frame codec. Each message's encoder output, fed back into its decoder, must
 * equal the original. Frames start with a type byte and a four-byte big-endian payload length, and
 * payload-free frames are just that five-byte header. Short or truncated input throws
 * IllegalArgumentException, while a bad batch-end payload falls back to defaults. ReloadRequest
 * equality compares its byte array by content. The tests share no state and can run in any order.
 */
package com.skydoves.compose.hotswan.protocol

import com.skydoves.compose.hotswan.protocol.Messages.BatchEndData
import com.skydoves.compose.hotswan.protocol.Messages.Heartbeat
import com.skydoves.compose.hotswan.protocol.Messages.InspectorData
import com.skydoves.compose.hotswan.protocol.Messages.InspectorTreeNode
import com.skydoves.compose.hotswan.protocol.Messages.LiteralPatchData
import com.skydoves.compose.hotswan.protocol.Messages.PostReloadStatus
import com.skydoves.compose.hotswan.protocol.Messages.ReloadRequest
import com.skydoves.compose.hotswan.protocol.Messages.ReloadResponse
import com.skydoves.compose.hotswan.protocol.Messages.ResourceReloadRequest
import com.skydoves.compose.hotswan.protocol.Messages.ResourceReloadResponse
import com.skydoves.compose.hotswan.protocol.Messages.VersionResponse
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ProtocolTest {

  @Test
  fun `every message kind survives encode then decode`() {
    // Each round trip relies on the message type's equals, so losing or altering any field during
    // encoding makes the decoded value unequal and fails the assertion.
    val reload = ReloadRequest(byteArrayOf(1, 2, 3), classNames = listOf("demo.ScreenKt"), groupKeys = listOf(7))
    assertEquals(reload, Protocol.decodeReloadRequest(Protocol.encodeReloadRequest(reload)))

    val response = ReloadResponse(success = false, reloadedCount = 2, errorMessage = "boom")
    assertEquals(response, Protocol.decodeReloadResponse(Protocol.encodeReloadResponse(response)))

    val heartbeat = Heartbeat(timestamp = 42)
    assertEquals(heartbeat, Protocol.decodeHeartbeat(Protocol.encodeHeartbeat(heartbeat)))

    val batchEnd = BatchEndData(listOf(1), listOf(2), twoPhaseMode = 1, structuralGroupKeys = listOf(3), isReorderOnly = true)
    assertEquals(batchEnd, Protocol.decodeBatchEnd(Protocol.encodeBatchEnd(batchEnd)))

    val version = VersionResponse(Version.LIBRARY_VERSION)
    assertEquals(version, Protocol.decodeVersionResponse(Protocol.encodeVersionResponse(version)))

    val resources = ResourceReloadRequest("UEsDBA==", sizeBytes = 4)
    assertEquals(resources, Protocol.decodeResourceReloadRequest(Protocol.encodeResourceReloadRequest(resources)))

    val resourcesDone = ResourceReloadResponse(success = true)
    assertEquals(
      resourcesDone,
      Protocol.decodeResourceReloadResponse(Protocol.encodeResourceReloadResponse(resourcesDone)),
    )

    val status = PostReloadStatus(needsFullRebuild = true)
    assertEquals(status, Protocol.decodePostReloadStatus(Protocol.encodePostReloadStatus(status)))

    // Uses a negative field and a nested list so the round trip also covers signed values and
    // child objects inside the payload.
    val inspector = InspectorData(1, 2, listOf(InspectorTreeNode(0, 11, -1, 2, name = "Screen")), timestamp = 5)
    assertEquals(inspector, Protocol.decodeInspectorData(Protocol.encodeInspectorData(inspector)))

    val patch = LiteralPatchData(mapOf("title" to "Hi"), mapOf("title" to "String"), listOf(9))
    assertEquals(patch, Protocol.decodeLiteralPatch(Protocol.encodeLiteralPatch(patch)))
  }

  @Test
  fun `the header is the type byte and a big-endian payload length`() {
    // {"version":"..."} is 14 bytes around the version: 286 more make a 300-byte payload.
    val frame = Protocol.encodeVersionResponse(VersionResponse("v".repeat(286)))

    // The frame is 5 header bytes plus the 300-byte payload. 300 is 0x12C, so the length bytes
    // read 0, 0, 1, 0x2C with the high byte first.
    assertEquals(305, frame.size)
    assertArrayEquals(byteArrayOf(Protocol.FRAME_TYPE_VERSION_RESPONSE, 0, 0, 1, 0x2C), frame.copyOf(5))
  }

  @Test
  fun `requests without a payload are five-byte frames of their type`() {
    // An all-zero length field means no payload follows the type byte.
    assertArrayEquals(byteArrayOf(Protocol.FRAME_TYPE_BATCH_BEGIN, 0, 0, 0, 0), Protocol.encodeBatchBegin())
    assertArrayEquals(byteArrayOf(Protocol.FRAME_TYPE_VERSION_REQUEST, 0, 0, 0, 0), Protocol.encodeVersionRequest())
    assertArrayEquals(byteArrayOf(Protocol.FRAME_TYPE_POST_RELOAD_CHECK, 0, 0, 0, 0), Protocol.encodePostReloadCheck())
    assertArrayEquals(byteArrayOf(Protocol.FRAME_TYPE_INSPECTOR_REQUEST, 0, 0, 0, 0), Protocol.encodeInspectorRequest())
  }

  @Test
  fun `a short or truncated frame throws IllegalArgumentException`() {
    // Four bytes are one short of the five-byte header.
    assertThrows<IllegalArgumentException> { Protocol.decodeHeartbeat(byteArrayOf(3, 0, 0, 0)) }

    val frame = Protocol.encodeHeartbeat(Heartbeat(timestamp = 1))
    // Dropping the last byte leaves fewer payload bytes than the header's length promises, which
    // must be rejected rather than read past the end.
    assertThrows<IllegalArgumentException> { Protocol.decodeHeartbeat(frame.copyOf(frame.size - 1)) }
  }

  @Test
  fun `a batch end without remapping keeps its other fields, and an empty or malformed payload decodes to the defaults`() {
    // Empty remapping lists must not cause the other fields to be dropped or reset.
    val noRemapping = BatchEndData(twoPhaseMode = 2, structuralGroupKeys = listOf(3), isReorderOnly = true)
    assertEquals(noRemapping, Protocol.decodeBatchEnd(Protocol.encodeBatchEnd(noRemapping)))
    // Default BatchEndData encodes to a header alone, and that zero-length payload must decode
    // back to the defaults.
    assertEquals(5, Protocol.encodeBatchEnd().size)
    assertEquals(BatchEndData(), Protocol.decodeBatchEnd(Protocol.encodeBatchEnd()))

    // The length field matches the two bytes that follow, so only the content is bad. Decoding
    // yields defaults here instead of throwing.
    val malformed = byteArrayOf(Protocol.FRAME_TYPE_BATCH_END, 0, 0, 0, 2) + "{x".toByteArray()
    assertEquals(BatchEndData(), Protocol.decodeBatchEnd(malformed))
  }

  @Test
  fun `a reload request compares its bytes by content`() {
    val request = ReloadRequest(byteArrayOf(1, 2), classNames = listOf("A"))
    val same = ReloadRequest(byteArrayOf(1, 2), classNames = listOf("A"))

    // Arrays with equal content but distinct identities must give equal requests and equal hash
    // codes, as hash-based collections require.
    assertEquals(request, same)
    assertEquals(request.hashCode(), same.hashCode())
    // A single differing byte breaks equality.
    assertNotEquals(request, ReloadRequest(byteArrayOf(1, 3), classNames = listOf("A")))
  }
}
