package com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** The GPU's render-stage [queues] and its Vulkan API event tracks ([vkApiEvents]), those with slices. */
class GpuInfo(val queues: List<Queue>, val vkApiEvents: List<VkApiEvent>) {
  val queueCount: Int
    get() = queues.size

  val vkApiEventCount: Int
    get() = vkApiEvents.size

  /**
   * A render-stage track: [trackId] and its name ([display]). Queues of the same name share
   * [trackGroupId] (the smallest of their track ids) and so one timeline track.
   */
  data class Queue(val trackId: Long, val trackGroupId: Long, val display: String)

  /** A Vulkan API event track: [trackId] and its name ([display]). */
  data class VkApiEvent(val trackId: Long, val display: String)

  companion object {
    private const val QUEUE_SCOPE = "gpu_render_stage"
    private const val VULKAN_SCOPE = "vulkan_events"

    private const val TRACKS_SQL = """
SELECT t.id, t.scope, COALESCE(t.name, ''), MIN(t.id) OVER (PARTITION BY t.scope, t.name)
FROM gpu_track t
WHERE t.scope IN (?, ?) AND EXISTS (SELECT 1 FROM slice s WHERE s.track_id = t.id)
ORDER BY t.id"""

    fun listGpus(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> =
      MoreFutures.transform(data.qe.query(TRACKS_SQL, QUEUE_SCOPE, VULKAN_SCOPE)) { result ->
        val queues = mutableListOf<Queue>()
        val events = mutableListOf<VkApiEvent>()
        result.forEachRow { _, row ->
          if (row.getString(1) == QUEUE_SCOPE) {
            queues += Queue(row.getLong(0), row.getLong(3), row.getString(2))
          } else {
            events += VkApiEvent(row.getLong(0), row.getString(2))
          }
        }
        data.setGpu(GpuInfo(queues, events))
      }
  }
}
