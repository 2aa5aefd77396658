/*
 * Checks Window.quantized for a request covering 1,050 ns at a 10 ns resolution: the window starts
 * at the range start, buckets are 50 ns long, and 21 buckets (1,050 / 50) cover the range. When
 * the range is too short for the bucket count, a bucket is still given some length.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WindowTest {
  @Test
  fun bucketsCoverTheRangeFromItsStart() {
    val window = Window.quantized(Track.DataRequest(TimeSpan(1_000, 2_050), 10), 5)
    assertEquals(listOf(1_000L, 50L, 21L), listOf(window.startNs, window.bucketDurationNs, window.numberOfBuckets.toLong()))
    // At least 1 ns per bucket.
    assertEquals(1, Window.quantized(Track.DataRequest(TimeSpan(0, 3), 0), 5).bucketDurationNs)
  }
}
