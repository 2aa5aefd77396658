/*
 * Turns the GPU parts of a Perfetto model into display tracks. buildTracks picks out a global GPU
 * memory counter and the sampled GPU counters, and stops if there are none and also no GPU queue
 * or Vulkan API event. Otherwise it adds a top GPU label group. It then calls four helpers in a
 * fixed order, and each places its tracks under that group's id, or under an intermediate label
 * group it creates only when more than one item would sit there. All helpers write to the same
 * data.tracks and build tracks over the same data.qe.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.gpu

import com.android.tools.sherlock.common.system.common.GpuCounterGroupMatcher
import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.counters.SimpleCounterPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.gpu.GpuQueuePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.gpu.VulkanEventPanel
import com.google.common.collect.ImmutableListMultimap
import com.intellij.openapi.diagnostic.Logger
import org.jetbrains.annotations.VisibleForTesting
import perfetto.protos.GpuCounterDescriptorOuterClass.GpuCounterDescriptor.GpuCounterGroup

/**
 * Holds no state besides its logger; each buildTracks call works only on the builder passed in.
 */
object GpuTrackBuilder : TrackBuilder {

  /**
   * The *_ID values are parent keys passed to addLabelGroup and addTrack, and the *_NAME values
   * are the titles shown in TitlePanel.
   */
  @VisibleForTesting const val GPU_LABEL_GROUP_ID = "gpu"
  @VisibleForTesting const val GPU_LABEL_GROUP_NAME = "GPU"

  @VisibleForTesting const val GPU_QUEUES_LABEL_GROUP_ID = "gpu_queues"
  @VisibleForTesting const val GPU_QUEUES_LABEL_GROUP_NAME = "GPU Queues"

  @VisibleForTesting const val VK_EVENTS_LABEL_GROUP_ID = "vk_api_events"
  @VisibleForTesting const val VK_EVENTS_LABEL_GROUP_NAME = "Vulkan API Events"

  @VisibleForTesting const val GPU_MEMORY_COUNTER_NAME = "GPU Memory"

  @VisibleForTesting const val GPU_COUNTERS_LABEL_GROUP_ID = "gpu_counters"
  @VisibleForTesting const val GPU_COUNTERS_LABEL_GROUP_NAME = "GPU Counters"

  private val LOG = Logger.getInstance(GpuTrackBuilder::class.java.name)

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    // Keeps only Global counters with ref 0, at least one sample and the exact name "GPU Memory";
    // a null counters map gives an empty list.
    val gpuMemGlobalCounters =
      data.counters?.values?.filter {
        it.type == CounterInfo.Type.Global &&
          it.ref == 0L &&
          it.sampleCount > 0 &&
          it.name == GPU_MEMORY_COUNTER_NAME
      } ?: listOf()

    // Reads Gpu-type counters from a built snapshot, drops unsampled ones and keys them by id, and
    // a duplicate id keeps the last counter.
    val gpuCounters =
      data.build().getCounters(CounterInfo.Type.Gpu).values().filter { it.sampleCount > 0 }.associateBy { it.id }

    // Stopping early needs both lists empty plus either no gpu data or zero queues and zero Vulkan
    // events, so one sampled GPU counter alone is enough to continue.
    if (gpuMemGlobalCounters.isEmpty() && gpuCounters.isEmpty()) {
      // Return early if there are no GPU counters, queues or Vulkan API events.
      data.gpu?.apply {
        if (queueCount == 0 && vkApiEventCount == 0) {
          return
        }
      } ?: return
    }

