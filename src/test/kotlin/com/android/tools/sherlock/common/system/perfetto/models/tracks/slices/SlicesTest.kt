package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test

class SlicesTest {
  private fun slices(vararg sliceIds: Long) =
    Slices(QueryEngine.Result.EMPTY, "Slices").apply {
      sliceIds.forEach { add(it, it * 10, 5, "cat", "s$it", 0, it, -1, ArgSet.EMPTY, null) }
    }

  @Test
  fun combineAddsOnlyTheSlicesNotPresent() {
    val slices = slices(1, 2)
    assertSame(slices, slices.combine(slices(2, 3)))
    assertEquals(listOf(1L, 2L, 3L), slices.ids)
    assertEquals(listOf(10L, 20L, 30L), slices.startsNs)
    assertEquals(listOf(SliceFlows.EMPTY, SliceFlows.EMPTY, SliceFlows.EMPTY), slices.flows)
  }
}
