/*
 * Checks HotSwanLiterals as a shared override table. Typed getters return an override only when
 * its type matches and otherwise fall back to the given default. `update` merges into existing
 * entries, and `clear` empties the table. Because the table is shared, `clearOverrides` runs after
 * every test so no override carries into the next.
 */
package com.skydoves.compose.hotswan.literals

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HotSwanLiteralsTest {

  @AfterEach
  fun clearOverrides() = HotSwanLiterals.clear()

  @Test
  fun `each typed getter returns its override`() {
    HotSwanLiterals.update(
      mapOf("s" to "patched", "i" to 7, "f" to 1.5f, "l" to 9_000_000_000L, "d" to 2.25, "b" to true),
    )

    assertEquals("patched", HotSwanLiterals.getString("s", "default"))
    assertEquals(7, HotSwanLiterals.getInt("i", 0))
    assertEquals(1.5f, HotSwanLiterals.getFloat("f", 0f))
    assertEquals(9_000_000_000L, HotSwanLiterals.getLong("l", 0L))
    assertEquals(2.25, HotSwanLiterals.getDouble("d", 0.0))
    assertTrue(HotSwanLiterals.getBoolean("b", false))
  }

  @Test
  fun `an override of another type or a missing key gives the default`() {
    HotSwanLiterals.update(mapOf("text" to "7", "number" to 7))

    // "text" holds the String "7", not an Int, so getInt returns the default 3 instead of parsing
    // it. Likewise, the Int 7 is neither a String nor a Boolean.
    assertEquals(3, HotSwanLiterals.getInt("text", 3))
    assertEquals("default", HotSwanLiterals.getString("number", "default"))
    assertFalse(HotSwanLiterals.getBoolean("number", false))
    assertEquals(0.5, HotSwanLiterals.getDouble("missing", 0.5))
  }

  @Test
  fun `a second update merges, keys left out keep their values`() {
    HotSwanLiterals.update(mapOf("title" to "one", "count" to 1))
    // The second map has only count, yet title keeps "one": update merges rather than replaces.
    HotSwanLiterals.update(mapOf("count" to 2))

    assertEquals("one", HotSwanLiterals.getString("title", ""))
    assertEquals(2, HotSwanLiterals.getInt("count", 0))
  }

  @Test
  fun `clear drops every override`() {
    // Checked before any update, so this relies on the clear that runs after each test.
    assertFalse(HotSwanLiterals.hasOverrides())
    HotSwanLiterals.update(mapOf("title" to "one"))
    assertTrue(HotSwanLiterals.hasOverrides())

    HotSwanLiterals.clear()

    assertFalse(HotSwanLiterals.hasOverrides())
    assertEquals("default", HotSwanLiterals.getString("title", "default"))
  }
}
