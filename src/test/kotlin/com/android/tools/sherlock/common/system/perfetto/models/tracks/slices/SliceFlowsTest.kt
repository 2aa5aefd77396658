/*
 * Takes the outgoing slice of the sample's first flow and checks that SliceFlows.of, fed the
 * result of flowsSql for that slice, lists every flow touching the slice as begin and end slice id
 * pairs in flow id order. It also checks that the first flow's begin endpoint carries the slice's
 * track, depth, start and end.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testutil.TestTraces

class SliceFlowsTest {
  @Test
  fun ofReadsTheFlowsOfASliceFromTheSampleTrace() {
    val qe = TestTraces.loadData().qe
    val sliceId = qe.query("SELECT slice_out FROM flow ORDER BY id LIMIT 1").get().getRow(0).getLong(0)

    val flows = SliceFlows.of(qe.query(SliceFlows.flowsSql(sliceId)).get(), sliceId)

    val expected = qe.query("SELECT slice_out, slice_in FROM flow WHERE slice_out = ?1 OR slice_in = ?1 ORDER BY id", sliceId).get()
    assertEquals(expected.stream().map { it.getLong(0) to it.getLong(1) }.toList(), flows.flows.map { it.begin.sliceId to it.end.sliceId })
    val slice = qe.query("SELECT track_id, depth, ts, ts + dur FROM slice WHERE id = ?", sliceId).get().getRow(0)
    assertEquals(
      FlowEndpoint(sliceId, slice.getLong(0), slice.getInt(1), slice.getLong(2), slice.getLong(3)),
      flows.flows.first().begin,
    )
  }
}
