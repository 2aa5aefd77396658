/*
 * Covers two Slices behaviours: combine merges another set in place and adds only the ids not
 * already present. A handler for a track holding an unfinished slice returns that slice for a
 * range that starts after it.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import testutil.TestTraces

class SlicesTest {
  /**
   * Builds one slice per id, where id i starts at i * 10 ns, giving starts 10, 20 and 30 for ids
   * 1, 2 and 3.
   */
  private fun slices(vararg sliceIds: Long) =
    Slices(QueryEngine.Result.EMPTY, "Slices").apply {
      sliceIds.forEach { add(it, it * 10, 5, "cat", "s$it", 0, it, -1, ArgSet.EMPTY, null) }
    }

  @Test
  fun combineAddsOnlyTheSlicesNotPresent() {
    val slices = slices(1, 2)
    // combine returns the receiver itself, not a new Slices.
    assertSame(slices, slices.combine(slices(2, 3)))
    assertEquals(listOf(1L, 2L, 3L), slices.ids)
    assertEquals(listOf(10L, 20L, 30L), slices.startsNs)
    // Each of the three slices has empty flows, including id 3 taken from the other set.
    assertEquals(listOf(SliceFlows.EMPTY, SliceFlows.EMPTY, SliceFlows.EMPTY), slices.flows)
  }

  @Test
  fun aRangeAfterTheStartOfAnUnfinishedSliceSelectsIt() {
    val qe = TestTraces.loadData().qe
    // An unfinished slice (dur -1) on a track of its own, drawn up to the trace end.
    qe.query("INSERT INTO slice(id,ts,dur,track_id,depth) VALUES (9001,100100000000,-1,9001,0)").get()
    val handler = TrackSliceDataHandler(qe, "unfinished", listOf(9001L), "Unfinished")
    handler.initialize().get(30, TimeUnit.SECONDS)

    // The range begins 400 ms after the slice's start, and the slice has no end, so it is in range
    // only because it is drawn to the trace end.
    val slices = handler.getSlices(TimeSpan(100500000000, 100600000000), 0, 0).get(30, TimeUnit.SECONDS)

    assertEquals(listOf(9001L), slices.ids)
  }
}
