/*
 * Loads the sample trace's data once per test instance and checks the track tree that the builders
 * produce: the order of the top-level groups, the split of CPU tracks by cluster, which counters
 * go to the counters group and which to the GPU group, the frame-event layers, and the async and
 * thread tracks of each process. Elements are looked up by id through findElement, and the !! in
 * children fails the test when an id is missing.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testutil.TestTraces

/** The track config the builders make for the sample (4 CPUs in 2 clusters, 2 processes, a GPU). */
class TrackBuildersTest {
  private val tracks = TestTraces.loadData().tracks

  /**
   * Ids of the direct children only, in their order; a nested group appears as a single id.
   */
  private fun children(id: String) = tracks.findElement(id)!!.children.map { it.id }

  @Test
  fun topLevelGroupsFollowTheBuilderOrder() {
    assertEquals(
      listOf("cpu_util_group", "cpu_sched_group", "cpu_freq_group", "counters", "gpu", "frame_events",
             "process_1", "process_2", "vsync_group"),
      tracks.elements.map { it.id })
  }

  @Test
  fun cpuTracksAreGroupedByCluster() {
    // The little cluster comes before the big one, and the big summary holds CPUs 2 and 3.
    assertEquals(listOf("cpu_util_summary_little", "cpu_util_summary_big"), children("cpu_util_group"))
    assertEquals(listOf("cpu_util_2", "cpu_util_3"), children("cpu_util_summary_big"))
    // Frequency tracks are not split by cluster: all four CPUs sit directly under the group.
    assertEquals((0..3).map { "cpu_freq_$it" }, children("cpu_freq_group"))
  }

  @Test
  fun countersLeaveTheGpuMemoryToTheGpuGroup() {
    // Counter 30 is not listed here; it appears under gpu below.
    assertEquals(listOf("counter_31", "counter_32"), children("counters"))
    // Process counter names carry the process name and a number in parentheses after the counter
    // name.
    assertEquals("mem.rss (com.example.app 1234)", tracks.findElement("counter_32")!!.name)
    assertEquals(listOf("counter_30", "gpu_queues", "vk_events_42", "gpu_counters"), children("gpu"))
    // Counter 54 is in two device groups.
    assertEquals(listOf("VERTICEScounter_52", "VERTICEScounter_54"), children("gpu_counters_group_VERTICES"))
  }

  @Test
  fun frameEventsHaveAScreenshotTrackAndATrackPerEvent() {
    assertEquals(listOf("frame_screenshots", "frame_events_layer_0"), children("frame_events"))
    assertEquals(listOf("Dequeue", "Queue", "AcquireFenceSignaled", "Latch", "PresentFenceSignaled"),
                 tracks.findElement("frame_events_layer_0")!!.children.map { it.name })
  }

  @Test
  fun processesHoldTheirAsyncAndThreadTracks() {
    assertEquals(listOf("async_20", "async_21", "async_22", "thread_track_10", "thread_track_11", "thread_track_12"),
                 children("process_1"))
    assertEquals("RenderThread 1250", tracks.findElement("thread_track_11")!!.name)
    assertEquals(listOf("vsync"), children("vsync_group"))
    // The vsync counter is read from a fresh loadData result rather than from the tracks tree.
    assertEquals("VSYNC-app", TestTraces.loadData().vsync!!.track.counter.name)
  }
}
