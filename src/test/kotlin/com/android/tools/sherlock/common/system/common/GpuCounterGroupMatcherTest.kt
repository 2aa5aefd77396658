/*
 * Tests that GpuCounterGroupMatcher.match classifies a counter by words of its name before its
 * description, and checks a group's display name.
 */
package com.android.tools.sherlock.common.system.common

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import perfetto.protos.GpuCounterDescriptorOuterClass.GpuCounterDescriptor.GpuCounterGroup

class GpuCounterGroupMatcherTest {
  @Test
  fun matchesWordsOfTheNameThenOfTheDescription() {
    // "Vertex" in the name wins over "Memory" in the description.
    assertEquals(GpuCounterGroup.VERTICES, GpuCounterGroupMatcher.match("Vertex Instructions", "Memory reads"))
    // Nothing in the name matches, so "memory" in the description decides.
    assertEquals(GpuCounterGroup.MEMORY, GpuCounterGroupMatcher.match("Ext Bytes", "Bytes read from external memory"))
    // "thread" does not start with "read".
    assertEquals(GpuCounterGroup.UNCLASSIFIED, GpuCounterGroupMatcher.match("Tile Count", "Tiles per thread"))
    assertEquals("Ray Tracing", GpuCounterGroupMatcher.GPU_COUNTER_GROUP_NAMES[GpuCounterGroup.RAY_TRACING])
  }
}
