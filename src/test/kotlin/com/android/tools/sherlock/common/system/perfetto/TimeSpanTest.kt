/*
 * Checks that TimeSpan's nanosecond formatting uses the largest unit the value reaches and drops a
 * zero fraction ("2 s"), and that contains holds only when the whole inner span lies inside, with
 * a shared end counting as inside.
 */
package com.android.tools.sherlock.common.system.perfetto

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TimeSpanTest {
  @Test
  fun timeToStringPicksTheLargestUnit() {
    assertEquals("300 ns", TimeSpan.timeToString(300))
    assertEquals("1.5 ms", TimeSpan.timeToString(1_500_000))
    assertEquals("2 s", TimeSpan.timeToString(2_000_000_000))
  }

  @Test
  fun containsMeansTheWholeSpan() {
    assertTrue(TimeSpan(-1500, 4500).contains(TimeSpan(0, 4500)))
    assertFalse(TimeSpan(0, 100).contains(TimeSpan(50, 150)))
  }
}