    // Group tracks under this label.
    data.tracks.addLabelGroup(
      null,
      GPU_LABEL_GROUP_ID,
      GPU_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(GPU_LABEL_GROUP_NAME) }, true)
    )

    // This call order sets the order of children under GPU: memory, queues, Vulkan events, then
    // counters.
    addGpuMemGlobalCounters(data, gpuMemGlobalCounters)
    addGpuQueueTracks(data)
    addVulkanEventTracks(data)
    addGpuCounters(data, gpuCounters)
  }

  private fun addGpuMemGlobalCounters(
    data: PerfettoModel.Data.Builder,
    gpuMemGlobalCounter: List<CounterInfo>,
  ) {
    if (gpuMemGlobalCounter.isEmpty()) {
      return
    }
    // Extra matches are only logged; only the first gets a track.
    if (gpuMemGlobalCounter.size > 1) {
      LOG.warn("Expected 1 global gpu memory counter. Found ${gpuMemGlobalCounter.size}")
    }

    val counter = gpuMemGlobalCounter.first()
    // Add a track for the first global GPU memory counter.
    val track = SingleCounterTrack(data.qe, counter)
    data.tracks.addTrack(
      GPU_LABEL_GROUP_ID,
      track.id,
      counter.name,
      TrackUiFactory.single({ SimpleCounterPanel(it, track) }, true, RenderContext.Truncate.RIGHT)
    )
  }

  private fun addGpuQueueTracks(data: PerfettoModel.Data.Builder) {
    val gpu = data.gpu!!

    // Queues sharing a trackGroupId become one track; groupBy keeps first-seen key order and never
    // yields an empty list, so first() below cannot fail.
    val groupedQueues = gpu.queues.groupBy { it.trackGroupId }
    val targetGroupId =
      if (groupedQueues.size > 1) {
        // Only create intermediate labels if there are > 1 groups.
        data.tracks.addLabelGroup(
          GPU_LABEL_GROUP_ID,
          GPU_QUEUES_LABEL_GROUP_ID,
          GPU_QUEUES_LABEL_GROUP_NAME,
          TrackUiFactory.group({ TitlePanel(GPU_QUEUES_LABEL_GROUP_NAME) }, true)
        )
        GPU_QUEUES_LABEL_GROUP_ID
      } else {
        GPU_LABEL_GROUP_ID
      }

    // The first queue of each group supplies the title and the panel's queue, while the track
    // receives the whole list.
    groupedQueues.entries.forEach { (_, queues) ->
      val primaryQueue = queues.first()
      val title = primaryQueue.display
      val track = GpuQueueTrack(data.qe, queues)
      // The pin result from the title check is passed both to the UI factory and to addTrack.
      data.tracks.addTrack(
        targetGroupId,
        track.id,
        title,
        TrackUiFactory.single(
          { GpuQueuePanel(it, primaryQueue, track) },
          true,
          RenderContext.Truncate.LEFT,
          shouldPinGpuQueue(title)
        ),
        shouldPinGpuQueue(title)
      )
    }
  }

  private fun addVulkanEventTracks(data: PerfettoModel.Data.Builder) {
    val gpu = data.gpu!!
    val vkEventsCount = gpu.vkApiEventCount
    // A count of zero or less adds no label group and no tracks.
    if (vkEventsCount <= 0) {
      return
    }

    val targetGroupId =
      if (vkEventsCount > 1) {
        // Group the vulkan api events if there are multiple.
        data.tracks.addLabelGroup(
          GPU_LABEL_GROUP_ID,
          VK_EVENTS_LABEL_GROUP_ID,
          VK_EVENTS_LABEL_GROUP_NAME,
          TrackUiFactory.group({ TitlePanel(VK_EVENTS_LABEL_GROUP_NAME) }, true)
        )
        VK_EVENTS_LABEL_GROUP_ID
      } else {
        GPU_LABEL_GROUP_ID
      }

    // Each event gets its own track titled by its display text.
    gpu.vkApiEvents.forEach { event ->
      val track = VulkanEventTrack(data.qe, event)
      data.tracks.addTrack(
        targetGroupId,
        track.id,
        event.display,
        TrackUiFactory.single({ VulkanEventPanel(it, event, track) }, true, RenderContext.Truncate.LEFT)
      )
    }
  }

  private fun addGpuCounters(data: PerfettoModel.Data.Builder, counters: Map<Long, CounterInfo>) {
    if (counters.isEmpty()) {
      return
    }

    // With exactly one counter no GPU Counters label is made and the counter sits directly under
    // GPU; this label group passes false to group where the others pass true.
    var targetGroupId = GPU_LABEL_GROUP_ID
    if (counters.size > 1) {
      data.tracks.addLabelGroup(
        GPU_LABEL_GROUP_ID,
        GPU_COUNTERS_LABEL_GROUP_ID,
        GPU_COUNTERS_LABEL_GROUP_NAME,
        TrackUiFactory.group({ TitlePanel(GPU_COUNTERS_LABEL_GROUP_NAME) }, false)
      )
      targetGroupId = GPU_COUNTERS_LABEL_GROUP_ID
    }

    // Keyed by CounterInfo, so track reuse depends on its equality.
    val addedTracks = mutableMapOf<CounterInfo, SingleCounterTrack>()

    val trackGroupsBuilder = ImmutableListMultimap.builder<GpuCounterGroup, Long>()
    val deviceGroups = data.gpuCounterGroups
    // Device-reported groups are used only when they span more than one group key; otherwise each
    // counter is classified from its name and description.
    if (deviceGroups != null && deviceGroups.keySet().size > 1) {
      // Build track groups from device.
      for ((groupId, counterId) in deviceGroups.entries()) {
        // Group numbers with no matching enum constant fall back to UNCLASSIFIED.
        val gpuCounterGroup = GpuCounterGroup.forNumber(groupId.toInt()) ?: GpuCounterGroup.UNCLASSIFIED
        trackGroupsBuilder.put(gpuCounterGroup, counterId)
      }
    } else {
      // Build track groups from derived groups.
      counters.forEach { (id, counter) ->
        trackGroupsBuilder.put(GpuCounterGroupMatcher.match(counter.name, counter.description), id)
      }
    }
    val trackGroups = trackGroupsBuilder.build()

    // Per-group labels are made only when counters fall in at least two groups; if every counter
    // maps to one group, the flat branch below runs instead.
    if (trackGroups.keySet().size > 1) {
      // Create a label group per counter group, in enum order.
      for (gpuCounterGroup in GpuCounterGroup.values()) {
        val groupedCounters = trackGroups.get(gpuCounterGroup)
        if (groupedCounters.isEmpty()) {
          continue
        }
        // A fixed prefix plus the enum name gives each group label a distinct id.
        targetGroupId = "gpu_counters_group_" + gpuCounterGroup.name
        // The !! requires GPU_COUNTER_GROUP_NAMES to have an entry for every group that has
        // counters.
        val name = GpuCounterGroupMatcher.GPU_COUNTER_GROUP_NAMES[gpuCounterGroup]!!
        data.tracks.addLabelGroup(
          GPU_COUNTERS_LABEL_GROUP_ID,
          targetGroupId,
          name,
          TrackUiFactory.group({ TitlePanel(name) }, true)
        )
        for (counterId in groupedCounters) {
          // Device groups can list ids that were filtered out above (unsampled or not in the Gpu
          // type), and those are skipped.
          val counter = counters[counterId] ?: continue
          // A counter may appear in several groups; reuse its track.
          val track = addedTracks.computeIfAbsent(counter) { SingleCounterTrack(data.qe, counter) }
          // Prefixing the group name keeps ids distinct when the same track is added under two
          // groups.
          data.tracks.addTrack(
            targetGroupId,
            gpuCounterGroup.name + track.id,
            counter.name,
            TrackUiFactory.single({ SimpleCounterPanel(it, track) }, true, RenderContext.Truncate.RIGHT)
          )
        }
      }
    } else {
      // Flat case: each counter gets a new track under targetGroupId, in the map's insertion
      // order.
      counters.values.forEach { counter ->
        val track = SingleCounterTrack(data.qe, counter)
        data.tracks.addTrack(
          targetGroupId,
          track.id,
          counter.name,
          TrackUiFactory.single({ SimpleCounterPanel(it, track) }, true, RenderContext.Truncate.RIGHT)
        )
      }
    }
  }

  /**
   * Pins queues named exactly non-fragment, fragment, Vertex or Fragment, or any name beginning
   * with "GPU Queue "; matching is case-sensitive, so "vertex" is not pinned.
   */
  private fun shouldPinGpuQueue(queueName: String): Boolean {
    if (queueName in listOf("non-fragment", "fragment")) return true
    if (queueName in listOf("Vertex", "Fragment")) return true
    if (queueName.startsWith("GPU Queue ")) return true
    return false
  }
}
